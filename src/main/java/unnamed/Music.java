/*
 * Plays one MIDI track at a time from /Sound/music<id>.mid. The open player, its id and whether it
 * is sounding are kept in shared static fields. play resumes a paused track with the same id;
 * otherwise it closes the old player and opens the new one. stop releases everything, while pause
 * only halts playback.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐：0 = 菜单音乐，1 = 战斗音乐。
 * 没有声音设备时（无头测试）所有调用都不抛出异常。
 */
public final class Music {
    // 为 true 时 GameScreen.updateMusic 不切换音乐
    public static boolean locked;

    private static Player player;
    /**
     * -1 means no track is loaded. stop resets it, so the next play of any id opens a fresh
     * player.
     */
    static int current = -1;
    private static boolean playing;

    public static void init() {
        stop();
    }

    // loopCount 同 Player.setLoopCount：-1 为无限循环
    public static void play(int id, int loopCount) {
        // The same id with a player already open is never reloaded; it is restarted only if it was
        // paused.
        if (id == current && player != null) {
            if (!playing) {
                // 暂停过的同一首：接着放
                try {
                    player.start();
                    playing = true;
                } catch (Throwable e) {
                }
            }
            return;
        }
        // Closing the old player first keeps at most one Player open.
        stop();
        InputStream in = null;
        try {
            in = Music.class.getResourceAsStream(new StringBuffer().append("/Sound/music").append(id)
                    .append(".mid").toString());
            if (in == null) {
                return;
            }
            Player p = Manager.createPlayer(in, "audio/midi");
            if (p == null) {
                return;
            }
            // player and current are set before realize, so if a later step throws, stop() closes
            // this player too.
            player = p;
            current = id;
            p.realize();
            p.prefetch();
            p.setLoopCount(loopCount);
            p.start();
            playing = true;
        } catch (Throwable e) {
            stop();
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e2) {
                }
            }
        }
    }

    public static void stop() {
        Player p = player;
        player = null;
        current = -1;
        playing = false;
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable e) {
            }
            try {
                p.close();
            } catch (Throwable e) {
            }
        }
    }

    public static void pause() {
        // player and current are kept, so a later play with the same id resumes instead of
        // reloading.
        playing = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
    }
}
