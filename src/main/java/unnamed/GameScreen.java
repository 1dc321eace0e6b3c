/*
 * Runs the game on one 240 by 320 canvas: run repaints at a fixed frame delay, and paint picks a
 * draw-and-tick pair for the screen held in the byte currentState. Screens change through
 * switchScene, which shows a loading state, then starts a thread that loads assets for a numbered
 * task and, on the animated loading screen, waits for the progress bar to reach loadTarget before
 * entering the requested state. Key events become small logical codes queued in two five-slot ring
 * buffers that tick methods drain with pollKey. Ranking tables and purchase flags are persisted,
 * and story text and battle dialogs share one line-splitting buffer.
 */
package unnamed;

import Game.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores the one instance, and static helpers such as drawPanel, drawSoftkey and
 * pollKey are called without an instance. It implements Runnable so run can serve as the frame
 * loop of a thread.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

    /**
     * Shared battle scene used by every screen that starts or shows a fight. It is static so the
     * loader thread and static helpers reach it without an instance.
     */
    public static BattleScene gameState = new BattleScene();

    /**
     * Frames during which paint throws away queued input. The loader thread sets it to 5 after
     * each load so keys pressed while loading do not act on the new screen.
     */
    public int delayFrames;

    /**
     * The loader thread writes it when a load finishes, and the exit prompt stores -1 while the
     * MIDlet is being destroyed.
     */
    public byte currentState = 1; //描述当前的GameScreen状态（量词）

    public Camera camera = new Camera();

////////////////////////////////////////////////////////------- Static Resources -------////////////////////////////////////////////////////////

    public static Image mapImage;          /* filename="/Image/ditu.png" */
    /**
     * Tiled along the top and bottom edge of every panel by drawPanel. When it is null, drawPanel
     * fills 22-pixel bars instead.
     */
    public static Image sideStrip;     /* filename="/Image/biantiao.png" */
    /**
     * Loaded in the constructor, and drawPause falls back to text when it is null.
     */
    public static Image pauseImage;                /* filename="/Image/zanting.png" */
    /**
     * Cursor in the offer menu, moved down 30 pixels per row.
     */
    public static Image arrowImage;                 /* filename="/Image/shezhijiantou.png" */

