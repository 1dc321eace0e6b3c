/*
 * Serves as a cache and object registry. Resources are looked up by number in a 400-slot table
 * that loadImage fills lazily from a PNG or, failing that, a binary file. Actors live in a pool
 * that getActor reuses by kind, while objects[0..count) lists those in play, which updateAssets
 * steps and compacts and drawFrame paints in depth order. Sounds are started and then left to
 * close themselves, and all state is static.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AssetLoader {
    // 资源表：编号 id 的图片为 /Res/id.png，数据为 /Anim/id.bin
    private static Object[] table = new Object[400];

    // 活动中的对象
    public static Actor[] objects = new Actor[128];
    public static int count;

    // 对象池（包括未使用的）
    private static Vector pool = new Vector();

    private static boolean battleLoaded;

    // 战斗界面每帧都要用到的图片
    private static final int[] battleIds = {108, 109, 110, 111, 112, 114, 115, 116, 117, 119, 120, 113, 0xb4, 0xb5, 38};

    /**
     * A slot that neither file fills stays null, so both lookups are tried again on the next call.
     */
    public static Object loadImage(int id) {
        if (table[id] == null) {
            table[id] = MathUtil.loadImage(new StringBuffer().append("/Res/").append(id).append(".png").toString());
        }
        if (table[id] == null) {
            table[id] = readData(new StringBuffer().append("/Anim/").append(id).append(".bin").toString());
        }
        return table[id];
    }

    /**
     * With load false, only an entry already cached is returned, and null otherwise.
     */
    public static Object getImage(int id, boolean load) {
        if (id < 0) {
            return null;
        }
        if (load) {
            return loadImage(id);
        }
        return table[id];
    }

    public static void unload(int id) {
        table[id] = null;
    }

    public static void releaseAll() {
        for (int i = 0; i < table.length; i++) {
            table[i] = null;
        }
        // Clearing the flag makes the next loadBattleAssets load the battle images again.
        battleLoaded = false;
    }

    static byte[] readData(String path) {
        try {
            InputStream in = AssetLoader.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            byte[] data = new byte[in.available()];
            int read = 0;
            // Reads in a loop because one read call may return fewer bytes than were asked for.
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isLoaded() {
        return battleLoaded;
    }

    public static void loadBattleAssets() {
        // Loads once; later calls return at once until releaseAll.
        if (battleLoaded) {
            return;
        }
        for (int i = 0; i < battleIds.length; i++) {
            loadImage(battleIds[i]);
        }
        battleLoaded = true;
    }

    // 每个类型的动画数据编号为 200 + 类型，图片为 300 + 类型，人物的出招图片为 350 + 类型
    private static Actor create(int kind) {
        boolean fighter = kind >= 28 && kind <= 33;
        Actor actor = fighter ? new Fighter() : new Enemy();
        actor.kind = kind;
        actor.setFrames(fighter ? new int[]{200 + kind, 300 + kind, 350 + kind} : new int[]{200 + kind, 300 + kind});
        pool.addElement(actor);
        return actor;
    }

    /**
     * Fills the pool ahead of time. New actors start with alive false, so getActor can hand them
     * out.
     */
    public static void preload(int kind, int n) {
        for (int i = 0; i < n; i++) {
            create(kind);
        }
    }

    /**
     * Reuses the first dead pooled actor of the kind, or creates one. When objects is full it
     * doubles, for example from 128 to 256 slots, keeping the first count entries.
     */
    public static Actor getActor(int kind) {
        Actor actor = null;
        for (int i = 0; i < pool.size(); i++) {
            Actor a = (Actor) pool.elementAt(i);
            if (!a.alive && a.kind == kind) {
                actor = a;
                break;
            }
        }
        if (actor == null) {
            actor = create(kind);
        }
        if (count == objects.length) {
            Actor[] grown = new Actor[count * 2];
            System.arraycopy(objects, 0, grown, 0, count);
            objects = grown;
        }
        actor.alive = true;
        actor.reset();
        actor.onStateChange();
        // 本帧刚死、尚未移出列表的对象不再重复加入
        for (int i = 0; i < count; i++) {
            if (objects[i] == actor) {
                return actor;
            }
        }
        objects[count++] = actor;
        return actor;
    }

    /**
     * Fighters only update; other actors also run tick and checkCollision. The loop reads count on
     * each pass, so actors added during it are updated in the same call.
     */
    public static void updateAssets() {
        for (int i = 0; i < count; i++) {
            Actor a = objects[i];
            if (!a.alive) {
                continue;
            }
            if (a instanceof Fighter) {
                a.update();
            } else {
                Enemy e = (Enemy) a;
                e.update();
                e.tick();
                e.checkCollision();
            }
        }
        // Moves the living entries down in their order and nulls the tail, so an actor that died
        // this frame leaves the list now.
        int live = 0;
        for (int i = 0; i < count; i++) {
            if (objects[i].alive) {
                objects[live++] = objects[i];
            }
        }
        for (int i = live; i < count; i++) {
            objects[i] = null;
        }
        count = live;
    }

    // 按绘制层次从小到大画出所有对象
    public static void drawFrame(Sprite sprite, Graphics g) {
        // The insertion sort works on a copy and moves only strictly greater depths, so equal
        // depths keep list order and objects itself is not reordered.
        Actor[] sorted = new Actor[count];
        System.arraycopy(objects, 0, sorted, 0, count);
        for (int i = 1; i < sorted.length; i++) {
            Actor a = sorted[i];
            int j = i - 1;
            while (j >= 0 && sorted[j].depth > a.depth) {
                sorted[j + 1] = sorted[j];
                j--;
            }
            sorted[j + 1] = a;
        }
        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i].alive) {
                sorted[i].draw(sprite, g);
            }
        }
    }

    public static void clearActors() {
        for (int i = 0; i < count; i++) {
            objects[i] = null;
        }
        count = 0;
        // Emptying the pool too means later getActor calls create new actors instead of reusing
        // earlier ones.
        pool.removeAllElements();
    }

    // 定格效果：GameScreen 按 freezeLevels[level] 暂停战斗更新
    public static void startEffect(int level) {
        GameScreen.getInstance().freeze(level);
    }

    // 音效：/Sound/id.wav
    public static void play(int id) {
        // Does nothing when GameScreen.audioOn is false; a missing file or any failure is ignored.
        // Each player closes itself at the end of its media.
        if (!GameScreen.audioOn) {
            return;
        }
        try {
            InputStream in = AssetLoader.class.getResourceAsStream(new StringBuffer().append("/Sound/").append(id).append(".wav").toString());
            if (in == null) {
                return;
            }
            Player player = Manager.createPlayer(in, "audio/x-wav");
            player.addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player p, String event, Object data) {
                    if (event == PlayerListener.END_OF_MEDIA) {
                        p.close();
                    }
                }
            });
            player.start();
        } catch (Throwable e) {
        }
    }
}