////////////////////////////////////////////////////////------- Fields -------////////////////////////////////////////////////////////

    public static Image confirmImage;                /* filename="/Image/caidan_queding.png" */
    /**
     * Softkey graphics for drawSoftkey, which draws text in the same corner when either image is
     * null.
     */
    public static Image backImage;                    /* filename="/Image/caidan_fanhui.png" */

    /**
     * Frames of the loading animation. loadImages fills slots 1 to 5 from numbered files, and
     * drawLoading reads only those slots.
     */
    public static Image[] loadingImages;    /* filename="/Animation/loading" */

    /**
     * It is incremented once per paint, and blinking prompts and wobbling arrows take it modulo 6
     * or 10.
     */
    public static int frameCounter;    //一个静态的全局变量，用来计时

    /**
     * Every text measurement here uses this font, so line wrapping, help panel height and dialog
     * rows all depend on its height on the device.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static String nullLabel = "null";

    /**
     * Frames spent in the logo transition, compared by drawTransition with thirds of
     * transitionDuration.
     */
    public static int transitionTimer;

    /**
     * With 100, the logo changes at frame 33, the logos end at 66 and state 9 follows at frame 67.
     */
    public static int transitionDuration = 100;

    /**
     * The two logo images for the start-up transition, loaded by loader task 13 and dropped when
     * the transition ends.
     */
    private Image[] loadingFrames;

    /**
     * Target milliseconds per frame in run. A value of 50 allows at most 20 frames per second when
     * painting is quicker than that.
     */
    public int frameDelay = 50;

    /**
     * Checked once per pass of the run loop, so the loop exits after the current frame.
     */
    public boolean stopped;    //控制程序是否停止运行的布尔型变量

    /**
     * Counted down by tickFreeze, and the battle updates only on frames where it has reached 0.
     */
    private int freezeTicks;    //定格剩余的帧数

    /**
     * How many more times freezeTicks is reloaded from the current level before the freeze ends.
     */
    private int freezeRepeats;

    private int freezeLevel;

    private boolean frozen;

    /**
     * Rows of {frames to skip, extra repeats}. Level 3, {2, 8}, gives nine cycles of two skipped
     * battle updates and one update, 27 frames in all, while level 0 skips three updates once.
     */
    public static final int[][] freezeLevels = {
            {3, 0}, {8, 0}, {8, 0}, {2, 8}, {2, 4}, {3, 0}
    };


    /**
     * Loader task number read by the loader thread to choose what to load. It is not itself a
     * screen state.
     */
    public byte nextState;

    public boolean soundEnabled = true;

    /**
     * Set by switchScene from mode, or from currentState when mode is -1.
     */
    private byte resumeState;    //加载完成后要进入的状态

    /**
     * Bit flags for the flags argument of switchScene. FLAG_CLEAR releases the text panel, the
     * preview actor and all loaded assets before loading.
     */
    public static int FLAG_CLEAR = 0x01;

    public static int FLAG_KEEP = 0x02;

    /**
     * FLAG_MENU shows the animated loading screen (state 0) while loading.
     */
    public static int FLAG_MENU = 0x04;

    /**
     * FLAG_STORY puts the screen in state 19 while loading, instead of the plain loading text.
     */
    public static int FLAG_STORY = 0x08;

    //当前正在进入的类型
    public static int sceneTarget;

    /**
     * Last mode passed to switchScene, where -1 means go back to the state active at the call.
     */
    public static byte sceneMode;

    /**
     * Last flag bits passed to switchScene.
     */
    public static int sceneFlags;

    /**
     * Midpoint, in pixels, of the overlap between the boxes last tested by checkActorHit. It is
     * written even when the boxes do not overlap.
     */
    public static int centerX;

    public static int centerY;

    /**
     * Set in the constructor. getInstance returns it to static code and to the anonymous threads.
     */
    private static GameScreen instance;

    /**
     * Two ring buffers of five slots each: row 0 holds mapped key presses and row 1 key releases.
     * Head equal to tail means empty, so each buffer holds at most four pending keys.
     */
    private static int[][] keyBuffers = new int[2][5];

    /**
     * Next write position for each buffer, wrapping at 5.
     */
    private static int[] keyHeads = new int[2];

    /**
     * Next read position for each buffer. pushKey moves it on when the buffer fills, which drops
     * the oldest key.
     */
    private static int[] keyTails = new int[2];

    /**
     * Logical code of the latest key event. keyReleased sets it back to 0, so it holds a code only
     * between a press and its release.
     */
    public static int lastKey;

    /**
     * Held directions. Slots 0 to 3 hold 1, 2, 3 or 4 while up, down, left or right is down, and 0
     * otherwise.
     */
    public int[] keyState = new int[4];

    /**
     * Whether music plays. It is chosen at the sound prompt, toggled in settings and read by
     * updateMusic.
     */
    public static boolean audioOn = false;

    /**
     * Position of the highlighted entry in itemIds, wrapped to 0 to itemCount - 1 by tickItemBar.
     */
    public int itemIndex = 0;

    /**
     * Number of entries in the item bar, and it has to match the length of itemIds.
     */
    public static int itemCount = 6;

    /**
     * Animated figure at the screen centre behind the item bar. loadMainMenu creates it and
     * releasePreviewActor disposes of it.
     */
    public Actor previewActor;

    /**
     * State to restore when the notice in state 34 is closed with key 7.
     */
    public byte pendingReturn;

    /**
     * Entry ids of the item bar, by position. tickItemBar and drawItemBar switch on the id, not on
     * the position.
     */
    public int[] itemIds;

    /**
     * Passed to drawFrameNumber with the cell image, and drawItemBar divides the image height by
     * it to centre one slice.
     */
    public static int rowScale = 6;

    /**
     * True until entry 0 is chosen for the first time. That first choice opens the tutorial prompt
     * (state 31) instead of the mode menu.
     */
    public boolean showTip = true;

    /**
     * Position in optionIds of the highlighted mode.
     */
    public int optionIndex;

    /**
     * Divisor for the mode image height: drawOptionMenu treats height / listScale as one row.
     */
    public static int listScale = 6;

    /**
     * Clip width that reveals the highlight behind the selected mode. It grows by 40 per frame up
     * to 240 and goes back to 0 on every move.
     */
    public int slideOffset;

    /**
     * Mode ids listed in the mode menu. The longer list is used once purchaseFlags[1] is 1.
     */
    public int[] optionIds;

    /**
     * Restored by tickPause when the pause screen closes.
     */
    public byte pausedState;    //当前游戏运行游戏之前的状态

    /**
     * State to restore when the purchase tip (state 35) is closed.
     */
    public byte lockReturnState;

    /**
     * State to restore when the offer menu (state 17) is closed.
     */
    public byte offerReturnState;

    /**
     * Highlighted row of the two-row offer menu, either 0 or 1.
     */
    public static int offerIndex;

    /**
     * Scrolling help text built by loader tasks 4 and 5. It receives keys in states 7 and 8.
     */
    public TextPanel textPanel;

    /**
     * Help pages from HelpTexts.load: task 4 shows page 0 and task 5 shows page 1.
     */
    public String[] helpTexts;

    /**
     * Slice of the title image drawn above the help panel.
     */
    private int textTitle;

    /**
     * State that opened help or settings. updateOptions goes straight back to it only when it is
     * 2.
     */
    public int returnState;

    /**
     * Question shown in state 9. Key 6 picks the answer drawn at the bottom left and key 7 the one
     * at the bottom right.
     */
    private String soundPrompt = "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f";

    private String tutorialPrompt = "\u662f\u5426\u8fdb\u5165\u6559\u5b66\u6a21\u5f0f\uff1f";

    /**
     * Animated figure on the title screen. Loader task 6 creates it, and it is disposed of when a
     * key is pressed there.
     */
    public Enemy titleActor;

    /**
     * Track chosen by updateMusic for the current state, where -1 means stop.
     */
    public int musicId;

    public int musicArg;

    /**
     * Set whenever a state change may need different music. The next paint consumes it in
     * updateMusic.
     */
    public boolean musicPending;

    /**
     * Progress of the loading animation, raised by 7 per frame in drawLoading and clamped to 155.
     */
    public int loadProgress;

    public int loadFrame;

    /**
     * Value the loader thread waits for loadProgress to reach while in state 0. Most tasks set
     * 155, and loadPromoScreen raises it in steps.
     */
    public int loadTarget;

    /**
     * Selected ranking table, 0 to 2, wrapping on left and right.
     */
    public int rankingTab;

    /**
     * Store names of the three ranking tables. The index matches the battleType used when a score
     * is inserted.
     */
    public static final String[] rankingKeys = {"fight", "survive", "story"};

    /**
     * For each table, five entries of three ints (role, score, kills), kept in order of score from
     * highest to lowest.
     */
    public int[][] rankings = new int[3][];

    public String[] settingLabels;

    public String[] soundLabels;

    public String[] difficultyLabels;

    /**
     * 0 for the sound row and 1 for the difficulty row.
     */
    public int settingRow;

    /**
     * Chooses what drawHiddenNotice shows: 0 gives the notice image, and any other value gives the
     * text line.
     */
    public int hiddenUnlocked;

    /**
     * Frames since the trial screen (state 23) began. The stage starts once it exceeds 20.
     */
    public int fadeTicks = 30;

    /**
     * Left x of the scrolling control hint in battle type 5. It starts off-screen at 290 and moves
     * 3 pixels left per frame.
     */
    public int marqueeX = 290;

    public boolean marqueeOn = true;

    /**
     * Character count of the hint text, computed once. updateMarquee compares it with pixel
     * positions as a rough width.
     */
    public static int marqueeLength = 0;

    /**
     * Splash sequence drawn and updated in state 22, entered from the sound prompt.
     */
    public SplashScene opening = new SplashScene();

    /**
     * Which story text showInfo loads: 0 the fixed intro, 1 the chosen general's intro, 2 that
     * general's ending.
     */
    public int infoPage;

    /**
     * Lines of the current page or dialog chunk. The story text and the battle dialog both use it.
     */
    private String[] textRows;

    /**
     * Index in textBody or dialogText where the next page or chunk starts. It is also shared by
     * both text modes.
     */
    private int textPos;

    /**
     * Scratch list filled while splitting lines and copied into textRows after each split.
     */
    public Vector textLines = new Vector();

    private String textBody;

    private int textWidth;

    private int linesLeft;

    /**
     * Lines that fit on one page of story text: height / (font height + 1).
     */
    private int linesPerPage;

    /**
     * Index of the last visible line. It is -1 after a new page, so no line shows yet.
     */
    private int revealedLines;

    /**
     * Frames counted toward the next line reveal; one line appears every 10 frames.
     */
    private int revealTick;

    /**
     * True from startDialog until the last line of the chapter has been passed.
     */
    public boolean dialogActive;

    private String dialogText;

    /**
     * Rows per dialog chunk, which startDialog sets to 2.
     */
    public int dialogLines;

    /**
     * Pixel width of a dialog row, which startDialog sets to 160.
     */
    private int dialogWidth;

    /**
     * Scroll value at which the whole chunk is shown: rows times dialogWidth.
     */
    public int dialogLimit;

    /**
     * Pixels of text revealed across all rows so far. It starts at -20, which gives a short pause
     * before the first row appears.
     */
    public int dialogScroll;

    /**
     * Line of the current chapter being shown.
     */
    public int dialogIndex;

    /**
     * Row of StoryText.dialogs and StoryText.speakers chosen by startDialog.
     */
    public int storyChapter;

    /**
     * For each dialog line, whether the speaker box sits on the left. The values are copied from
     * StoryText.speakers and inverted when the two generals meet in the reverse order.
     */
    public boolean[] leftSpeakers;

    /**
     * Frames since the chunk finished scrolling, and -1 while it still scrolls. Outside battle
     * type 5, the dialog moves on by itself once this passes 30.
     */
    public int waitFrames;

    public boolean speakerLeft;

    /**
     * Purchase dialog built in the constructor. requestPurchase fills it in and shows it, and
     * onSmsResult receives its outcome.
     */
    public SmsDialog smsDialog;

    /**
     * Four flags written to and read from a record store. Indexes 1 to 3 become 1 when items 1 to
     * 3 are bought.
     */
    public static int[] purchaseFlags = new int[4];

    /**
     * Three promo images, loaded from shopIcons[0] to shopIcons[2] by loadPromoScreen.
     */
    private Image[] logoImages = new Image[3];

    private Image logoAltImage;

    private String[] promoTexts;

    private String introText;

    /**
     * Four download links built by buildDownloadUrl. getDownloadUrls hands out this same array.
     */
    private String[] downloadUrls = new String[4];

    private String[] downloadLabels;

    private String downloadLabel;

    /**
     * Mode passed to showPromo: 0 lists the three promo entries, and 1 shows the single intro
     * entry.
     */
    private int promoIndex;

    /**
     * Titles used when promo images are missing. Index 3 belongs to the single-entry mode.
     */
    public static final String[] shopNames = new String[]{
            "开心MM聚会台球",
            "赤色火线-现代战争",
            "碧血江湖-舞刃情天",
            "反恐精英-装甲核心"
    };

    /**
     * Asset ids of the promo images. loadPromoScreen reads the first four.
     */
    public static final int[] shopIcons = new int[]{190, 191, 192, 193, 194, 195};

    /**
     * Setting instance first means every later getInstance call already sees this object. Purchase
     * flags are read before save data and music are set up, and startup comes last because it
     * switches to loader task 13 and starts a thread.
     */
    public GameScreen() {
        // Full-screen mode provides the whole display that the hard-coded 240 by 320 layout draws
        // into.
        setFullScreenMode(true);

        instance = this;

        smsDialog = new SmsDialog(GameMIDlet.smsDisplay, this, "sms", 240, 320);

        // The flag is still true from its initializer here, so the stored purchase flags are read
        // on every start.
        if (soundEnabled) {
            loadRecords();
        }
        gameState.initSaveData();
        Music.init();
        // Both images serve battle overlays, so they are loaded here once instead of by a loader
        // task.
        pauseImage = MathUtil.loadImage("/Image/zanting.png");
        arrowImage = MathUtil.loadImage("/Image/shezhijiantou.png");
        loadImages(); //加载程序最初需要的Image变量
        clearKeys();
        startup();
    }


    /**
     * Loads the images shared by all menu screens. Slot 0 of loadingImages stays null, and
     * drawLoading reads only slots 1 to 5.
     */
    private static void loadImages() {


        mapImage = MathUtil.loadImage("/Image/ditu.png");

        sideStrip = MathUtil.loadImage("/Image/biantiao.png");

        confirmImage = MathUtil.loadImage("/Image/caidan_queding.png");

        backImage = MathUtil.loadImage("/Image/caidan_fanhui.png");

        loadingImages = new Image[6];
        for (int i = 1; i < 6; i++) {
            loadingImages[i] = MathUtil.loadImage(new StringBuffer().append("/Animation/loading").append(i).append(".png").toString());
        }

    }

    public final Sprite createFrame(Graphics g) {
        return FrameFactory.createFrame(g);
    }

    /**
     * Runs one game frame, both drawing and logic for the current state, so game speed follows the
     * pace of the run loop. endFrame and resetFrame close every frame whatever the state.
     */
    public final void paint(Sprite frame, Graphics g) {
        // Every state starts from the full-screen clip, because the previous frame may have
        // narrowed it.
        g.setClip(0, 0, 240, 320);
        g.setFont(font);//字体设置
        frameCounter++; //全局的计时器
        // A pending music request is applied before drawing, using the state as it is at the start
        // of this frame.
        getInstance().updateMusic();
        // For the first delayFrames frames after a load, queued keys are dropped each frame.
        // States 0 and 21 are excluded, so the countdown only runs once the new screen is showing.
        if ((currentState != 0) && (currentState != 21) && (delayFrames > 0)) {
            delayFrames--;
            clearKeys();
        }
        switch (currentState) {
            case 0:
                drawLoading(g);
                break;
            case 2:
                gameState.paint(frame, g);
                // While frozen, the scene is still drawn but not updated, which holds the picture
                // still.
                if (isRunning()) {
                    gameState.update();
                }
                // The freeze counter moves after the update check, so each time it reaches 0
                // exactly one update gets through.
                tickFreeze();
                break;
            case 3:
                drawTransition(g);
                break;
            case 5:
                drawItemBar(frame, g);
                tickItemBar();
                break;
            case 6:
                drawPause(frame, g);
                tickPause();
                break;
            case 7:
            case 8:
                drawTextPanel(frame, g);
                // The text panel reads its own input. The mapped key is narrowed to a byte, which
                // holds every code mapKey returns, from 0 to 57.
                int key = pollKey(0);
                textPanel.handleInput((byte) key);
                break;
            case 9:
                drawSoundPrompt(frame, g);
                break;
            // State 12 leaves at once for the item bar through a new load.
            case 12:
                openItemMenu(0, 0);
                break;
            case 14:
                drawTitleScreen(frame, g);
                break;
            case 15:
                drawSettings(frame, g);
                updateOptions();
                break;
            case 16:
                drawHiddenNotice(g);
                tickHiddenNotice();
                break;
            case 17:
                drawOfferMenu(frame, g);
                tickOfferMenu();
                break;
            case 20:
                drawRanking(frame, g);
                tickRanking();
                break;
            // Plain loading text shown during the immediate repaint in switchScene. The loader
            // thread does not wait for progress in this state.
            case 21:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("读取中...", 120, 160, 33);
                break;
            case 22:
                opening.paint(g);
                opening.update();
                break;
            // Anchor 0x21 is HCENTER | BOTTOM, so the text is centred on x 120 with its bottom at
            // y 160.
            case 23:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                MathUtil.drawText(g, "游戏试玩", 120, 160, 0x21, 255, 16777215);
                tickTrial();
                break;
            case 27:
                drawOptionMenu(frame, g);
                tickOptionMenu();
                break;
            case 28:
                drawInfoHeader(frame, g);
                updateInfo();
                break;
            // Exit confirmation, with the two labels in the bottom corners. keyPressed handles
            // keys 6 and 7 for this state before they reach the queue.
            case 30:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("\u662f\u5426\u786e\u8ba4\u9000\u51fa\uff1f",
                        (240 - g.getFont().stringWidth("\u662f\u5426\u786e\u8ba4\u9000\u51fa\uff1f")) / 2, 160, 0);
                g.drawString("\u662f", 0, 320 - font.getHeight(), 0);
                g.drawString("\u5426", 240 - font.stringWidth("\u5426"), 320 - font.getHeight(), 0);
                break;
            case 31:
                drawTutorialPrompt(frame, g);
                break;
            case 33:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            case 34:
                drawUrlNotice(frame, g);
                tickUrlNotice();
                break;
            case 35:
                drawPurchaseTip(frame, g);
                tickPurchaseTip();
                break;
            default:
                break;
        }
        MathUtil.endFrame(g);
        MathUtil.resetFrame();
    }

    /**
     * First scene: loader task 13 loads the two logo images, and then state 3 plays the logo
     * transition.
     */
    private void startup() {
        switchScene(13, (byte) 3);
        clearKeys();
    }


    /**
     * Frames 1 to 32 show the first logo over a coloured fill, and frames 33 to 65 show the second
     * logo on white. Frame 66 is plain white, and at frame 67 the logos are dropped, input is
     * cleared and the sound prompt (state 9) begins.
     */
    private void drawTransition(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        transitionTimer++;
        if (transitionTimer < transitionDuration / 3) {
            g.setColor(16748800);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(loadingFrames[0], 120, 160, 3);
        } else if (transitionTimer < transitionDuration * 2 / 3) {
            g.drawImage(loadingFrames[1], 120, 160, 3);
        }
        if (transitionTimer > transitionDuration * 2 / 3) {
            loadingFrames = null;
            clearKeys();
            currentState = 9;
            MathUtil.startMusic(null, 0, true);
        }
    }

    /**
     * Each pass paints synchronously with repaint and serviceRepaints, then sleeps for what is
     * left of frameDelay. A frame slower than frameDelay is followed at once by the next, with no
     * catch-up.
     */
    public final void run() {
        try {
            while (!stopped) {
                long startTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                try {
                    Thread.yield();
                    long endTime;
                    // For example, with frameDelay 50 and a 20 ms frame, the thread sleeps 30 ms.
                    if ((endTime = System.currentTimeMillis() - startTime) < frameDelay) {
                        Thread.sleep(frameDelay - endTime);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playMusic(int id) {
        AssetLoader.play(id);
    }

    /**
     * Tells paint whether the battle may update this frame. That is always true when not frozen,
     * and while frozen only on the frame where freezeTicks is 0.
     */
    private boolean isRunning() {
        if (!frozen) {
            return true;
        }
        if (freezeTicks != 0) {
            return false;
        }
        return true;
    }

    /**
     * Counts the freeze down once per battle frame. When the count drops below zero it is reloaded
     * from the level while repeats remain, and otherwise the freeze ends.
     */
    private void tickFreeze() {
        if (!frozen) {
            return;
        }
        freezeTicks--;
        if (freezeTicks < 0) {
            if (freezeRepeats > 0) {
                freezeTicks = freezeLevels[freezeLevel][0];
                freezeRepeats--;
                return;
            }
            frozen = false;
        }
    }

    // 定格：按 freezeLevels[level] 暂停战斗更新
    public final void freeze(int level) {
        freezeLevel = level;
        freezeTicks = freezeLevels[level][0];
        freezeRepeats = freezeLevels[level][1];
        frozen = true;
    }

    // 开场动画结束后进入标题画面
    public final void openTitle(int scene, int flags) {
        switchScene(6, (byte) 14, flags);
    }

    /**
     * Canvas callback for when the screen is hidden. It pauses unless state 25 or a loading state
     * (0 or 21) is active.
     */
    public final void hideNotify() {
        if (currentState != 25 && currentState != 21 && currentState != 0) {
            pauseGame();
        }
    }

    /**
     * Shorthand with no flags, so the plain loading text (state 21) is shown while loading.
     */
    private void switchScene(int target, byte mode) {
        switchScene(target, mode, 0);
    }


    /**
     * @param target : 要执行的加载任务
     * @param mode   ： 加载完成后进入的状态，-1表示保持当前状态
     * @param flags  ： 标志
     */
    public final void switchScene(int target, byte mode, int flags) {
        sceneTarget = target;
        sceneMode = mode;
        sceneFlags = flags;
        // Mode -1 means that, after loading, the screen goes back to the state that was active at
        // this call.
        if (sceneMode == -1) {
            resumeState = currentState;
        } else {
            resumeState = sceneMode;
        }

        // Releasing comes before the new load, so memory held by the old screen is free for it.
        if ((sceneFlags & FLAG_CLEAR) != 0) {
            getInstance().releaseTextPanel();
            releasePreviewActor();
            AssetLoader.releaseAll();
        }
        // The thread reads the task number from this field through its captured gameScreen
        // reference.
        nextState = (byte) sceneTarget;
        // FLAG_MENU wins when both bits are set. With neither bit, state 21 is painted right away
        // so the loading text is on screen before the thread starts.
        if ((sceneFlags & FLAG_MENU) != 0) {
            currentState = 0;
        } else if ((sceneFlags & FLAG_STORY) != 0) {
            currentState = 19;
        } else {
            currentState = 21;
            repaint();
            serviceRepaints(); //保证立即重绘
        }   //到这里就是currentState == 21显示“读取中。。。”

        // The loader thread runs the task's loading work, waits for the progress animation when
        // one is running, and then resets the counters. It clears input, sets a five-frame input
        // delay and finally enters resumeState.
        Thread loader = new Thread() {
            private final GameScreen gameScreen;
            {
             gameScreen = GameScreen.this;
            }
            public final void run() {

                switch (gameScreen.nextState) { //进入的画面不一样，加载当前画面需要的东西就不同。
                    // Task 0 has no break, so it also loads the notice image of task 11.
                    case 0:
                        gameScreen.opening.loadImages();
                        gameScreen.loadTarget = 155;
                    case 11:
                        GameScreen.loadNoticeImage();
                        gameScreen.loadTarget = 155;
                        break;
                    // Task 1 loads the item bar. Tasks 4 and 5 build help panels, 6 the title
                    // actor, 8 a battle, 9 the rankings, 10 the settings text, 14 the mode menu,
                    // 15 the story text and 18 the promo screen.
                    case 1:
                        gameScreen.loadMainMenu();
                        gameScreen.loadTarget = 155;
                        break;
                    case 2:
                        BattleScene.preloadAssets();
                        gameScreen.loadTarget = 155;
                        break;
                    case 4:
                        AssetLoader.loadImage(17);
                        gameScreen.helpTexts = HelpTexts.load();
                        gameScreen.textPanel = new TextPanel();
                        gameScreen.textTitle = 0;
                        // The panel height is 210 rounded down to whole lines of font height + 2,
                        // plus 4. With a 14-pixel font that gives 13 lines, 208 + 4 = 212.
                        gameScreen.textPanel.setup(8, 85, 210, 210 / (font.getHeight() + 2) * (font.getHeight() + 2) + 4, font, gameScreen.helpTexts[0], 16777215, true, true);
                        gameScreen.loadTarget = 155;
                        break;
                    case 5:
                        AssetLoader.loadImage(17);
                        AssetLoader.loadImage(153);
                        gameScreen.helpTexts = HelpTexts.load();
                        gameScreen.textTitle = 1;
                        gameScreen.textPanel = new TextPanel();
                        gameScreen.textPanel.setup(8, 85, 210, 210 / (font.getHeight() + 2) * (font.getHeight() + 2) + 4, font, gameScreen.helpTexts[1], 16777215, true, true);
                        gameScreen.loadTarget = 155;
                        break;
                    case 6:
                        // The target is set in two steps, so the loading bar can move toward 77
                        // while the title actor is built.
                        gameScreen.loadTarget = 77;
                        gameScreen.titleActor = new Enemy();
                        gameScreen.titleActor.setFrames(new int[]{47, 48, 49});//指定标题动画相关的图像
                        gameScreen.loadTarget = 155;
                        break;
                    case 8:
                        GameScreen.gameState.setupBattle();
                        gameScreen.loadTarget = 155;
                        break;
                    case 9:
                        gameScreen.loadRanking();
                        gameScreen.loadTarget = 155;
                        break;
                    case 10:
                        gameScreen.loadOptionText();
                        gameScreen.loadTarget = 155;
                        break;
                    // Tasks 12, 13 and 15 set no target, so loadTarget stays at 0 from the last
                    // reset and the wait ends at once.
                    case 12:
                        GameScreen.loadMenuAssets();
                        break;
                    case 13:
                        gameScreen.loadingFrames = new Image[2];
                        gameScreen.loadingFrames[0] = MathUtil.loadImage("/logo_0.png");
                        gameScreen.loadingFrames[1] = MathUtil.loadImage("/logo_1.png");
                        break;
                    case 14:
                        loadModeMenuImages();
                        gameScreen.loadTarget = 155;
                        break;
                    case 15:
                        gameScreen.loadInfoText();
                        break;
                    case 18:
                        gameScreen.loadPromoScreen();
                        gameScreen.loadTarget = 155;
                        break;
                    default:
                        break;
                }

                // 等待读取进度追上目标
                while ((gameScreen.loadProgress < gameScreen.loadTarget) && (gameScreen.currentState != 21)) {
                    Thread.yield();
                }
                gameScreen.loadTarget = 0; //来回将 loadTarget 和 loadProgress重置
                gameScreen.loadProgress = 0;

                gameScreen.clearKeys();
                // Input during the first five frames of the new state is dropped by paint.
                gameScreen.delayFrames = 5;
                // The state is set after all loading work, so the new screen is drawn only once
                // its assets are in place.
                gameScreen.currentState = gameScreen.resumeState;
                MathUtil.startMusic(null, 0, true);
                // Asks the next paint to pick music for the state just entered.
                GameScreen.getInstance().musicPending = true;
            }
        };
        loader.start();
    }

    /**
     * @param attacker 人物1
     * @param target 人物2
     * @return 人物1的攻击框是否碰到了人物2的身体框
     */
    public static boolean checkActorHit(Actor attacker, Actor target) {
        // Box corners come from the actor's animation frame plus its position, which is fixed
        // point with 10 fractional bits, so posX 122880 is 120 pixels. The y values add posY and
        // posZ, so both boxes move with height as well as depth.
        int ca0, ca1, ca2, ca3, cb0, cb1, cb2, cb3;
        ca0 = attacker.attackBox(0, attacker.frame) + (attacker.posX >> 10);
        ca1 = attacker.attackBox(1, attacker.frame) + (attacker.posY >> 10) + (attacker.posZ >> 10);
        ca2 = attacker.attackBox(2, attacker.frame) + (attacker.posX >> 10);
        ca3 = attacker.attackBox(3, attacker.frame) + (attacker.posY >> 10) + (attacker.posZ >> 10);
        cb0 = target.bodyBox(0, target.frame) + (target.posX >> 10);
        cb1 = target.bodyBox(1, target.frame) + (target.posY >> 10) + (target.posZ >> 10);
        cb2 = target.bodyBox(2, target.frame) + (target.posX >> 10);
        cb3 = target.bodyBox(3, target.frame) + (target.posY >> 10) + (target.posZ >> 10);
        // Invulnerable or unhittable targets and attackers without an active hitbox never register
        // a hit, whatever the overlap.
        if (target.invulnTimer > 0) {
            return false;
        }
        if (!attacker.hitboxActive || target.noHit) {
            return false;
        }
        // The overlap centre is stored before the test, so centerX and centerY change even when
        // this returns false.
        computeCenter(ca0, ca1, ca2, ca3, cb0, cb1, cb2, cb3);

        if (rectsOverlap(ca0, ca1, ca2, ca3, cb0, cb1, cb2, cb3)) {
            return true;
        }

        return false;
    }


    /**
     * Body-to-body test for two actors. It uses the same coordinates as checkActorHit but has no
     * invulnerability or hitbox checks and leaves the centre fields alone.
     */
    public static boolean actorsOverlap(Actor first, Actor second) {
        int ca0, ca1, ca2, ca3, cb0, cb1, cb2, cb3;
        ca0 = first.bodyBox(0, first.frame) + (first.posX >> 10);
        ca1 = first.bodyBox(1, first.frame) + (first.posY >> 10) + (first.posZ >> 10);
        ca2 = first.bodyBox(2, first.frame) + (first.posX >> 10);
        ca3 = first.bodyBox(3, first.frame) + (first.posY >> 10) + (first.posZ >> 10);
        cb0 = second.bodyBox(0, second.frame) + (second.posX >> 10);
        cb1 = second.bodyBox(1, second.frame) + (second.posY >> 10) + (second.posZ >> 10);
        cb2 = second.bodyBox(2, second.frame) + (second.posX >> 10);
        cb3 = second.bodyBox(3, second.frame) + (second.posY >> 10) + (second.posZ >> 10);
        if (rectsOverlap(ca0, ca1, ca2, ca3, cb0, cb1, cb2, cb3)) { //调用评估是否碰上了的功能函数。
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the intersection of the two rectangles and stores its midpoint. For a at (0,0)-(10,10)
     * and b at (5,5)-(20,20): left 5, top 5, right 10, bottom 10, so centerX = 5 + (5 >> 1) = 7
     * and centerY = 7, since the shift applies after the subtraction.
     */
    private static void computeCenter(int a1, int a2, int a3, int a4, int b1, int b2, int b3, int b4) {
        int left = b1 > a1 ? b1 : a1;
        int top = b2 > a2 ? b2 : a2;
        int right = b3 < a3 ? b3 : a3;
        int bottom = b4 < a4 ? b4 : a4;

        centerX = left + (right - left >> 1);
        centerY = top + (bottom - top >> 1);
    }

    /**
     * @param ca0 第一个矩形左边的坐标
     * @param ca1 第一个矩形上边的坐标
     * @param ca2 第一个矩形右边的坐标
     * @param ca3 第一个矩形下边的坐标
     * @param cb0 第二个矩形左边的坐标
     * @param cb1 第二个矩形上边的坐标
     * @param cb2 第二个矩形右边的坐标
     * @param cb3 第二个矩形下边的坐标
     * @return 两个矩形是否相交
     */
    private static boolean rectsOverlap(int ca0, int ca1, int ca2, int ca3, int cb0, int cb1, int cb2, int cb3) {
        // Each edge test shrinks both rectangles by one unit, so they must overlap by at least
        // two. With a's right edge at 10 and b's left edge at 9, 10 > 9 gives no hit; with b's
        // left edge at 8, 9 > 9 is false and the checks go on.
        if (cb0 + 1 > ca2 - 1) {
            return false;
        } else if (ca0 + 1 > cb2 - 1) {
            return false;
        } else if (cb1 + 1 > ca3 - 1) {
            return false;
        } else if (ca1 + 1 > cb3 - 1) {
            return false;
        } else if ((ca0 == ca2) && (ca1 == ca3)) {
            return false;  //空矩形不相交
        } else {
            return (cb0 != cb2) || (cb1 != cb3);
        }

    }

    public static GameScreen getInstance() {
        return instance;
    }

    /**
     * True only on the animated loading screen, where keyPressed ignores every key.
     */
    private boolean isIdleState() {
        if (currentState == 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps a device key code to the logical codes the tick methods use: 1 up, 2 down, 3 left, 4
     * right, 5 fire, plus 6 and 7. Game actions are tried first, and an exception from
     * getGameAction falls through to the raw table. Unknown keys give 0.
     */
    private int mapKey(int keyCode) {
        try {
            switch (getGameAction(keyCode)) {
                case 1:
                case 50:
                    return 1;
                case 2:
                case 52:
                    return 3;
                case 5:
                case 54:
                    return 4;
                case 6:
                case 56:
                    return 2;
                case 8:
                case 53:
                    return 5;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // The raw codes follow Canvas: 48 to 57 are the digit keys, 42 is star and 35 is pound.
        // Digits 2, 4, 5, 6 and 8 fold into direction and fire, and the other digits, star and
        // pound keep their own key code.
        switch (keyCode) {
            case 35:
            case 42:
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
                return keyCode;
            case 50:
                return 1;
            case 52:
                return 3;
            case 53:
                return 5;
            case 54:
                return 4;
            case 56:
                return 2;
            // Codes -6, -22 and 22 give 6, the action that matches labels drawn in the bottom-left
            // corner; -7, -21 and 21 give 7, which matches the bottom-right labels.
            case -22:
            case -6:
            case 22:
                return 6;
            case -21:
            case -7:
            case 21:
                return 7;
            case 5:
            case 20:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Records held directions and handles the exit prompt and the battle's two top-level keys
     * directly. Every other key is queued for the current screen.
     */
    public final void keyPressed(int keyCode) {
        if (isIdleState()) {
            return;
        }
        lastKey = mapKey(keyCode);
        switch (lastKey) {
            case 1:
                keyState[0] = lastKey;
                break;
            case 2:
                keyState[1] = lastKey;
                break;
            case 3:
                keyState[2] = lastKey;
                break;
            case 4:
                keyState[3] = lastKey;
        }
        // On the exit prompt, key 6 stops all state drawing with -1 and destroys the MIDlet from a
        // new thread. Key 7 returns to the item bar with FLAG_CLEAR.
        if (currentState == 30) {
            if (lastKey == 6) {
                currentState = -1;
                new Thread()
                {
                    public final void run() {
                        GameMIDlet.getInstance().notifyDestroyed();
                    }
                }.start();
                return;
            }
            if (lastKey == 7) {
                getInstance().openItemMenu(0, FLAG_CLEAR);
                return;
            }
        }
        // In battle phase 0, key 6 opens the battle menu. Key 7 pauses in battle type 5 or before
        // item 1 is bought, and otherwise opens the offer menu; neither key is queued.
        if ((currentState == 2) && (GameScreen.gameState.phase == 0)) {
            if (lastKey == 6) {
                GameScreen.gameState.openMenu();
                return;
            }
            if (lastKey == 7) {
                if ((GameScreen.gameState.battleType == 5) || (purchaseFlags[1] == 0)) {
                    pauseGame();
                } else {
                    openOfferMenu();
                }
                return;
            }
        }
        pushKey(0, lastKey);
    }

    /**
     * Clears the held flag of a released direction and queues the release in buffer 1.
     */
    public final void keyReleased(int keyCode) {
        lastKey = mapKey(keyCode);
        switch (lastKey) {
            case 1:
                keyState[0] = 0;
                break;
            case 2:
                keyState[1] = 0;
                break;
            case 3:
                keyState[2] = 0;
                break;
            case 4:
                keyState[3] = 0;
        }
        pushKey(1, lastKey);
        lastKey = 0;
    }

    /**
     * Empties both queues by moving head and tail to 0 and forgets held directions. It is called
     * around screen changes so leftover presses do not act on the new screen.
     */
    public final void clearKeys() {
        lastKey = 0;
        keyTails[0] = 0;
        keyHeads[0] = 0;
        keyTails[1] = 0;
        keyHeads[1] = 0;
        for (int i = 0; i < keyState.length; i++) {
            keyState[i] = 0;
        }
    }


    /**
     * Writes at the head and moves it on, wrapping at 5. When the head catches the tail, the
     * oldest key is dropped by moving the tail. After four presses head is 4 and tail 0; a fifth
     * write makes head 0, equal to tail, so tail moves to 1 and four keys stay queued.
     */
    private static void pushKey(int index, int key) {
        keyBuffers[index][keyHeads[index]] = key;
        keyHeads[index] += 1;
        if (keyHeads[index] >= 5) {
            keyHeads[index] = 0;
        }
        if (keyHeads[index] == keyTails[index]) {
            keyTails[index] += 1;
            if (keyTails[index] >= 5) {
                keyTails[index] = 0;
            }
        }
    }

    /**
     * Returns the oldest queued key and moves the tail on, or returns 0 when empty, which is also
     * the code of an unmapped key.
     */
    public static int pollKey(int index) {
        if (keyHeads[index] == keyTails[index]) {
            return 0;
        }
        int key = keyBuffers[index][keyTails[index]];
        keyTails[index] += 1;
        if (keyTails[index] == 5) {
            keyTails[index] = 0;
        }
        return key;
    }

    /**
     * Loader task 1 loads the item bar images and builds the preview actor.
     */
    public final void loadMainMenu() {
        AssetLoader.loadImage(149); //加载游戏主界面需要的东西
        AssetLoader.loadImage(150);
        AssetLoader.loadImage(151);
        previewActor = new Actor();

        previewActor.setFrames(new int[]{172, 173, 174});
        // Positions are fixed point with 10 fractional bits: 122880 >> 10 = 120 and 163840 >> 10 =
        // 160, the centre of the 240 by 320 screen.
        previewActor.posX = 122880;
        previewActor.posY = 163840;
        previewActor.facing = 0;
    }

    private void releasePreviewActor() {
        if (previewActor != null) {
            previewActor.dispose();
            previewActor = null;
        }
    }

    /**
     * Draws the preview actor, then the frame image at y 267 with an arrow on each side, then the
     * current entry and a bottom key image.
     */
    private void drawItemBar(Sprite frame, Graphics g) {
        Image icon = (Image) AssetLoader.getImage(149, true);
        Image items = (Image) AssetLoader.getImage(150, true);
        Image cells = (Image) AssetLoader.getImage(151, true);
        previewActor.draw(frame);
        g.drawImage(icon, 120, 267, 17);
        // Both arrows shift 2 pixels toward the centre on frames where frameCounter % 6 is 4 or 5,
        // which gives a nudge every six frames.
        frame.paint(items, 0, 0, items.getWidth(), items.getHeight(), 2, (240 - icon.getWidth() >> 1) + ((frameCounter % 6 > 3) ? 2 : 0), 267 + (icon.getHeight() >> 1), 6);
        g.drawImage(items, (240 + icon.getWidth() >> 1) + ((frameCounter % 6 > 3) ? -2 : 0), 267 + (icon.getHeight() >> 1), 10);
        // Entry 4 shows PurchaseInfo's label as red text, and every other id in itemIds shows its
        // slice of the cell image.
        switch (itemIds[itemIndex]) {
            case 1:
            case 2:
            case 3:
            case 0:
            case 5:
                // The y centres one slice (cell height / rowScale) on the frame image: 267 plus
                // half the frame height minus half the slice height.
                drawItemIcon(frame, g, itemIndex, 267 + (icon.getHeight() >> 1) - ((cells.getHeight() / rowScale) >> 1));
                break;
            case 4:
                MathUtil.drawText(g, PurchaseInfo.getLabel(), 120, 294, 0x21, 16711680, 0);
        }
        drawBottomKey(g, false);
    }

    /**
     * Notice screen (state 34) with a wrapped message and a back label. tickUrlNotice closes it.
     */
    private void drawUrlNotice(Sprite frame, Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(frame, g);
        MathUtil.drawWrappedText(g, "尊敬的用户，请手动输入以下网址：http://g.3g.qq.com/g/s?aid=g_cp_adver&series=D508", 18, 106, 210, 160, 0, 0);
        drawSoftkey(g, 1, false);
    }

    /**
     * Key 7 goes back to pendingReturn, marks it used with -1 and asks for music again.
     */
    private void tickUrlNotice() {
        int key = pollKey(0);
        if (key == 7) {
            currentState = pendingReturn;
            pendingReturn = -1;
            getInstance().musicPending = true;
        }
    }

    /**
     * index is the bar position, not the entry id; the two are equal for the list openItemMenu
     * builds.
     */
    private static void drawItemIcon(Sprite frame, Graphics g, int index, int yOffset) {
        Image img = (Image) AssetLoader.getImage(151, true);
        MathUtil.drawFrameNumber(frame, g, 240 - img.getWidth() >> 1, yOffset, 20, img, index, rowScale, 1);
    }

    /**
     * Moves through the bar with wraparound in both directions and acts on the chosen entry id. At
     * position 0, left or up goes to itemCount - 1, which is 5.
     */
    private void tickItemBar() {
        previewActor.update();
        int key = pollKey(0);
        switch (key) {
            case 1:
            case 3:
                if (itemIndex > 0) {
                    itemIndex--;
                    return;
                } else {
                    itemIndex = itemCount - 1;
                    return;
                }
            case 2:
            case 4:
                if (itemIndex < itemCount - 1) {
                    itemIndex++;
                    return;
                } else {
                    itemIndex = 0;
                    return;
                }
            // On confirm, id 5 opens the single promo, 2 and 3 open the two help screens and
            // return here, and 1 opens settings. Id 4 hands PurchaseInfo's URL to the platform,
            // and id 0 opens the tutorial prompt the first time and the mode menu after that.
            case 5:
            case 6:
            case 53:
                switch (itemIds[itemIndex]) {
                    case 5:
                        openPromo(1);
                        return;
                    case 2:
                        showScreen(0, currentState);
                        return;
                    case 0:
                        if (showTip) {
                            currentState = 31;
                            showTip = false;
                            return;
                        }
                        openOptionMenu();
                        return;
                    case 3:
                        showScreen(1, currentState);
                        return;
                    case 1:
                        openSettings();
                        return;
                    case 4:
                        // platformRequest runs on its own thread. When it returns true the MIDlet
                        // must exit before the request can be handled, so it destroys itself.
                        new Thread() {
                            public void run() {
                                try {
                                    if (GameMIDlet.getInstance().platformRequest(PurchaseInfo.getUrl())) {
                                        GameMIDlet.getInstance().notifyDestroyed();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }.start();
                        return;
                    default:
                        return;
                }
            // Key 7 opens the promo list.
            case 7:
                openPromo(0);
            default:
        }
    }

    /**
     * Opens the item bar through loader task 1 into state 5. itemIndex is an entry id and is
     * turned into its position; with ids 0 to 5 in order the two are equal. Settings passes 1 to
     * land back on the settings entry.
     */
    public final void openItemMenu(int itemIndex, int flags) {
        this.itemIndex = itemIndex;
        itemIds = new int[]{
                0, 1, 2, 3, 4, 5
        };
        for (int i = 0; i < itemIds.length; i++) {
            if (itemIds[i] == itemIndex) {
                this.itemIndex = i;
                break;
            }
        }
        switchScene(1, (byte) 5, flags);
        clearKeys();
    }

    /**
     * Opens the mode menu through loader task 14 into state 27 with position 0 highlighted. The
     * search finds id 0, which comes first in both lists.
     */
    private void openOptionMenu() {
        optionIndex = 0;
        // Buying item 1 adds modes 2 and 3 to the list.
        if (purchaseFlags[1] == 1) {
            optionIds = new int[]{0, 1, 2, 3, 5};
        } else {
            optionIds = new int[]{0, 1, 5};
        }
        for (int i = 0; i < optionIds.length; i++) {
            if (optionIds[i] == optionIndex) {
                optionIndex = i;
                break;
            }
        }
        switchScene(14, (byte) 27, 0);
        clearKeys();
        slideOffset = 0;
    }

    public static void loadModeMenuImages() {
        AssetLoader.loadImage(149);
        AssetLoader.loadImage(150);
        AssetLoader.loadImage(151);
        AssetLoader.loadImage(154);
        AssetLoader.loadImage(155);
        AssetLoader.loadImage(157);
        AssetLoader.loadImage(156);
        AssetLoader.loadImage(157);
    }

    /**
     * Centres the list on y 160 as if it had five rows, each one slice of image 155 (height /
     * listScale) plus 10 pixels. A 120-pixel image gives 30-pixel rows, a 140-pixel block and
     * baseY 90.
     */
    private void drawOptionMenu(Sprite frame, Graphics g) {
        drawBackground(frame, g);
        Image imgRow = (Image) AssetLoader.getImage(155, true);
        int baseY = 160 - ((imgRow.getHeight() / listScale + 10) * 5 - 10 >> 1);
        Image zone = (Image) AssetLoader.loadImage(156);
        Image glow = (Image) AssetLoader.loadImage(157);
        for (int i = 0; i < optionIds.length; i++) {
            int rowY = baseY + i * (imgRow.getHeight() / listScale + 10);
            if (i == optionIndex) {
                // The highlight image is clipped to slideOffset pixels wide, so it slides in from
                // the left over six frames after each move.
                g.setClip(0, rowY - 20, slideOffset, 100);
                if (zone != null) {
                    g.drawImage(zone, 240 - imgRow.getWidth() - 60 >> 1, rowY - 20, 20);
                }
            }
            g.setClip(0, 0, 240, 320);
            // The option id, not the position, picks the image slice, so each mode keeps its own
            // slice in the short list too.
            drawOptionRow(frame, g, optionIds[i], rowY, i == optionIndex);
            if (i == optionIndex) {
                g.drawImage(glow, 240 - imgRow.getWidth() - 80 >> 1, rowY - 5, 20);
            }
        }

        drawSoftkey(g, 0, true);
        drawSoftkey(g, 1, false);
    }

    /**
     * Selected rows use image 155 and the others image 154, both cut into listScale slices.
     */
    private static void drawOptionRow(Sprite frame, Graphics g, int index, int rowY, boolean selected) {
        Image imgRow = selected ? ((Image) AssetLoader.getImage(155, true)) : ((Image) AssetLoader.getImage(154, true));

        MathUtil.drawFrameNumber(frame, g, (240 - imgRow.getWidth()) >> 1, rowY, 20, imgRow, index, listScale, 1);
    }

    /**
     * Unlike the item bar, moving stops at the first and last mode. Confirm starts the chosen
     * mode, and key 7 goes back to the item bar.
     */
    private void tickOptionMenu() {
        // Grows by 40 per frame: 0, 40, and so on up to 240 after six frames.
        if (slideOffset < 240) {
            slideOffset += 40;
        }
        int key = pollKey(0);
        switch (key) {
            case 1:
            case 3:
                if (optionIndex > 0) {
                    optionIndex--;
                    slideOffset = 0;
                    return;
                }
                break;
            case 2:
            case 4:
                if (optionIndex < optionIds.length - 1) {
                    optionIndex++;
                    slideOffset = 0;
                    return;
                }
                break;
            case 5:
            case 6:
            case 53:
                switch (optionIds[optionIndex]) {
                    // Mode 0 starts the tutorial stage directly, with general 3 against general 0
                    // in battle type 5.
                    case 0:
                        gameState.playerGeneral = 3;
                        gameState.battleType = 5;
                        gameState.progress.start(5, 3);
                        gameState.enemyGeneral = 0;
                        gameState.enterStageQuick();
                        break;
                    case 1:
                        gameState.battleType = 0;
                        getInstance().showInfo(0);
                        break;
                    case 2:
                        gameState.battleType = 1;
                        gameState.beginBattle();
                        break;
                    case 3:
                        gameState.battleType = 2;
                        gameState.beginBattle();
                        break;
                    case 4:
                        break;
                    // reward and winCount are cleared first because loadRanking inserts the
                    // current result. A score of 0 is not greater than any stored score of 0 or
                    // more, so nothing is inserted.
                    case 5:
                        gameState.reward = 0;
                        gameState.winCount = 0;
                        gameState.battleType = 0;
                        getInstance().openRanking();
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                openItemMenu(0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Enters the pause screen and remembers the state to return to. A second call while paused
     * does nothing, so pausedState is never overwritten with 6.
     */
    private void pauseGame() {
        if (currentState == 6) {
            return;
        }
        Music.pause();
        pausedState = currentState;
        currentState = 6;
    }

    private void drawPause(Sprite frame, Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(frame, g);
        if (pauseImage == null) {
            MathUtil.drawText(g, "\u6682\u505c", 120, 160, 33, 16777215, 0);
        } else {
            g.drawImage(pauseImage, 120, 160, 33);
        }
        drawSoftkey(g, 1, false);
    }

    /**
     * Key 7 resumes the paused state and asks updateMusic to pick music for it.
     */
    private void tickPause() {
        int key = pollKey(0);
        if (key == 7) {
            currentState = pausedState;
            pausedState = -1;
            getInstance().musicPending = true;
        }
    }

    /**
     * Follows the pauseGame pattern for the purchase tip (state 35), with its own return state.
     */
    public final void showPurchaseTip() {
        if (currentState == 35) {
            return;
        }
        Music.pause();
        lockReturnState = currentState;
        currentState = 35;
    }

    private void drawPurchaseTip(Sprite frame, Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(frame, g);
        MathUtil.drawWrappedText(g,
                "\u5c0a\u656c\u7684\u7528\u6237\uff0c\u6b64\u6280\u80fd\u5728\u8bd5\u73a9\u8fc7\u540e\u5c1a\u672a\u8d2d\u4e70\uff0c\u8bf7\u4e8e\u5546\u5e97\u9009\u8d2d\u3002",
                18, 106, 210, 160, 0, 0);
        drawSoftkey(g, 1, false);
    }

    private void tickPurchaseTip() {
        int key = pollKey(0);
        if (key == 7) {
            currentState = lockReturnState;
            lockReturnState = -1;
            getInstance().musicPending = true;
        }
    }

    /**
     * Opens the two-item offer menu from battle, pausing music and remembering the state. Keys are
     * cleared first, even when the menu is already open.
     */
    private void openOfferMenu() {
        clearKeys();
        if (currentState == 17) {
            return;
        }
        offerIndex = 0;
        Music.pause();
        offerReturnState = currentState;
        currentState = 17;
    }

    private void drawOfferMenu(Sprite frame, Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(frame, g);
        // Arrow rows are 30 pixels apart to match the labels at y 130 and 160, all drawn with
        // anchor 33 (HCENTER | BOTTOM).
        g.drawImage(arrowImage, 70, 125 + offerIndex * 30, 33);
        MathUtil.drawText(g, "\u7206\u3000\u3000\u6c14", 130, 130, 33, 16777215, 0);
        MathUtil.drawText(g, "\u5fc5\u6740-\u5168\u90e8", 130, 160, 33, 16777215, 0);
        drawSoftkey(g, 0, true);
        drawSoftkey(g, 1, false);
    }

    /**
     * Up and down wrap between rows 0 and 1. Confirm asks to buy item 2 or 3, and key 7 restores
     * offerReturnState.
     */
    private void tickOfferMenu() {
        int key = pollKey(0);
        if (key == 1 || key == 50) {
            offerIndex--;
            if (offerIndex < 0) {
                offerIndex = 1;
            }
            return;
        }
        if (key == 2 || key == 56) {
            offerIndex++;
            if (offerIndex > 1) {
                offerIndex = 0;
            }
            return;
        }
        if (key == 5 || key == 6) {
            switch (offerIndex) {
                case 0:
                    requestPurchase(2);
                    return;
                case 1:
                    requestPurchase(3);
                    break;
                default:
                    break;
            }
            return;
        }
        if (key == 7) {
            currentState = offerReturnState;
            offerReturnState = -1;
            getInstance().musicPending = true;
        }
    }

    /**
     * Kind 0 opens help page 0 through task 4 into state 7, and any other kind opens page 1
     * through task 5 into state 8.
     */
    public final void showScreen(int kind, int returnState) {
        this.returnState = returnState;
        if (kind == 0) {
            switchScene(4, (byte) 7);
        } else {
            switchScene(5, (byte) 8);
        }
        clearKeys();
    }

    /**
     * Drops the help panel and the scroll bar images 147 and 148 that the scroll drawing loads.
     */
    private void releaseTextPanel() {
        textPanel = null;
        AssetLoader.unload(147);
        AssetLoader.unload(148);
    }

    private void drawTextPanel(Sprite frame, Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(frame, g);
        drawTitle(frame, g, textTitle);
        textPanel.draw(frame, g);
        g.setClip(0, 0, 240, 320);
        drawSoftkey(g, 1, false);
    }

    /**
     * Sound question shown at start-up. Both answers go on to the splash sequence: key 6 with
     * music on, key 7 with it off. Input is read here, during drawing.
     */
    private void drawSoundPrompt(Sprite frame, Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(frame, g);
        MathUtil.drawText(g, soundPrompt, 120, 160, 33, 0, 16777215);
        MathUtil.drawText(g, "\u5f00", 2, 317, 36, 0, 16777215);
        MathUtil.drawText(g, "\u5173", 238, 317, 40, 0, 16777215);
        int key;
        if ((key = pollKey(0)) != 0) {
            switch (key) {
                case 6:
                    audioOn = true;
                    opening.enter();
                    return;
                case 7:
                    audioOn = false;
                    opening.enter();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tutorial question (state 31). Key 6 starts the tutorial stage the same way as mode 0 of the
     * mode menu, and key 7 opens the mode menu.
     */
    private void drawTutorialPrompt(Sprite frame, Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(frame, g);
        MathUtil.drawText(g, tutorialPrompt, 120, 160, 33, 0, 16777215);
        MathUtil.drawText(g, "\u662f", 2, 317, 36, 0, 16777215);
        MathUtil.drawText(g, "\u5426", 238, 317, 40, 0, 16777215);
        int key;
        if ((key = pollKey(0)) != 0) {
            switch (key) {
                case 6:
                    gameState.playerGeneral = 3;
                    gameState.battleType = 5;
                    gameState.progress.start(5, 3);
                    gameState.enemyGeneral = 0;
                    gameState.enterStageQuick();
                    return;
                case 7:
                    openOptionMenu();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Animates the title actor and switches it to action 1 once its animation is done. The prompt
     * blinks five frames on and five off.
     */
    private void drawTitleScreen(Sprite frame, Graphics g) {
        titleActor.draw(frame);
        titleActor.updateAnimation();
        if (titleActor.animationDone) {
            titleActor.playAction(1, true, false);
        }
        if (frameCounter % 10 < 5) {
            MathUtil.drawText(g, "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 266, 33, 0, 16777215);
        }
        int key;
        // Any key leaves this screen. When save slot 2 holds 1, it is set to 0 and saved first and
        // the trial screen opens; otherwise the item bar opens.
        if ((key = pollKey(0)) != 0) {
            if (gameState.readSaveSlot(2) == 1) {
                gameState.writeSaveSlot(2, 0);
                gameState.saveGameAsync();
                releaseTitleActor();
                startTrial();
                return;
            }
            releaseTitleActor();
            openItemMenu(0, 0);
        }
    }

    private void releaseTitleActor() {
        titleActor.dispose();
        titleActor = null;
    }

    /**
     * Applies a pending music request once. Menu and text states pick track 0, overlay states pick
     * -1 to stop, and all other states pick track 1, while loading states and 19, 32 and 33 keep
     * the previous choice. With audio off music is stopped, and while Music.locked is set the
     * request is dropped.
     */
    private void updateMusic() {
        if (musicPending) {
            musicPending = false;
            if (Music.locked) {
                return;
            }
            switch (currentState) {
                case 0:
                case 19:
                case 21:
                case 32:
                case 33:
                    break;
                case 5:
                case 7:
                case 8:
                case 14:
                case 15:
                case 20:
                case 22:
                    musicId = 0;
                    musicArg = -1;
                    break;
                case 6:
                case 17:
                case 34:
                case 35:
                    musicId = -1;
                    musicArg = -1;
                    break;
                default:
                    musicId = 1;
                    musicArg = -1;
                    break;
            }
            if (audioOn) {
                if (musicId != -1) {
                    Music.play(musicId, musicArg);
                    return;
                }
                Music.stop();
                return;
            }
            Music.stop();
        }
    }

    /**
     * Kind 0 draws the confirm label and any other kind the back label. left puts it at the bottom
     * left (anchor 36, LEFT | BOTTOM), otherwise it goes at the bottom right (40, RIGHT | BOTTOM);
     * a missing image falls back to text.
     */
    public static void drawSoftkey(Graphics g, int kind, boolean left) {
        if (kind == 0) {
            if (left) {
                if (confirmImage == null) {
                    MathUtil.drawText(g, "\u786e\u5b9a", 1, 318, 36, 0, 16777215);
                    return;
                }
                g.drawImage(confirmImage, 1, 318, 36);
                return;
            }
            if (confirmImage == null) {
                MathUtil.drawText(g, "\u786e\u5b9a", 239, 318, 40, 0, 16777215);
                return;
            }
            g.drawImage(confirmImage, 239, 318, 40);
            return;
        }
        if (left) {
            if (backImage == null) {
                MathUtil.drawText(g, "\u8fd4\u56de", 1, 318, 36, 0, 16777215);
                return;
            }
            g.drawImage(backImage, 1, 318, 36);
            return;
        }
        if (backImage == null) {
            MathUtil.drawText(g, "\u8fd4\u56de", 239, 318, 40, 0, 16777215);
            return;
        }
        g.drawImage(backImage, 239, 318, 40);
    }

    /**
     * Draws image 196 one pixel in from a bottom corner, asking AssetLoader for it on every call.
     */
    private static void drawBottomKey(Graphics g, boolean left) {
        g.drawImage((Image) AssetLoader.loadImage(196), left ? 1 : 239, 319, left ? 36 : 40);
    }

    /**
     * Each frame raises loadProgress by 7 toward loadTarget. From 0 with target 155, 22 frames
     * reach 154 and the 23rd gives 161, which is clamped to 155 and also resets loadFrame and the
     * battle scene's slide positions.
     */
    private void drawLoading(Graphics g) {
        if (loadProgress < loadTarget) {
            loadProgress += 7;
        }
        if (loadProgress > 155) {
            loadProgress = 155;
            loadFrame = 0;
            gameState.animTick = 0;
            gameState.slideX = 0;
            gameState.slideXRight = 240;
            gameState.slideY = 79;
            gameState.slideYRight = 194;
        }
        g.setClip(0, 0, 240, 320);
        loadFrame++;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // The first 29 frames draw image 5 rising 2 pixels per progress unit; frame 30 shows image
        // 4 alone, and later frames show the two base images.
        if (loadFrame < 30) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(loadingImages[1], 34, 30, 0);
            g.drawImage(loadingImages[3], 36, 32, 0);
            g.drawImage(loadingImages[5], 34, 30 - 2 * loadProgress, 0);
        } else if (loadFrame < 31) {
            g.drawImage(loadingImages[4], 36, 32, 0);
        } else {
            g.drawImage(loadingImages[1], 34, 30, 0);
            g.drawImage(loadingImages[3], 36, 32, 0);
        }
        // Image 2 is centred horizontally at y 290.
        g.drawImage(loadingImages[2], 240 - loadingImages[2].getWidth() >> 1, 290, 0);
    }

    public static void loadMenuAssets() {
        AssetLoader.loadImage(20);
        AssetLoader.loadImage(21);
        AssetLoader.loadImage(23);
    }

    /**
     * Shows the rankings through loader task 9 into state 20, starting on tab 0. The load also
     * records the current result.
     */
    public final void openRanking() {
        rankingTab = 0;
        switchScene(9, (byte) 20);
        clearKeys();
    }

    // 按分数从高到低插入一条记录（角色, 分数, 人斩）
    public final boolean insertScore(int[] entry, int table) {
        // Finds the first entry with a lower score, shifts it and those after it down one place,
        // drops the last, and writes the new entry there. Scores 50, 40, 30, 20, 10 with a new 35
        // become 50, 40, 35, 30, 20. Equal scores stay below the old entry, and table must be 0 to
        // 2.
        for (int i = 0; i < rankings[table].length / 3; i++) {
            if (entry[1] > rankings[table][i * 3 + 1]) {
                for (int j = rankings[table].length / 3 - 2; j >= i; j--) {
                    rankings[table][(j + 1) * 3] = rankings[table][j * 3];
                    rankings[table][(j + 1) * 3 + 1] = rankings[table][j * 3 + 1];
                    rankings[table][(j + 1) * 3 + 2] = rankings[table][j * 3 + 2];
                }
                rankings[table][i * 3] = entry[0];
                rankings[table][i * 3 + 1] = entry[1];
                rankings[table][i * 3 + 2] = entry[2];
                return true;
            }
        }
        return false;
    }

    /**
     * Reads each table through SaveStore. A table with no data starts as five entries for roles 0,
     * 1, 5, 3 and 4, with score and kills 0.
     */
    public final void loadScores() {
        for (int i = 0; i < rankings.length; i++) {
            SaveStore store = new SaveStore(rankingKeys[i]);
            store.load();
            int[] entries;
            if ((entries = store.getData()) == null) {
                int[] roles = {0, 1, 5, 3, 4};
                entries = new int[15];
                for (int j = 0; j < entries.length / 3; j++) {
                    entries[j * 3] = roles[j];
                }
            }
            rankings[i] = entries;
        }
    }

    /**
     * Writes all three tables back, one SaveStore per key.
     */
    public final void saveScores() {
        for (int i = 0; i < rankings.length; i++) {
            SaveStore store = new SaveStore(rankingKeys[i]);
            store.setData(rankings[i]);
            store.save();
        }
    }

    /**
     * Loader task 9 merges the current result (general, reward, winCount) into the table for
     * battleType and saves it, then loads the ranking images. battleType has to be 0 to 2 here.
     */
    public final void loadRanking() {
        loadScores();
        insertScore(new int[]{gameState.playerGeneral, gameState.reward, gameState.winCount}, gameState.battleType);
        saveScores();
        AssetLoader.loadImage(156);
        AssetLoader.loadImage(16);
        AssetLoader.loadImage(18);
        AssetLoader.loadImage(23);
        AssetLoader.loadImage(19);
        AssetLoader.loadImage(39);
        AssetLoader.loadImage(153);
    }

    /**
     * Frees ranking images when the ranking screen is left.
     */
    private static void releaseRankingImages() {
        AssetLoader.unload(16);
        AssetLoader.unload(17);
        AssetLoader.unload(18);
    }

    /**
     * Three tabs, then five rows 30 pixels apart from y 128 for the selected table.
     */
    private void drawRanking(Sprite frame, Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawBackground(frame, g);
        drawTitle(frame, g, 2);
        drawTab(frame, g, 8, 95, 0, rankingTab == 0);
        drawTab(frame, g, 85, 95, 1, rankingTab == 1);
        drawTab(frame, g, 160, 95, 2, rankingTab == 2);
        for (int i = 0; i < 5; i++) {
            drawScoreRow(frame, g, rankings[rankingTab][i * 3], rankings[rankingTab][i * 3 + 1], rankings[rankingTab][i * 3 + 2], 12, 128 + i * 30);
        }
        drawSoftkey(g, 1, false);
    }

    /**
     * Score and kill count are right-aligned (anchor 24, RIGHT | TOP) and the suffix is
     * left-aligned at the same x, so the count ends where the suffix starts.
     */
    private static void drawScoreRow(Sprite frame, Graphics g, int role, int score, int kills, int x, int y) {
        BattleScene.drawGeneralName(g, x + 9, y + 10, role);
        MathUtil.drawText(g, new StringBuffer().append("").append(score).toString(), x + 115, y + 10, 24, 0, 16777215);
        MathUtil.drawText(g, new StringBuffer().append("").append(kills).toString(), x + 175, y + 10, 24, 0, 16777215);
        MathUtil.drawText(g, "\u4eba\u65a9", x + 175, y + 10, 20, 0, 16777215);
    }

    /**
     * Tabs are slices 0 to 2, and the selected form of tab n is slice n + 3.
     */
    private static void drawTab(Sprite frame, Graphics g, int x, int y, int index, boolean selected) {
        MathUtil.drawFrameNumber(frame, g, x + 12, y + 3, 20, (Image) AssetLoader.getImage(18, true), index + (selected ? 3 : 0), 6, 0);
    }

    /**
     * Left and right wrap over the three tabs. Key 7 frees the ranking images and opens the mode
     * menu.
     */
    private void tickRanking() {
        int key = pollKey(0);
        switch (key) {
            case 3:
                if (rankingTab == 0) {
                    rankingTab = 2;
                    return;
                }
                rankingTab--;
                return;
            case 4:
                if (rankingTab == 2) {
                    rankingTab = 0;
                    return;
                }
                rankingTab++;
                return;
            case 7:
                releaseRankingImages();
                openOptionMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Loader task 10 loads the settings images and the label strings for the two rows and their
     * values.
     */
    public final void loadOptionText() {
        AssetLoader.loadImage(156);
        AssetLoader.loadImage(153);
        AssetLoader.loadImage(150);
        settingLabels = new String[2];
        settingLabels[0] = "\u58f0\u97f3\u8bbe\u7f6e";
        settingLabels[1] = "\u96be\u5ea6\u8bbe\u7f6e";
        soundLabels = new String[2];
        soundLabels[0] = "\u5f00";
        soundLabels[1] = "\u5173";
        difficultyLabels = new String[3];
        difficultyLabels[0] = "\u7b80\u5355";
        difficultyLabels[1] = "\u4e2d\u7b49";
        difficultyLabels[2] = "\u56f0\u96be";
    }

    /**
     * Remembers the calling state and opens settings through task 10 into state 15, on the sound
     * row.
     */
    public final void openSettings() {
        clearKeys();
        returnState = currentState;
        settingRow = 0;
        switchScene(10, (byte) 15);
        clearKeys();
    }

    /**
     * Four stacked lines are spaced font height + 10 apart from y 120; with a 14-pixel font they
     * sit at 120, 144, 168 and 192. The selected value gets wobbling arrows on each side of a gap
     * three wide characters across.
     */
    private void drawSettings(Sprite frame, Graphics g) {
        drawBackground(frame, g);
        drawTitle(frame, g, 3);
        MathUtil.drawText(g, settingLabels[0], 120, 120, 17, 0, 16777215);
        int soundY = 120 + (g.getFont().getHeight() + 10);
        if (audioOn) {
            MathUtil.drawText(g, soundLabels[0], 120, soundY, 17, 0, 16777215);
        } else {
            MathUtil.drawText(g, soundLabels[1], 120, soundY, 17, 0, 16777215);
        }
        if (settingRow == 0) {
            Image arrow = (Image) AssetLoader.getImage(150, true);
            frame.paint(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 2,
                    (240 - g.getFont().charWidth('\u6c49') * 3 >> 1) + (frameCounter % 6 > 3 ? 2 : 0),
                    soundY + (g.getFont().getHeight() >> 1), 10);
            g.drawImage(arrow, (240 + g.getFont().charWidth('\u6c49') * 3 >> 1) + (frameCounter % 6 > 3 ? -2 : 0),
                    soundY + (g.getFont().getHeight() >> 1), 6);
        }
        int labelY = soundY + (g.getFont().getHeight() + 10);
        MathUtil.drawText(g, settingLabels[1], 120, labelY, 17, 0, 16777215);
        int difficultyY = labelY + (g.getFont().getHeight() + 10);
        // A difficulty outside 0 to 2 draws no value.
        switch (BattleScene.difficulty) {
            case 0:
                MathUtil.drawText(g, difficultyLabels[0], 120, difficultyY, 17, 0, 16777215);
                break;
            case 1:
                MathUtil.drawText(g, difficultyLabels[1], 120, difficultyY, 17, 0, 16777215);
                break;
            case 2:
                MathUtil.drawText(g, difficultyLabels[2], 120, difficultyY, 17, 0, 16777215);
                break;
            default:
                break;
        }
        if (settingRow == 1) {
            Image arrow = (Image) AssetLoader.getImage(150, true);
            frame.paint(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), 2,
                    (240 - g.getFont().charWidth('\u6c49') * 3 >> 1) + (frameCounter % 6 > 3 ? 2 : 0),
                    difficultyY + (g.getFont().getHeight() >> 1), 10);
            g.drawImage(arrow, (240 + g.getFont().charWidth('\u6c49') * 3 >> 1) + (frameCounter % 6 > 3 ? -2 : 0),
                    difficultyY + (g.getFont().getHeight() >> 1), 6);
        }
        drawSoftkey(g, 1, false);
    }

    /**
     * Up and down wrap over the two rows. On the sound row, left and right both toggle audioOn; on
     * the difficulty row they step it, clamped to 0 to 2. Key 7 returns straight to battle when
     * settings came from state 2, and otherwise resets the game and reopens the item bar on the
     * settings entry.
     */
    private void updateOptions() {
        int key = pollKey(0);
        switch (key) {
            case 1:
                settingRow--;
                if (settingRow < 0) {
                    settingRow = 1;
                    return;
                }
                break;
            case 2:
                settingRow++;
                if (settingRow > 1) {
                    settingRow = 0;
                    return;
                }
                break;
            case 3:
                if (settingRow == 1) {
                    BattleScene.difficulty--;
                    if (BattleScene.difficulty < 0) {
                        BattleScene.difficulty = 0;
                        return;
                    }
                    break;
                }
                if (settingRow == 0) {
                    audioOn = !audioOn;
                    getInstance().musicPending = true;
                    return;
                }
                break;
            case 4:
                if (settingRow == 1) {
                    BattleScene.difficulty++;
                    if (BattleScene.difficulty > 2) {
                        BattleScene.difficulty = 2;
                        return;
                    }
                    break;
                }
                if (settingRow == 0) {
                    audioOn = !audioOn;
                    getInstance().musicPending = true;
                    return;
                }
                break;
            case 7:
                if (getInstance().returnState == 2) {
                    getInstance().currentState = (byte) getInstance().returnState;
                    MathUtil.startMusic(null, 0, true);
                    return;
                }
                gameState.reset();
                openItemMenu(1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the ending text (page 2), which leads to the rankings once read.
     */
    public final void showResultStory() {
        showInfo(2);
    }

    /**
     * Loader task 11, which task 0 also falls into.
     */
    public static void loadNoticeImage() {
        AssetLoader.loadImage(40);
    }

    /**
     * hiddenUnlocked 0 shows image 40, and any other value shows the text line.
     */
    private void drawHiddenNotice(Graphics g) {
        if (hiddenUnlocked == 0) {
            g.drawImage((Image) AssetLoader.getImage(40, true), 120, 160, 33);
            return;
        }
        MathUtil.drawText(g, "\u73b0\u5728\u53ef\u4ee5\u4f7f\u7528\u9690\u85cf\u89d2\u8272\u4e86\u3002", 120, 160, 33, 0,
                16777215);
    }

    /**
     * Any key moves on to the rankings.
     */
    private void tickHiddenNotice() {
        int key;
        if ((key = pollKey(0)) != 0) {
            openRanking();
        }
    }

    /**
     * Trial intro (state 23): restarts the frame count and asks for music.
     */
    private void startTrial() {
        currentState = 23;
        fadeTicks = 0;
        getInstance().musicPending = true;
    }

    /**
     * Starts the trial stage (general 3, battle type 6) once more than 20 frames have passed,
     * which is on the 22nd frame of state 23.
     */
    private void tickTrial() {
        if (fadeTicks > 20) {
            gameState.playerGeneral = 3;
            gameState.battleType = 6;
            gameState.progress.start(6, 3);
            gameState.enterStage();
        }
        fadeTicks++;
    }

    /**
     * Draws the control hint in colour 255 (blue) at marqueeX, only in battle type 5.
     */
    public final void drawMarquee(Graphics g) {
        if (gameState.battleType != 5) {
            return;
        }
        if (marqueeOn) {
            g.setColor(255);
            g.drawString("4\u952e\uff1a\u540e\u9000 6\u952e\uff1a\u524d\u8fdb \u8fde\u7eed2\u6b21\u63094\uff1a\u75be\u9000 \u8fde\u7eed2\u6b21\u63096\uff1a\u75be\u8fdb \u63092\u952e\uff1a\u539f\u5730\u8df3\u8dc3 \u63091\u952e\uff1a\u540e\u8df3 \u63093\u952e\uff1a\u524d\u8df3 \u8fde\u7eed\u63094\u6b215\u952e\uff1a\u4e09\u8fde\u51fb \u8df3\u8dc3\u4e2d\u63095\u952e\uff1a\u8df3\u8dc3\u653b\u51fb \u63097\u952e\uff1a\u5fc5\u67401 \u63098\u952e\uff1a\u5fc5\u67402 \u63099\u952e\uff1a\u7ec8\u6781\u5fc5\u6740\u3002\u63090\u952e\uff1a\u7206\u6c14",
                    marqueeX, 100, 20);
        }
    }

    /**
     * Restarts the hint at x 290 when fighter 0 reaches phase 1 or later while it is off, then
     * scrolls it 3 pixels per frame.
     */
    public final void updateMarquee() {
        if (gameState.battleType != 5) {
            return;
        }
        if (gameState.fighters[0].phase >= 1 && !marqueeOn) {
            marqueeOn = true;
            marqueeX = 290;
            if (marqueeLength == 0) {
                marqueeLength = "4\u952e\uff1a\u540e\u9000 6\u952e\uff1a\u524d\u8fdb \u8fde\u7eed2\u6b21\u63094\uff1a\u75be\u9000 \u8fde\u7eed2\u6b21\u63096\uff1a\u75be\u8fdb \u63092\u952e\uff1a\u539f\u5730\u8df3\u8dc3 \u63091\u952e\uff1a\u540e\u8df3 \u63093\u952e\uff1a\u524d\u8df3 \u8fde\u7eed\u63094\u6b215\u952e\uff1a\u4e09\u8fde\u51fb \u8df3\u8dc3\u4e2d\u63095\u952e\uff1a\u8df3\u8dc3\u653b\u51fb \u63097\u952e\uff1a\u5fc5\u67401 \u63098\u952e\uff1a\u5fc5\u67402 \u63099\u952e\uff1a\u7ec8\u6781\u5fc5\u6740\u3002\u63090\u952e\uff1a\u7206\u6c14"
                        .length();
            }
        }
        if (marqueeOn) {
            marqueeX -= 3;
            // With a length of 100, it wraps once marqueeX drops below -1300, which takes about
            // 530 frames from 290.
            if (marqueeX + marqueeLength < -1200) {
                marqueeX = 290;
            }
        }
    }

    public final void drawBackground(Sprite frame, Graphics g) {
        drawPanel(g, 0, 0, 240, 320);
    }

    /**
     * Tiles the background image over the area, or fills a flat colour when it is missing. It then
     * adds the edge strip along the top and bottom, filling 22-pixel bars when the strip image is
     * missing.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        if (mapImage == null) {
            g.setColor(13025714);
            g.fillRect(x, y, width, height);
        } else {
            MathUtil.drawTiled(g, mapImage, x, y, width, height);
        }
        if (sideStrip == null) {
            g.setColor(8215354);
            g.fillRect(x, y, width, 22);
            g.fillRect(x, y + height - 22, width, 22);
            return;
        }
        MathUtil.drawTiled(g, sideStrip, x, y, width, sideStrip.getHeight());
        MathUtil.drawTiled(g, sideStrip, x, y + height - sideStrip.getHeight(), width, sideStrip.getHeight());
    }

    /**
     * Draws the optional banner at the top, then slice index of the five-slice title image at y
     * 38.
     */
    private static void drawTitle(Sprite frame, Graphics g, int index) {
        Image titles = (Image) AssetLoader.getImage(153, true);
        Image banner;
        if ((banner = (Image) AssetLoader.getImage(156, true)) != null) {
            g.drawImage(banner, 120, 25, 17);
        }
        MathUtil.drawFrameNumber(frame, g, 240 - titles.getWidth() >> 1, 38, 20, titles, index, 5, 1);
    }

    /**
     * Draws the top cap from image 147, then a filled middle with two side lines when height
     * exceeds two caps, and finally the cap again at the bottom edge through frame.paint.
     */
    private static void drawScrollTrack(Sprite frame, Graphics g, int x, int y, int height) {
        AssetLoader.loadImage(147);
        Image image = (Image) AssetLoader.getImage(147, true);
        g.drawImage(image, x, y, 20);
        if (height > image.getHeight() * 2) {
            g.setColor(0);
            g.fillRect(x, y + image.getHeight(), image.getWidth(), height - image.getHeight() * 2);
            g.setColor(8684676);
            g.drawLine(x + 1, y + image.getHeight(), x + 1, y + height - image.getHeight());
            g.drawLine(x - 2 + image.getWidth(), y + image.getHeight(), x - 2 + image.getWidth(),
                    y + height - image.getHeight());
        }
        frame.paint(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y + height, 36);
    }

    /**
     * Same layout for the thumb with image 148. It starts one pixel higher and is four pixels
     * taller than asked.
     */
    private static void drawScrollThumb(Sprite frame, Graphics g, int x, int y, int height) {
        y--;
        height += 4;
        AssetLoader.loadImage(148);
        Image image = (Image) AssetLoader.getImage(148, true);
        g.drawImage(image, x, y, 20);
        if (height > image.getHeight() * 2) {
            g.setColor(8684676);
            g.fillRect(x + 1, y + image.getHeight(), image.getWidth() - 2, height - image.getHeight() * 2);
            g.setColor(16777215);
            g.drawLine(x + 1, y + image.getHeight(), x + 1, y + height - image.getHeight());
            g.drawLine(x - 2 + image.getWidth(), y + image.getHeight(), x - 2 + image.getWidth(),
                    y + height - image.getHeight());
        }
        frame.paint(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y + height, 36);
    }

    /**
     * Thumb size and offset scale with the track height minus both caps. With height 200, cap 10,
     * total 100, visible 20 and position 40: inner 180, thumb 36, offset 40 * 180 / 100 + 10 = 82.
     * The maths uses long, and total must not be 0.
     */
    public static void drawScrollBar(Sprite frame, Graphics g, int x, int y, int height, int total, int visible, int position) {
        AssetLoader.loadImage(147);
        Image image = (Image) AssetLoader.getImage(147, true);
        drawScrollTrack(frame, g, x, y, height);
        long pos = position;
        long shown = visible;
        long all = total;
        long thumb = (height - image.getHeight() * 2) * shown / all;
        drawScrollThumb(frame, g, x, y + (int) (pos * (height - image.getHeight() * 2) / all + image.getHeight()), (int) thumb);
    }

    /**
     * Opens a story text page through loader task 15 into state 28.
     */
    public final void showInfo(int infoPage) {
        this.infoPage = infoPage;
        switchScene(15, (byte) 28, 0);
    }

    /**
     * Loader task 15 picks the header image and text for infoPage and splits the first page. The
     * text area is what is left below the image: 320 - image height - 70.
     */
    public final void loadInfoText() {
        Image image = (Image) AssetLoader.loadImage(158);
        AssetLoader.loadImage(159);
        String text = null;
        switch (infoPage) {
            case 0:
                text = "\u5317\u5b8b\u5ba3\u548c\u5e74\u95f4\uff0c\u5b8b\u5fbd\u5b97\u5728\u4f4d\uff0c\u4fe1\u7528\u5978\u81e3\u8521\u4eac\uff0c\u7ae5\u8d2f\uff0c\u9ad8\u4fc5\u7b49\u4eba\u3002\u653f\u6cbb\u8150\u8d25\uff0c\u519b\u4e8b\u7cdc\u70c2\uff0c\u5929\u707e\u8fde\u5e74\u3002\u5b8b\u5fbd\u5b97\u53c8\u7a77\u4f88\u6781\u6b32\uff0c\u56db\u5904\u641c\u522e\u201c\u82b1\u77f3\u7eb2\u201d\uff0c\u6700\u7ec8\u5bfc\u81f4\u4e00\u7cfb\u5217\u7684\u5b98\u903c\u6c11\u53cd\uff0c\u5728\u8fd9\u6df7\u4e71\u4e4b\u52bf\u4e2d\uff0c\u4f17\u597d\u6c49\u63ed\u7aff\u800c\u8d77\uff0c\u4e3a\u8fd9\u4e71\u4e16\u5f00\u8f9f\u65b0\u7684\u7bc7\u7ae0\u3002";
                image = (Image) AssetLoader.loadImage(158);
                break;
            case 1:
                image = (Image) AssetLoader.loadImage(159);
                text = StoryText.intros[gameState.playerGeneral];
                break;
            case 2:
                image = (Image) AssetLoader.loadImage(158);
                text = StoryText.endings[gameState.playerGeneral];
                break;
            default:
                break;
        }
        // A 100-pixel image leaves 150 pixels, which with a 14-pixel font gives 150 / 15 = 10
        // lines per page.
        setText(text, 210, 320 - image.getHeight() - 70);
    }

    /**
     * Draws the header image centred at y 34 over a black band, with the revealed text rows
     * starting 10 pixels below it.
     */
    private void drawInfoHeader(Sprite frame, Graphics g) {
        Image image = null;
        switch (infoPage) {
            case 0:
                image = (Image) AssetLoader.getImage(158, true);
                break;
            case 1:
                image = (Image) AssetLoader.getImage(159, true);
                break;
            case 2:
                image = (Image) AssetLoader.getImage(158, true);
                break;
            default:
                break;
        }
        drawBackground(frame, g);
        g.setColor(0);
        g.fillRect(0, 34, 240, image.getHeight());
        g.drawImage(image, 120, 34, 17);
        drawTextRows(g, 10, 34 + image.getHeight() + 10);
    }

    private void updateInfo() {
        tickText();
    }

    /**
     * Starts at the beginning of textBody and lays out the first page, fitting height / (font
     * height + 1) lines.
     */
    private void setText(String textBody, int textWidth, int height) {
        textPos = 0;
        this.textBody = textBody;
        this.textWidth = textWidth;
        linesLeft = height / (font.getHeight() + 1);
        linesPerPage = linesLeft;
        nextTextPage();
    }

    // 按宽度和换行符（'^' 或 '\n'）切出下一页文字，返回是否已到末尾
    private boolean nextTextPage() {
        // Returns true when called with no text left, which is the call after the last page. The
        // test uses textPos before any new layout.
        if (textBody == null) {
            return true;
        }
        boolean finished = false;
        textLines.removeAllElements();
        String line = "";
        if (this.textPos >= textBody.length() - 1) {
            finished = true;
        }
        linesLeft = linesPerPage;
        int pos = this.textPos;
        while (pos < textBody.length() && linesLeft > 0) {
            line = new StringBuffer().append(line).append(textBody.substring(pos, pos + 1)).toString();
            // A line ends at a '^' or newline marker, which is dropped from the line. It also ends
            // once its width exceeds textWidth less one wide character, which leaves room for the
            // character that crossed the limit, or at the last character.
            if (textBody.charAt(pos) == '^' || textBody.charAt(pos) == '\n' || font.stringWidth(line) > textWidth - font.charWidth('\u6c49')
                    || pos == textBody.length() - 1) {
                if (textBody.charAt(pos) == '\n' || textBody.charAt(pos) == '^') {
                    line = line.substring(0, line.length() - 1);
                }
                textLines.addElement(line);
                line = "";
                linesLeft--;
                // On a full page the loop stops without moving past the character that closed the
                // line.
                if (linesLeft == 0) {
                    break;
                }
            }
            pos++;
            this.textPos++;
        }
        // Steps past that closing character, which is already in the last line. At the end of the
        // text it leaves textPos beyond the end, so the next call reports finished.
        this.textPos++;
        textRows = new String[textLines.size()];
        for (int i = 0; i < textRows.length; i++) {
            textRows[i] = (String) textLines.elementAt(i);
        }
        // A new page starts fully hidden.
        revealedLines = -1;
        revealTick = 0;
        return finished;
    }

    /**
     * Rows past revealedLines are drawn with an empty clip, so nothing of them shows. Revealed
     * rows are clipped to their own line.
     */
    private void drawTextRows(Graphics g, int x, int y) {
        g.setColor(16777215);
        for (int i = 0; i < textRows.length; i++) {
            if (revealedLines >= i) {
                g.setClip(x, y + i * (font.getHeight() + 1), textWidth, g.getFont().getHeight() + 1);
            } else {
                g.setClip(0, 0, 0, 0);
            }
            MathUtil.drawPlainText(g, textRows[i], x, y + i * (font.getHeight() + 1), 20);
        }
    }

    /**
     * Reveals one line every 10 frames until linesPerPage - 1, so 10 lines take 100 frames.
     * Confirm first reveals the rest of the page, and on a fully shown page asks for the next one.
     * When none is left, page 0 starts the battle, page 1 the chosen stage and page 2 the
     * rankings.
     */
    private void tickText() {
        if (revealedLines < linesPerPage - 1) {
            revealTick++;
            if (revealTick == 10) {
                revealedLines++;
                revealTick = 0;
            }
        }
        int key;
        switch (key = pollKey(0)) {
            case 5:
            case 6:
                if (revealedLines == linesPerPage - 1) {
                    if (nextTextPage()) {
                        switch (infoPage) {
                            case 0:
                                gameState.beginBattle();
                                return;
                            case 1:
                                gameState.progress.start(gameState.battleType, gameState.playerGeneral);
                                gameState.enterStage();
                                return;
                            case 2:
                                openRanking();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                revealedLines = linesPerPage - 1;
                break;
            default:
                break;
        }
    }

    /**
     * Every unordered pair of generals 0 to 5 has a chapter, 0 to 14, and the reversed order uses
     * the same chapter with speaker sides flipped. Battle type 5 only knows the pair 3 and 0, as
     * chapter 15. With no match, storyChapter and leftSpeakers stay from the previous dialog.
     */
    public final void startDialog(int from, int to) {
        DialogState.active = true;
        dialogIndex = 0;
        dialogActive = true;
        if (GameScreen.gameState.battleType != 5) {
            if (from == 0 && to == 4) {
                selectChapter(0, false);
            } else if (to == 0 && from == 4) {
                selectChapter(0, true);
            } else if (from == 0 && to == 5) {
                selectChapter(1, false);
            } else if (to == 0 && from == 5) {
                selectChapter(1, true);
            } else if (from == 0 && to == 1) {
                selectChapter(2, false);
            } else if (to == 0 && from == 1) {
                selectChapter(2, true);
            } else if (from == 0 && to == 2) {
                selectChapter(3, false);
            } else if (to == 0 && from == 2) {
                selectChapter(3, true);
            } else if (from == 0 && to == 3) {
                selectChapter(4, false);
            } else if (to == 0 && from == 3) {
                selectChapter(4, true);
            } else if (from == 1 && to == 4) {
                selectChapter(5, false);
            } else if (to == 1 && from == 4) {
                selectChapter(5, true);
            } else if (from == 1 && to == 5) {
                selectChapter(6, false);
            } else if (to == 1 && from == 5) {
                selectChapter(6, true);
            } else if (from == 1 && to == 2) {
                selectChapter(7, false);
            } else if (to == 1 && from == 2) {
                selectChapter(7, true);
            } else if (from == 1 && to == 3) {
                selectChapter(8, false);
            } else if (to == 1 && from == 3) {
                selectChapter(8, true);
            } else if (from == 2 && to == 4) {
                selectChapter(9, false);
            } else if (to == 2 && from == 4) {
                selectChapter(9, true);
            } else if (from == 2 && to == 5) {
                selectChapter(10, false);
            } else if (to == 2 && from == 5) {
                selectChapter(10, true);
            } else if (from == 2 && to == 3) {
                selectChapter(11, false);
            } else if (to == 2 && from == 3) {
                selectChapter(11, true);
            } else if (from == 3 && to == 5) {
                selectChapter(12, false);
            } else if (to == 3 && from == 5) {
                selectChapter(12, true);
            } else if (from == 3 && to == 4) {
                selectChapter(13, false);
            } else if (to == 3 && from == 4) {
                selectChapter(13, true);
            } else if (from == 4 && to == 5) {
                selectChapter(14, false);
            } else if (to == 4 && from == 5) {
                selectChapter(14, true);
            }
        } else if (from == 3 && to == 0) {
            selectChapter(15, false);
        } else if (to == 3 && from == 0) {
            selectChapter(15, true);
        }
        // Each dialog line is laid out in chunks of 2 rows of 160 pixels.
        setDialogText(StoryText.dialogs[storyChapter][dialogIndex], 2, 160);
    }

    /**
     * Copies the chapter's side flags, so flipping them leaves the table in StoryText unchanged.
     */
    private void selectChapter(int storyChapter, boolean flip) {
        this.storyChapter = storyChapter;
        leftSpeakers = new boolean[StoryText.speakers[this.storyChapter].length];
        for (int i = 0; i < leftSpeakers.length; i++) {
            leftSpeakers[i] = StoryText.speakers[this.storyChapter][i];
            if (flip) {
                leftSpeakers[i] = !leftSpeakers[i];
            }
        }
    }

    private void setDialogText(String dialogText, int lines, int width) {
        this.dialogText = dialogText;
        textPos = 0;
        layoutDialog(lines, width);
    }

    // 按宽度切出下一段对话，返回是否已到末尾
    private boolean layoutDialog(int dialogLines, int dialogWidth) {
        // Works like nextTextPage but has no line markers, and it also restarts the reveal and the
        // wait counter. Only the field dialogLines keeps the row count, because the parameter is
        // counted down.
        if (dialogText == null) {
            return true;
        }
        waitFrames = -1;
        boolean finished = false;
        this.dialogWidth = dialogWidth;
        this.dialogLines = dialogLines;
        textLines.removeAllElements();
        String line = "";
        if (this.textPos >= dialogText.length() - 1) {
            finished = true;
        }
        int pos = this.textPos;
        while (pos < dialogText.length() && dialogLines > 0) {
            line = new StringBuffer().append(line).append(dialogText.substring(pos, pos + 1)).toString();
            if (font.stringWidth(line) > dialogWidth - font.charWidth('\u6c49') || pos == dialogText.length() - 1) {
                textLines.addElement(line);
                line = "";
                if (--dialogLines == 0) {
                    break;
                }
            }
            pos++;
            this.textPos++;
        }
        this.textPos++;
        textRows = new String[textLines.size()];
        for (int i = 0; i < textRows.length; i++) {
            textRows[i] = (String) textLines.elementAt(i);
        }
        dialogScroll = -20;
        // The reveal ends once dialogScroll passes rows times width. With 2 rows of 160 that is
        // 320, reached 35 frames after starting from -20.
        dialogLimit = textLines.size() * this.dialogWidth;
        return finished;
    }

    /**
     * Moves the reveal on by 10 pixels per frame, then starts waitFrames once it is done. Row i
     * shows dialogScroll - i * dialogWidth pixels, so the second row starts only after the first
     * is fully shown.
     */
    public final void drawDialog(Sprite frame, Graphics g, int x, int y) {
        if (dialogScroll <= dialogLimit) {
            dialogScroll += 10;
        } else if (waitFrames == -1) {
            waitFrames = 0;
        }
        speakerLeft = leftSpeakers[dialogIndex];
        Image portrait = (Image) AssetLoader.loadImage(165);
        Image box = (Image) AssetLoader.loadImage(164);
        // The box is painted with transform 0 for a left speaker and 2 for a right one. The
        // portrait is the player's general on the left and the enemy's general on the right.
        frame.paint(box, 0, 0, box.getWidth(), box.getHeight(), speakerLeft ? 0 : 2, 0, y - 20, 20);
        if (speakerLeft) {
            MathUtil.drawFrameNumber(frame, g, 17, y - 10, 20, portrait, BattleScene.mapGeneralIndex(GameScreen.gameState.playerGeneral), 6, 1);
        } else {
            MathUtil.drawFrameNumber(frame, g, 223 - portrait.getWidth(), y - 10, 20, portrait, BattleScene.mapGeneralIndex(GameScreen.gameState.enemyGeneral), 6, 1);
        }
        g.setColor(0);
        for (int i = 0; i < textRows.length; i++) {
            int visible;
            if ((visible = dialogScroll - i * dialogWidth) < 0) {
                visible = 0;
            }
            g.setClip(x, y + (i + 1) * (font.getHeight() + 1), visible, font.getHeight());
            g.drawString(textRows[i], x, y + (i + 1) * (font.getHeight() + 1), 20);
        }
    }

    /**
     * Holds both fighters in action 0 while they are input-locked. Outside battle type 5 it
     * advances on its own after 30 finished frames, and keys 5 and 6 advance it too.
     */
    public final void updateDialog() {
        if (waitFrames >= 0) {
            waitFrames++;
        }
        if (gameState.fighters[0].inputLocked) {
            gameState.fighters[0].setAction(0);
        }
        if (gameState.fighters[1].inputLocked) {
            gameState.fighters[1].setAction(0);
        }
        if (gameState.battleType != 5 && waitFrames > 30) {
            advanceDialog();
        }
        int key;
        switch (key = pollKey(0)) {
            case 5:
            case 6:
                advanceDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The first call completes the reveal, and later calls lay out the next chunk of the same
     * line. Once the line reports finished, the chapter's next line starts; after the last line
     * the dialog closes and the battle's intro panel begins.
     */
    private void advanceDialog() {
        if (dialogScroll <= dialogLimit) {
            dialogScroll = dialogLimit + 1;
            return;
        }
        if (layoutDialog(dialogLines, dialogWidth)) {
            dialogIndex++;
            if (dialogIndex < StoryText.speakers[storyChapter].length) {
                setDialogText(StoryText.dialogs[storyChapter][dialogIndex], 2, 160);
                return;
            }
            dialogActive = false;
            gameState.beginIntroPanel();
        }
    }

    /**
     * Fills in and shows the purchase dialog for items 1 to 3 when prepare succeeds, and item 3
     * picks one of two prepare setups by PurchaseInfo.getMode(). keyReleased(0) runs first, which
     * leaves lastKey at 0 and queues a release of code 0.
     */
    public final void requestPurchase(int item) {
        switch (item) {
            case 1:
                if (smsDialog.prepare(1, 1, 0, 1, null, true, false, 1)) {
                    smsDialog.setMessage("\u8d44\u8d39\u63d0\u793a\uff1a\r\n\u8bd5\u73a9\u7ed3\u675f\uff0c\u5f00\u542f\u6240\u6709\u6e38\u620f\u6a21\u5f0f\uff0c\u6311\u6218\u6240\u6709\u82f1\u96c4\uff0c\u5c3d\u60c5\u9886\u7565\u6fc0\u60c5\u6218\u6597\u3001\u534e\u4e3d\u5fc5\u6740\u548c\u65e0\u5c3d\u4efb\u52a1\uff0c\u8d76\u5feb\u884c\u52a8\u5427\uff01\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002");
                    keyReleased(0);
                    smsDialog.show(smsDialog);
                    return;
                }
                break;
            case 2:
                if (smsDialog.prepare(2, 1, 0, 2, null, true, true, 10)) {
                    smsDialog.setMessage("\u8d44\u8d39\u63d0\u793a\uff1a\r\n\u73a9\u7684\u4e0d\u591f\u5c3d\u5174\uff1f\u4e0d\u8981\u7740\u6025\uff0c\u5f00\u542f\u7206\u6c14\u529f\u80fd\u540e\uff0c\u60a8\u5c31\u53ef\u4ee5\u6311\u6218\u6781\u9650\u8fde\u51fb\u3002\u4e00\u6b21\u8d2d\u4e70\uff0c\u6240\u6709\u4eba\u7269\u5168\u90e8\u5f00\u542f\u7206\u6c14\u529f\u80fd\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002");
                    keyReleased(0);
                    smsDialog.show(smsDialog);
                    return;
                }
                break;
            case 3:
                if (PurchaseInfo.getMode() == 0) {
                    if (smsDialog.prepare(3, 3, 0, 3, null, true, true, 3)) {
                        smsDialog.setMessage("\u8d44\u8d39\u63d0\u793a\uff1a\r\n\u82f1\u96c4\uff0c\u53d1\u52a8\u6700\u534e\u4e3d\u6700\u723d\u5feb\u7684\u8d85\u6740\u6280\u6765\u6298\u78e8\u5bf9\u624b\u5427\uff01\u53ea\u9700\u53d1\u9001\u4e09\u6761\u77ed\u4fe1\uff0c\u5c31\u53ef\u4ee5\u8ba9\u6240\u6709\u4eba\u7269\u62e5\u6709\u5404\u81ea\u7684\u5f3a\u608d\u8d85\u6740\u6280\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d393\u5143\uff0c\u53d1\u90013\u6761\u77ed\u4fe1\uff0c1\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002");
                        keyReleased(0);
                        smsDialog.show(smsDialog);
                        return;
                    }
                    break;
                }
                if (smsDialog.prepare(3, 1, 0, 3, null, true, true, 3)) {
                    smsDialog.setMessage("\u8d44\u8d39\u63d0\u793a\uff1a\r\n\u82f1\u96c4\uff0c\u53d1\u52a8\u6700\u534e\u4e3d\u6700\u723d\u5feb\u7684\u8d85\u6740\u6280\u6765\u6298\u78e8\u5bf9\u624b\u5427\uff01\u53ea\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\uff0c\u5c31\u53ef\u4ee5\u8ba9\u6240\u6709\u4eba\u7269\u62e5\u6709\u5404\u81ea\u7684\u5f3a\u608d\u8d85\u6740\u6280\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d393\u5143\uff0c\u53d1\u90011\u6761\u77ed\u4fe1\uff0c3\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u6b64\u529f\u80fd\u4e0d\u518d\u8981\u6c42\u4ed8\u8d39\u3002");
                    keyReleased(0);
                    smsDialog.show(smsDialog);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks item 1, 2 or 3 as bought and saves all flags at once.
     */
    private void unlockPurchase(int item) {
        switch (item) {
            case 1:
                purchaseFlags[1] = 1;
                break;
            case 2:
                purchaseFlags[2] = 1;
                break;
            case 3:
                purchaseFlags[3] = 1;
                break;
            default:
                break;
        }
        saveRecords();
    }

    /**
     * Statuses 3 and 5 unlock the item, and for item 1 the game then continues to the intro panel.
     * Status 4 resets and returns to the mode menu for item 1, or pauses for items 2 and 3. Other
     * statuses do nothing.
     */
    public final void onSmsResult(SmsDialog dialog) {
        switch (dialog.status) {
            case 3:
            case 5:
                switch (dialog.itemId) {
                    case 1:
                        unlockPurchase(1);
                        gameState.beginIntroPanel();
                        return;
                    case 2:
                        unlockPurchase(2);
                        return;
                    case 3:
                        unlockPurchase(3);
                        return;
                    default:
                        return;
                }
            case 4:
                switch (dialog.itemId) {
                    case 1:
                        gameState.reset();
                        openOptionMenu();
                        return;
                    case 2:
                    case 3:
                        pauseGame();
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Writes the four flags as 16 big-endian bytes into record 1 of the purchase store, creating
     * the store and record when missing. Errors are ignored, so a failed save keeps only the flags
     * in memory.
     */
    private static void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("sanguosave").append("_SMS")
                    .toString(), true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            for (int i = 0; i < purchaseFlags.length; i++) {
                output.writeInt(purchaseFlags[i]);
            }
            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            output.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the flags back. On the first run the store does not exist, so openRecordStore with
     * false throws and the flags stay 0.
     */
    private static void loadRecords() {
        DataInputStream stream = null;
        try {
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("sanguosave")
                    .append("_SMS").toString(), false);
            byte[] record = store.getRecord(1);
            stream = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < purchaseFlags.length; i++) {
                purchaseFlags[i] = stream.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Loader task 18 raises loadTarget in steps of 46, 108 and 155 while it loads images, texts
     * and links, so the loading bar advances with the work.
     */
    public final void loadPromoScreen() {
        getInstance().loadTarget = 46;
        for (int i = 0; i < logoImages.length; i++) {
            logoImages[i] = (Image) AssetLoader.loadImage(shopIcons[i]);
        }
        logoAltImage = (Image) AssetLoader.loadImage(shopIcons[3]);
        getInstance().loadTarget = 108;
        promoTexts = new String[]{"\u70ed\u5e26\u6bd4\u57fa\u5c3c\u7f8e\u5973\u5e26\u9886\u4f60\u4f53\u9a8c\u6fc0\u60c5\u56db\u5c04\u7684\u78b0\u649e- DC\u8d85\u534e\u4e3d3D\u53f0\u7403\u3002\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
                "\u771f\u5b9e\u7684\u6218\u4e89\u73b0\u573a\uff0c\u591a\u53d8\u7684\u6e38\u620f\u573a\u666f\uff0c\u4e30\u5bcc\u7684\u6b66\u5668\u88c5\u5907\uff0c\u8ba9\u60a8\u5728\u4f53\u9a8c\u8eab\u4e34\u5176\u5883\u4e4b\u4f59\u53c8\u80fd\u611f\u89c9\u5230\u9163\u7545\u6dcb\u6f13\u7684\u6740\u654c\u5feb\u611f\u3002\u4f60\u8fd8\u5728\u7b49\u4ec0\u4e48\uff1f\u8ba9\u6211\u4eec\u4e00\u8d77\u5bf9\u654c\u4eba\u53d1\u8d77\u75af\u72c2\u7684\u653b\u51fb\u5427\uff01\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
                "\u611f\u8d85\u9ad8\u901f\u7684\u6e38\u620f\u8282\u594f\uff0c\u611f\u4eba\u81f3\u6df1\u7684\u60c5\u8282\uff0c\u7ec6\u817b\u7cbe\u7f8e\u7684\u753b\u9762\uff0c\u64cd\u4f5c\u7b80\u5355\u5e76\u723d\u5feb\u523a\u6fc0\u7684\u6218\u6597\uff0c\u7cbe\u5f69\u4e30\u5bcc\u7684\u52a8\u753b\u548c\u534e\u4e3d\u7684\u6280\u80fd\u3002\u4e00\u5207\u4f60\u6240\u60f3\u8981\u7684\uff0c\u9a6c\u4e0a\u5c31\u5728\u4f60\u7684\u624b\u4e2d\u3002\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09"};
        introText = new String("\u7cbe\u5fc3\u8425\u9020\u7684\u6218\u573a\u6c1b\u56f4\uff0c\u591a\u6837\u7684\u4efb\u52a1\u6311\u6218\u548cboss\u6218\uff0c\u5b8f\u5927\u7684\u573a\u666f\uff0c\u4e30\u5bcc\u7684\u6b66\u5668\u88c5\u5907\uff0c\u518d\u52a0\u4e0a\u7eda\u4e3d\u706b\u7206\u6218\u6597\u6548\u679c\uff0c\u5728\u4e30\u5bcc\u66f2\u6298\u7684\u5267\u60c5\u4e2d\uff0c\u63e1\u8d77\u624b\u4e2d\u7684\u64cd\u4f5c\u6746\uff0c\u5f00\u706b\u51fb\u7834\u654c\u519b\u5427\u3002\uff08\u514d\u8d39\u4e0b\u8f7d\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff09");
        downloadUrls[0] = buildDownloadUrl(0);
        downloadUrls[1] = buildDownloadUrl(1);
        downloadUrls[2] = buildDownloadUrl(2);
        downloadUrls[3] = buildDownloadUrl(3);
        downloadLabels = shopNames;
        downloadLabel = shopNames[3];
        // The promo screen is built on the loader thread, before the state changes.
        showPromo(promoIndex);
        getInstance().loadTarget = 155;
    }

    /**
     * Drops promo images, texts and links, then every loaded asset.
     */
    public final void releasePromo() {
        for (int i = 0; i < logoImages.length; i++) {
            logoImages[i] = null;
        }
        logoAltImage = null;
        for (int i = 0; i < promoTexts.length; i++) {
            promoTexts[i] = null;
        }
        introText = null;
        for (int i = 0; i < downloadUrls.length; i++) {
            downloadUrls[i] = null;
        }
        AssetLoader.releaseAll();
    }

    /**
     * Builds a link from a fixed base, the resource id for index 0 to 3, fixed fee parameters, a
     * fixed brand and the Term property read through getAppProperty. Any other index gets no
     * resource id.
     */
    private static String buildDownloadUrl(int index) {
        StringBuffer buffer = new StringBuffer();
        String brand = "Nokia";
        buffer.append("http://csg13.3g.qq.com/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=");
        switch (index) {
            case 0:
                buffer.append("MA2009123000039");
                break;
            case 1:
                buffer.append("MA2010070800155");
                break;
            case 2:
                buffer.append("MA2009080600007");
                break;
            case 3:
                buffer.append("MA2010010700020");
                break;
            default:
                break;
        }
        buffer.append("&chargeMethod=S&feeType=F&brand=");
        buffer.append(brand);
        buffer.append(new StringBuffer().append("&series=").append(GameMIDlet.getInstance().getAppProperty("Term"))
                .toString());
        return buffer.toString();
    }

    /**
     * Mode 0 passes PromoScreen all texts and links, and mode 1 passes only the intro text and
     * link 3. Images are used when loaded and titles otherwise, and a new PromoScreen is created
     * with a MenuAction for the mode.
     */
    private void showPromo(int mode) {
        if (mode == 0) {
            PromoScreen.setTexts(promoTexts);
            PromoScreen.setUrls(downloadUrls);
            if (logoImages != null && logoImages[0] != null) {
                PromoScreen.setImages(logoImages);
            } else {
                PromoScreen.setTitles(downloadLabels);
            }
        } else {
            PromoScreen.setTexts(new String[]{introText});
            PromoScreen.setUrls(new String[]{downloadUrls[3]});
            if (logoImages != null && logoAltImage != null) {
                PromoScreen.setImages(new Image[]{logoAltImage});
            } else {
                PromoScreen.setTitles(new String[]{downloadLabel});
            }
        }
        new PromoScreen(GameMIDlet.display, this, getWidth(), getHeight(), mode, false, false,
                new MenuAction(this, mode));
    }

    /**
     * Opens the promo through loader task 18 into state 32.
     */
    private void openPromo(int promoIndex) {
        this.promoIndex = promoIndex;
        switchScene(18, (byte) 32);
        clearKeys();
    }

    /**
     * Returns the screen's own array, not a copy, so later changes and the nulls set by
     * releasePromo show through.
     */
    public static String[] getDownloadUrls(GameScreen screen) {
        return screen.downloadUrls;
    }
}
