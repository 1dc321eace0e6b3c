/*
 * Runs the fight mode as a state machine keyed on phase: 1 is general selection, 10 a split-screen
 * reveal, 0 the fight, 2 the pause menu over the fight and 9 the closing text, and update() and
 * paint() both switch on it. A fight goes setupBattle, placeFighters(0), beginSnapshot, the run-in
 * approach, the intro banner, play, beginResult, the wipe and finishTransition, which either
 * replays a round through placeFighters(1), reloads a stage or leaves. Some draw methods also move
 * state forward, so paint must keep running for those sequences to finish. Screen flashes share
 * lockCount and the static Actor.inputLock, and leaveScene copies fighter 0's stats into
 * savedHealth, savedPower and savedStock for the next stage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    /**
     * Created with a fixed store name; openSaveStore, through initSaveData, has to load it before
     * readSaveSlot or writeSaveSlot can reach its data array.
     */
    private SaveStore saveStore;
    public BattleScene() {
        this.saveStore = new SaveStore("sanguosave");
    }
    /**
     * Round number and win count per side for the current match; updateResult adds wins, and
     * finishTransition zeroes all three before leaving or restarting.
     */
    public Progress progress = new Progress();
    /**
     * Slot 0 is the human-controlled fighter and slot 1 the opponent; both are filled by
     * setupBattle and cleared by reset, and the battle methods index them without null checks, so
     * setupBattle has to run first.
     */
    public Fighter[] fighters = new Fighter[2];
    /**
     * General indices 0 to 5; the same index selects sprite id, unit assets, face image, name
     * frame and name text in the mapping switches below.
     */
    public int playerGeneral = 0x05;
    public int enemyGeneral = 0x01;
    /**
     * Set true by setupBattle when both sides use the same general, or otherwise when a random
     * draw from 0 to 100 comes out above 50.
     */
    public boolean reversed;
    /**
     * Screen state read by update and paint: 0 fight, 1 selection, 2 pause menu over the fight, 9
     * closing text, 10 snapshot reveal over the fight; any other value draws and updates nothing.
     */
    public byte phase;
    /**
     * One row per arena, picked at random in setupBattle; element 0 is passed to camera.open as
     * its first argument and elements 1 to 4 are copied into its second argument.
     */
    public static final String[][] backgroundPaths = {
        { "/Background/cbp.bin","/Background/cj_cbp.png", "/Background/cj_cbp.png","/Background/cj_cbp.png", "/Background/cj_cbp.png" },
        { "/Background/zhulin.bin","/Background/cj_ly.png", "/Background/cj_ly.png", "/Background/cj_ly.png", "/Background/cj_ly.png" },
        { "/Background/xdhg.bin","/Background/cj_xdhg.png", "/Background/cj_xdhg.png", "/Background/cj_xdhg.png", "/Background/cj_xdhg.png" },
        { "/Background/chibi.bin","/Background/cj_cb.png", "/Background/cj_cb.png", "/Background/cj_cb.png", "/Background/cj_cb.png" }
    };
    /**
     * Mode selector compared with 0, 1, 2, 5 and 6. Mode 1 pays time bonuses and writes a score
     * row, mode 2 carries fighter 0's health, charge and stock between stages and counts drawn
     * rounds for the enemy, mode 5 skips round banners and plays the dialog after each approach,
     * and mode 6 can stop at a purchase request.
     */
    public int battleType;
    public static int difficulty = 1;
    public static int startFlag = 0x01;
    /**
     * Score for the run: outside modes 1 and 5, 2000 is added on every outcome except 1; mode 1
     * adds 100 per second left on rounds 1 and 2. In mode 1 it is written with winCount into the
     * score table; reset clears both.
     */
    public int reward;
    public int winCount;
    /**
     * Backdrop stage of the super-move effect: tickEffect walks it 0, 1, 2, 3 and then holds at 3,
     * where drawBackdrop switches from flat colour fills to a tiled image.
     */
    private int backdropType;
    private int fadeAlpha;
    public boolean effectActive;
    /**
     * Updates left before the super effect ends and input unlocks; -1 skips the countdown.
     */
    public int effectTimer;
    /**
     * Position in slotOrder on the selection screen, wrapping between 0 and 5; at -1 the choice
     * auto-rotates through rotationIndex instead.
     */
    public int cursor;
    public int rotationIndex;
    /**
     * Start positions of the selection screen's sliding bar rows; advanceIntro moves them to 220
     * and 18 horizontally, then to 27 and 87 vertically.
     */
    public int slideX = 0;
    public int slideXRight = 240;
    public int slideY = 79;
    public int slideYRight = 194;
    /**
     * Row of the 51-pixel-tall frame strip drawn around the selected slot, cycling 0 to 3.
     */
    public int frameIndex = 0;
    public int animTick = 0;
    private int lastCursor;
    /**
     * Maps each of the six selection slots to a general index, e.g. cursor 0 picks general 3 and
     * cursor 5 picks general 4.
     */
    public static final int[] slotOrder = { 3, 0, 5, 2, 1, 4 };
    /**
     * Makes enterStage use enterStageQuick instead of enterStageNormal.
     */
    public boolean quickMode;
    private String[] currentPaths = backgroundPaths[0];
    public int backgroundIndex = 1;
    /**
     * Fighter 0's health, charge meter and stock as of the last leaveScene; in mode 2
     * placeFighters restores them, adding 20 health capped at 1000.
     */
    public int savedHealth;
    public int savedPower;
    public int savedStock;
    /**
     * Last chargeStock values turned into text, so drawFighterBars rebuilds a string only when the
     * number changes; -1 forces the first build.
     */
    private int cachedLeftValue = -1;
    private String cachedLeftText = "";
    private int cachedRightValue = -1;
    private String cachedRightText = "";
    public boolean endingTriggered;
    public Actor leftBarActor;
    public Actor rightBarActor;
    /**
     * ARGB copies of the snapshot taken at fxFrame 7, each with the other half's pixels blanked,
     * so the two halves can slide apart.
     */
    public int[] snapshotRgbA;
    public int[] snapshotRgbB;
    public Image snapshot;
    public Sprite snapshotPainter;
    public Graphics snapshotGraphics;
    public Actor sceneActorA;
    public Actor sceneActorB;
    public int fxFrame;
    /**
     * Pixel offsets and per-update velocities of the two snapshot halves; A moves left and down
     * and B right and up, 20 pixels per update.
     */
    public int splitAX;
    public int splitVelAX;
    public int splitAY;
    public int splitVelAY;
    public int splitBX;
    public int splitVelBX;
    public int splitBY;
    public int splitVelBY;
    /**
     * True while the fighters run toward each other at the start of a stage; updateBattle skips
     * the dialog update while it holds.
     */
    public boolean approaching;
    /**
     * Counter reused by several sequences: frame count for the intro banner and the result, a
     * one-shot spark flag during the approach, and the stage number of the closing text.
     */
    public int sceneTimer;
    /**
     * Second counter paired with sceneTimer: the result step in the result banner, and a wait
     * counter in the closing text.
     */
    public int subPhase;
    public boolean introShowing;
    public boolean resultShowing;
    /**
     * 0 when fighter 0 has more health, 1 when less, 2 on equal health; it selects the frame of
     * the result banner.
     */
    public int resultType;
    public boolean transitionActive;
    public int transitionStyle;
    /**
     * What finishTransition does once the wipe covers the screen: 0 next round, 1 next stage, 2
     * story screen, 3 closing text or item menu, 4 back to selection, 5 item menu.
     */
    public int resultAction;
    public boolean redFlashActive;
    public boolean blinkActive;
    public int flashCounter;
    public int flashDuration;
    public boolean whiteFlashActive;
    public int whiteFlashTimer;
    public boolean solidFlashActive;
    public int solidFlashCounter;
    public int solidFlashDuration;
    public int solidFlashColor;
    /**
     * Number of running effects holding Actor.inputLock; each flash end takes one off and releases
     * the lock only when it reaches 0.
     */
    public int lockCount;
    /**
     * Two independent timers: startSlot arms one only if it is idle, updateEffects advances it,
     * and it frees itself once its timer passes its duration.
     */
    public boolean[] slotBusy = new boolean[2];
    public int[] slotTimer = new int[2];
    public int[] slotDuration = new int[2];
    public int[] slotParam = new int[2];
    public int menuIndex;
    /**
     * Y of the closing text, scrolled up from 297 to a floor of 45.
     */
    private int scrollY;
    private String creditsText = "天下风云，横刀立马，长啸万里江山。今日惜败，何日方能雪前耻？";
    /**
     * Wipe state: transitionStep is the current stripe height, transitionSpacing the gap between
     * stripe tops, transitionCount the stripe count.
     */
    private int transitionStep;
    private int transitionSpacing;
    private int transitionCount;

    /**
     * Phases 2 and 10 paint the fight first and then overlay the menu or the snapshot.
     */
    public final void paint(final Sprite painter, final Graphics g) {
        switch (this.phase) {
            case 0: {
                this.drawBattle(painter, g);
                break;
            }
            case 1: {
                this.drawIntro(painter, g);
                break;
            }
            case 9: {
                this.drawCredits(painter, g);
                break;
            }
            case 2: {
                this.drawBattle(painter, g);
                this.drawMenu(painter, g);
                break;
            }
            case 10: {
                this.drawBattle(painter, g);
                this.drawSnapshot(painter, g);
                break;
            }
        }
    }
    /**
     * Layers the fight from back to front: camera view, flash fills, combo counters, top HUD,
     * frame, bottom bars, then at most one of intro banner, result banner or dialog, then the wipe
     * and the marquee.
     */
    private void drawBattle(final Sprite painter, final Graphics g) {
        final GameScreen screen = GameScreen.getInstance();
        AssetLoader.loadBattleAssets();
        screen.camera.paint(painter, g);
        this.drawFlashLayers(g);
        // A combo counter appears only from the second hit, and the count is shown as at most 99,
        // e.g. 150 hits shows 99.
        if (this.fighters[0].comboHits > 1) {
            drawDamageNumber(g, 0x5, 0x46, true, (new StringBuffer()).append("").append((this.fighters[0].comboHits < 100) ? this.fighters[0].comboHits : 99).toString(), this.fighters[0]);
        }
        if (this.fighters[1].comboHits > 1) {
            drawDamageNumber(g, 0xeb, 0x46, false, (new StringBuffer()).append("").append((this.fighters[1].comboHits < 100) ? this.fighters[1].comboHits : 99).toString(), this.fighters[1]);
        }
        this.drawTopBar(painter, g);
        AssetLoader.drawFrame(painter, g);
        this.drawBottomBar(painter, g);
        if (this.introShowing) {
            this.drawIntroBanner(painter, g);
        }
        else if (this.resultShowing) {
            this.drawResultBanner(painter, g);
        }
        else if (!this.approaching && screen.dialogActive) {
            screen.drawDialog(painter, g, 40, 70);
        }
        if (this.transitionActive) {
            this.drawTransition(g);
        }
        if (!screen.dialogActive) {
            screen.drawMarquee(g);
        }
    }
    /**
     * Ticks one fight frame: clock, camera reset, assets and effects, then at most one of intro,
     * result, approach or dialog in that priority, then the wipe and marquee.
     */
    private void updateBattle() {
        final GameScreen screen = GameScreen.getInstance();
        MathUtil.tickTimer();
        Camera.resetView();
        AssetLoader.updateAssets();
        this.updateEffects();
        if (this.introShowing) {
            this.updateIntroBanner();
        }
        else if (this.resultShowing) {
            this.updateResult();
        }
        else if (this.approaching) {
            this.updateApproach();
        }
        else if (screen.dialogActive) {
            screen.updateDialog();
        }
        if (this.transitionActive) {
            this.updateTransition();
        }
        if (!screen.dialogActive) {
            screen.updateMarquee();
        }
        // When the round clock runs out, the ending flag on GameScreen.gameState stops this from
        // firing again on later frames; combo counts are cleared and fighters in state 1 go back
        // to action 0 before the result plays.
        if (MathUtil.getTimeLeft() <= 0 && !GameScreen.gameState.endingTriggered) {
            GameScreen.gameState.endingTriggered = true;
            this.beginResult();
            for (int i = 0; i < this.fighters.length; i++) {
                this.fighters[i].comboHits = 0;
                if (this.fighters[i].state == 1) {
                    this.fighters[i].setAction(0);
                }
            }
        }
    }

    /**
     * Phase 10 updates assets here because updateBattle, which normally does it, is not running
     * during the reveal.
     */
    public final void update() {
        switch (this.phase) {
            case 1: {
                this.handleSelection();
                break;
            }
            case 0: {
                this.updateBattle();
                break;
            }
            case 9: {
                this.updateCredits();
                break;
            }
            case 2: {
                this.updateMenu();
                break;
            }
            case 10: {
                this.updateSnapshot();
                AssetLoader.updateAssets();
                break;
            }
        }
    }
    /**
     * Releases Actor.inputLock directly, without touching lockCount.
     */
    private void endEffect() {
        Actor.inputLock = 0;
        this.effectActive = false;
    }
    /**
     * Fills the whole 240x320 view at the camera offset, so the fill lines up with camera-space
     * drawing; stages 1 and 2 use the same colour.
     */
    private void drawBackdrop(final Graphics graphics) {
        final int x = Camera.viewX;
        final int y = Camera.viewY;
        switch (this.backdropType) {
            case 0: {
                graphics.setColor(0xf2fafb);
                graphics.fillRect(x, y, 0xf0, 0x140);
                break;
            }
            case 1: {
                graphics.setColor(0x6e6281);
                graphics.fillRect(x, y, 0xf0, 0x140);
                break;
            }
            case 2: {
                graphics.setColor(0x6e6281);
                graphics.fillRect(x, y, 0xf0, 0x140);
                break;
            }
            case 3: {
                MathUtil.drawTiled(graphics, (Image) AssetLoader.getImage(0x42, true), x, y, 0xf0, 0x140);
                break;
            }
        }
    }
    /**
     * Runs once per update while effectActive: counts effectTimer down and calls endEffect at 0,
     * then steps backdropType toward 3.
     */
    private void tickEffect() {
        // effectTimer -1 skips the countdown; the 16 set by showSuperEffect ends the effect on the
        // 16th update.
        if (this.effectTimer != -1) {
            --this.effectTimer;
            if (this.effectTimer == 0) {
                this.endEffect();
            }
        }
        if (this.fadeAlpha < 0x20) {
            this.fadeAlpha += 20;
        }
        else {
            this.fadeAlpha = 0x20;
        }
        switch (this.backdropType) {
            case 0: {
                ++this.backdropType;
                break;
            }
            case 1: {
                ++this.backdropType;
                break;
            }
            case 2: {
                ++this.backdropType;
                break;
            }
        }
    }
    /**
     * Keys are cleared so a press from the previous screen does not act on the selection.
     */
    public final void beginBattle() {
        GameScreen.getInstance().switchScene(2, (byte)2, GameScreen.FLAG_CLEAR | GameScreen.FLAG_MENU);
        this.phase = 1;
        GameScreen.getInstance().clearKeys();
    }

    /**
     * Loads every image that drawIntroScene fetches, plus a few more, so the selection screen has
     * them before it draws.
     */
    public static void preloadAssets() {
        AssetLoader.loadImage(0x8a);
        AssetLoader.loadImage(0x8b);
        AssetLoader.loadImage(0x8c);
        AssetLoader.loadImage(0xbd);
        AssetLoader.loadImage(0x18);
        AssetLoader.loadImage(0x8d);
        AssetLoader.loadImage(0x8e);
        AssetLoader.loadImage(0x8f);
        AssetLoader.loadImage(0x90);
        AssetLoader.loadImage(0x91);
        AssetLoader.loadImage(0x92);
        AssetLoader.loadImage(0x83);
        AssetLoader.loadImage(0x84);
        AssetLoader.loadImage(0x85);
        AssetLoader.loadImage(0x86);
        AssetLoader.loadImage(0x87);
        AssetLoader.loadImage(0x88);
        AssetLoader.loadImage(0xba);
        AssetLoader.loadImage(0xbb);
        AssetLoader.loadImage(0xbc);
    }
    private void drawIntro(final Sprite painter, final Graphics g) {
        this.drawIntroScene(painter, g);
    }

    /**
     * Draws the selection screen in three steps counted by animTick: bar rows slide in sideways,
     * then vertically, then the six slot windows appear with the face, name and animated frame of
     * the selected general. animTick is advanced both here and in advanceIntro, so it gains two
     * per paint.
     */
    private void drawIntroScene(final Sprite painter, final Graphics g) {
        final GameScreen screen = GameScreen.getInstance();
        screen.drawBackground(painter, g);
        final Image bar = (Image) AssetLoader.getImage(0x8a, true);
        ++this.animTick;
        if (this.animTick < 0x21) {
            // Anchor 20 is TOP|LEFT; each row is three copies 69 pixels apart.
            g.drawImage(bar, this.slideX, 0x50, 20);
            g.drawImage(bar, this.slideX - 0x45, 0x50, 20);
            g.drawImage(bar, this.slideX - 0x8a, 0x50, 20);
            g.drawImage(bar, this.slideXRight, 0xc3, 20);
            g.drawImage(bar, this.slideXRight + 0x45, 0xc3, 20);
            g.drawImage(bar, this.slideXRight + 0x8a, 0xc3, 20);
            // Keys are cleared during both slide steps, so presses made before the slots show are
            // dropped.
            GameScreen.getInstance().clearKeys();
        }
        else if (this.animTick < 0x42) {
            g.drawImage(bar, this.slideX, this.slideY, 20);
            g.drawImage(bar, this.slideX - 0x45, this.slideY, 20);
            g.drawImage(bar, this.slideX - 0x8a, this.slideY, 20);
            g.drawImage(bar, this.slideXRight, this.slideYRight, 20);
            g.drawImage(bar, this.slideXRight + 0x45, this.slideYRight, 20);
            g.drawImage(bar, this.slideXRight + 0x8a, this.slideYRight, 20);
            GameScreen.getInstance().clearKeys();
        }
        else {
            // Each slot window is a 77x45 clip; shifting the image's y per window shows a
            // different part of the same slot image in each.
            final Image slots = (Image) AssetLoader.getImage(0x8b, true);
            g.setClip(5, 0x1b, 0x4d, 0x2d);
            g.drawImage(slots, 5, 0x1b, 20);
            g.setClip(0x49, 0x1b, 0x4d, 0x2d);
            g.drawImage(slots, 0x49, -18, 20);
            g.setClip(0x8d, 0x1b, 0x4d, 0x2d);
            g.drawImage(slots, 0x8d, -63, 20);
            g.setClip(0x15, 0x57, 0x4d, 0x2d);
            g.drawImage(slots, 0x15, -48, 20);
            g.setClip(0x59, 0x57, 0x4d, 0x2d);
            g.drawImage(slots, 0x59, -93, 20);
            g.setClip(0x9d, 0x57, 0x4d, 0x2d);
            g.drawImage(slots, 0x9d, -138, 20);
            g.setClip(0, 0, 0xf0, 0x140);
            // Picks the artwork by the general under the cursor. The frame image is a vertical
            // strip of 51-pixel rows, so drawing it at y minus frameIndex*51 inside a 51-pixel
            // clip shows row frameIndex, e.g. row 2 starts 102 pixels up; anchor 0 counts as
            // TOP|LEFT in MIDP.
            switch (BattleScene.slotOrder[this.cursor]) {
                case 0: {
                    final Image portrait = (Image) AssetLoader.getImage(0x8f, true);
                    final Image nameImage = (Image) AssetLoader.getImage(0x87, true);
                    g.drawImage((Image) AssetLoader.getImage(0xbd, true), 100, 150, 20);
                    g.drawImage(portrait, 0, 150, 20);
                    g.drawImage(nameImage, 145, 182, 20);
                    final Image frame = (Image) AssetLoader.getImage(0x8c, true);
                    g.setClip(70, 24, 83, 51);
                    g.drawImage(frame, 70, 24 - this.frameIndex * 51, 0);
                    break;
                }
                case 1: {
                    final Image portrait = (Image) AssetLoader.getImage(0x92, true);
                    final Image nameImage = (Image) AssetLoader.getImage(0x85, true);
                    g.drawImage((Image) AssetLoader.getImage(0xbd, true), 100, 150, 20);
                    g.drawImage(portrait, 0, 150, 20);
                    g.drawImage(nameImage, 145, 182, 20);
                    final Image frame = (Image) AssetLoader.getImage(0x8c, true);
                    g.setClip(86, 84, 83, 51);
                    g.drawImage(frame, 86, 84 - this.frameIndex * 51, 0);
                    break;
                }
                case 2: {
                    final Image portrait = (Image) AssetLoader.getImage(0x91, true);
                    final Image nameImage = (Image) AssetLoader.getImage(0x88, true);
                    g.drawImage((Image) AssetLoader.getImage(0xbd, true), 100, 150, 20);
                    g.drawImage(portrait, 0, 150, 20);
                    g.drawImage(nameImage, 152, 182, 20);
                    final Image frame = (Image) AssetLoader.getImage(0x8c, true);
                    g.setClip(18, 84, 83, 51);
                    g.drawImage(frame, 18, 84 - this.frameIndex * 51, 0);
                    break;
                }
                case 3: {
                    final Image portrait = (Image) AssetLoader.getImage(0x8d, true);
                    final Image nameImage = (Image) AssetLoader.getImage(0x83, true);
                    g.drawImage((Image) AssetLoader.getImage(0xbd, true), 100, 150, 20);
                    g.drawImage(portrait, 0, 150, 20);
                    g.drawImage(nameImage, 145, 182, 20);
                    final Image frame = (Image) AssetLoader.getImage(0x8c, true);
                    g.setClip(2, 24, 83, 51);
                    g.drawImage(frame, 2, 24 - this.frameIndex * 51, 0);
                    break;
                }
                case 4: {
                    final Image portrait = (Image) AssetLoader.getImage(0x8e, true);
                    final Image nameImage = (Image) AssetLoader.getImage(0x84, true);
                    g.drawImage((Image) AssetLoader.getImage(0xbd, true), 100, 150, 20);
                    g.drawImage(portrait, 0, 150, 20);
                    g.drawImage(nameImage, 126, 182, 20);
                    final Image frame = (Image) AssetLoader.getImage(0x8c, true);
                    g.setClip(154, 84, 83, 51);
                    g.drawImage(frame, 154, 84 - this.frameIndex * 51, 0);
                    break;
                }
                case 5: {
                    final Image portrait = (Image) AssetLoader.getImage(0x90, true);
                    final Image nameImage = (Image) AssetLoader.getImage(0x86, true);
                    g.drawImage((Image) AssetLoader.getImage(0xbd, true), 100, 150, 20);
                    g.drawImage(portrait, 0, 150, 20);
                    g.drawImage(nameImage, 145, 182, 20);
                    final Image frame = (Image) AssetLoader.getImage(0x8c, true);
                    g.setClip(138, 24, 83, 51);
                    g.drawImage(frame, 138, 24 - this.frameIndex * 51, 0);
                    break;
                }
            }
        }
        this.advanceIntro();
        // Restores the full-screen clip after the slot and frame clips, so the softkeys draw
        // unclipped.
        g.setClip(0, 0, 0xf0, 0x140);
        GameScreen.drawSoftkey(g, 0, true);
        GameScreen.drawSoftkey(g, 1, false);
    }
    /**
     * One animation step: the left row moves +9 until 220 and the right row -14 until 18, then
     * they rise by 5 and 10 to 27 and 87, then frameIndex cycles 0, 1, 2, 3, 0. The caps hold each
     * position once its slide is done.
     */
    private void advanceIntro() {
        ++this.animTick;
        if (this.animTick < 0x21) {
            this.slideX += 9;
            if (this.slideX >= 220) {
                this.slideX = 220;
            }
            this.slideXRight -= 14;
            if (this.slideXRight <= 18) {
                this.slideXRight = 18;
            }
        }
        else if (this.animTick < 0x42) {
            this.slideY -= 5;
            if (this.slideY <= 27) {
                this.slideY = 27;
            }
            this.slideYRight -= 10;
            if (this.slideYRight <= 87) {
                this.slideYRight = 87;
            }
        }
        else if (this.frameIndex != 3) {
            ++this.frameIndex;
        }
        else {
            this.frameIndex = 0;
        }
    }
    /**
     * Draws the general's name in white at anchor 20 for indices 0 to 5; other indices draw
     * nothing.
     */
    public static void drawGeneralName(final Graphics g, final int x, final int y, final int general) {
        switch (general) {
            case 0: {
                MathUtil.drawText(g, "林冲", x, y, 20, 0, 0xffffff);
                break;
            }
            case 1: {
                MathUtil.drawText(g, "武松", x, y, 20, 0, 0xffffff);
                break;
            }
            case 2: {
                MathUtil.drawText(g, "吴用", x, y, 20, 0, 0xffffff);
                break;
            }
            case 3: {
                MathUtil.drawText(g, "宋江", x, y, 20, 0, 0xffffff);
                break;
            }
            case 4: {
                MathUtil.drawText(g, "孙二娘", x, y, 20, 0, 0xffffff);
                break;
            }
            case 5: {
                MathUtil.drawText(g, "杨志", x, y, 20, 0, 0xffffff);
                break;
            }
        }
    }
    /**
     * One update of selection input. Codes 1 and 3 step the cursor back and 2 and 4 forward, each
     * wrapping across the six slots; 5, 6 and 53 confirm; 7 leaves to the item menu.
     */
    private void handleSelection() {
        this.lastCursor = this.rotationIndex;
        // With cursor -1 the choice auto-rotates: rotationIndex advances each update and wraps to
        // 0 on reaching 5, while lastCursor keeps the index from before this step, which is the
        // one a confirm picks.
        if (this.cursor == -1) {
            ++this.rotationIndex;
            if (this.rotationIndex >= BattleScene.slotOrder.length - 1) {
                this.rotationIndex = 0;
            }
            if (this.rotationIndex == -1) {
                ++this.rotationIndex;
            }
            if (BattleScene.slotOrder[this.rotationIndex] == -1) {
                ++this.rotationIndex;
            }
        }
        switch (GameScreen.pollKey(0)) {
            case 1:
            case 3: {
                if (this.cursor > 0) {
                    --this.cursor;
                }
                else {
                    this.cursor = BattleScene.slotOrder.length - 1;
                }
                break;
            }
            case 2:
            case 4: {
                if (this.cursor < BattleScene.slotOrder.length - 1) {
                    ++this.cursor;
                }
                else {
                    this.cursor = 0;
                }
                break;
            }
            case 5:
            case 6:
            case 53: {
                switch (this.cursor) {
                    case -1: {
                        this.playerGeneral = BattleScene.slotOrder[this.lastCursor];
                        break;
                    }
                    default: {
                        this.playerGeneral = BattleScene.slotOrder[this.cursor];
                        break;
                    }
                }
                // Mode 0 shows an info screen instead of entering the stage; other modes start
                // progress for the chosen general and enter the stage at once.
                if (this.battleType == 0) {
                    GameScreen.getInstance().showInfo(1);
                }
                else {
                    GameScreen.gameState.progress.start(GameScreen.gameState.battleType, this.playerGeneral);
                    this.enterStage();
                }
                break;
            }
            case 7: {
                GameScreen.getInstance().openItemMenu(0, GameScreen.FLAG_CLEAR | GameScreen.FLAG_MENU);
                break;
            }
        }
    }
    /**
     * Actor id of the general's fighter sprite, or -1 for an unknown index; setupBattle uses it
     * for both preload and getActor.
     */
    private static int generalSpriteId(final int general) {
        switch (general) {
            case 0: {
                return 28;
            }
            case 1: {
                return 33;
            }
            case 2: {
                return 31;
            }
            case 3: {
                return 29;
            }
            case 4: {
                return 32;
            }
            case 5: {
                return 30;
            }
            default: {
                return -1;
            }
        }
    }
    public final void enterStage() {
        if (!this.quickMode) {
            this.enterStageNormal();
        }
        else {
            this.enterStageQuick();
        }
    }
    /**
     * In mode 2 with fresh progress the carried stats reset to 1000 health and zero charge and
     * stock; the next enemy is then taken from progress before the scene switch and the move to
     * the fight phase.
     */
    private void enterStageNormal() {
        if (this.battleType == 2 && this.progress.fresh == 0) {
            this.savedHealth = 1000;
            this.savedPower = 0;
            this.savedStock = 0;
        }
        if (this.battleType == 5) {
            BattleScene.startFlag = 1;
        }
        this.enemyGeneral = this.progress.nextEnemy();
        GameScreen.getInstance().switchScene(8, (byte)2, GameScreen.FLAG_CLEAR | GameScreen.FLAG_MENU);
        this.phase = 0;
        GameScreen.getInstance().clearKeys();
    }
    /**
     * Same as enterStageNormal except that the mode 2 reset uses 100 health and the current
     * enemyGeneral is kept instead of drawing the next one.
     */
    public final void enterStageQuick() {
        if (this.battleType == 2 && this.progress.fresh == 0) {
            this.savedHealth = 100;
            this.savedPower = 0;
            this.savedStock = 0;
        }
        if (this.battleType == 5) {
            BattleScene.startFlag = 1;
        }
        GameScreen.getInstance().switchScene(8, (byte)2, GameScreen.FLAG_CLEAR | GameScreen.FLAG_MENU);
        this.phase = 0;
        GameScreen.getInstance().clearKeys();
    }
    /**
     * Builds a fight: picks an arena, opens the camera on its files, preloads sprites for both
     * generals and shared effects, places scenery, binds actors to the fighters, loads HUD images,
     * then places the fighters for the approach and starts the snapshot reveal in phase 10. Any
     * exception is printed and the rest of the setup is skipped.
     */
    public final void setupBattle() {
        try {
            this.backgroundIndex = MathUtil.randomInt(0, 3);
            this.currentPaths = BattleScene.backgroundPaths[this.backgroundIndex];
            AssetLoader.loadImage(0x13);
            AssetLoader.loadImage(0x37);
            GameScreen.getInstance().loadProgress = 4;
            // Copies path elements 1 to 4 into sub, i.e. the four image paths that follow the .bin
            // path.
            final String[] sub = new String[currentPaths.length - 1];
            for (int i = 0; i < sub.length; i++) {
                sub[i] = currentPaths[i + 1];
            }
            GameScreen.getInstance().loadProgress = 9;
            Camera.resetMotion();
            GameScreen.getInstance().camera.open(currentPaths[0], sub);
            GameScreen.getInstance().camera.show();
            Camera.clear();
            this.reversed = false;
            AssetLoader.preload(generalSpriteId(this.playerGeneral), 2);
            // The same general on both sides sets reversed, and the check further down loads that
            // general's unit assets only once.
            if (this.playerGeneral == this.enemyGeneral) {
                this.reversed = true;
            }
            else if (MathUtil.randomInt(0, 100) > 50) {
                this.reversed = true;
            }
            AssetLoader.preload(generalSpriteId(this.enemyGeneral), 2);
            GameScreen.getInstance().loadProgress = 31;
            GameScreen.getInstance().loadProgress = 46;
            AssetLoader.preload(10, 10);
            AssetLoader.preload(11, 10);
            AssetLoader.preload(12, 10);
            AssetLoader.preload(35, 10);
            AssetLoader.preload(34, 2);
            AssetLoader.preload(26, 2);
            AssetLoader.preload(27, 1);
            AssetLoader.preload(51, 2);
            AssetLoader.preload(52, 2);
            switch (this.backgroundIndex) {
                case 0: {
                    AssetLoader.preload(36, 2);
                    break;
                }
                case 1: {
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    AssetLoader.preload(45, 2);
                    AssetLoader.preload(46, 3);
                    break;
                }
            }
            AssetLoader.preload(38, 10);
            AssetLoader.preload(39, 10);
            AssetLoader.preload(40, 20);
            if (this.playerGeneral == this.enemyGeneral) {
                loadUnitAssets(this.playerGeneral);
            }
            else {
                loadUnitAssets(this.playerGeneral);
                loadUnitAssets(this.enemyGeneral);
            }
            // scenery props for the chosen background
            switch (this.backgroundIndex) {
                case 0: {
                    final Actor left = AssetLoader.getActor(36);
                    // Positions are in 1/1024-pixel units: 97280 is 95 pixels, 288768 is 282 and
                    // 353280 is 345.
                    left.posX = 97280;
                    left.posY = 353280;
                    final Actor right = AssetLoader.getActor(36);
                    right.posX = 288768;
                    right.posY = 353280;
                    break;
                }
                // In arena 3 the two outer props face inward from x -2 and 658 pixels at y 430,
                // and three more stand 100 pixels apart at 108, 208 and 308.
                case 3: {
                    Actor actor = AssetLoader.getActor(45);
                    actor.setFacing(1);
                    actor.posX = -2048;
                    actor.posY = 440320;
                    actor = AssetLoader.getActor(45);
                    actor.setFacing(-1);
                    actor.posX = 673792;
                    actor.posY = 440320;
                    actor = AssetLoader.getActor(46);
                    actor.setFacing(1);
                    actor.posX = 110592;
                    actor.posY = 266240;
                    actor = AssetLoader.getActor(46);
                    actor.setFacing(1);
                    actor.posX = 212992;
                    actor.posY = 266240;
                    actor = AssetLoader.getActor(46);
                    actor.setFacing(1);
                    actor.posX = 315392;
                    actor.posY = 266240;
                    break;
                }
            }
            GameScreen.getInstance().loadProgress = 108;
            // Both fighters come from their general's sprite id cast to Fighter; fighter 0 is
            // marked human-controlled, each gets an id 26 actor as companion, and only fighter 0
            // gets an id 27 shadow.
            final Actor player1 = AssetLoader.getActor(generalSpriteId(this.playerGeneral));
            final Actor player2 = AssetLoader.getActor(generalSpriteId(this.enemyGeneral));
            final Actor effect1 = AssetLoader.getActor(26);
            final Actor effect2 = AssetLoader.getActor(26);
            ((Fighter)player1).humanControlled = true;
            this.fighters[0] = (Fighter)player1;
            this.fighters[1] = (Fighter)player2;
            this.fighters[0].companion = (Enemy)effect1;
            this.fighters[1].companion = (Enemy)effect2;
            this.fighters[0].shadow = (Enemy)AssetLoader.getActor(27);
            AssetLoader.loadImage(0x35);
            AssetLoader.loadImage(33);
            AssetLoader.loadImage(34);
            AssetLoader.loadImage(37);
            AssetLoader.loadImage(38);
            AssetLoader.loadImage(0xb5);
            AssetLoader.loadImage(0xb4);
            AssetLoader.loadImage(54);
            AssetLoader.loadImage(66);
            AssetLoader.loadImage(25);
            AssetLoader.loadImage(41);
            AssetLoader.loadImage(108);
            AssetLoader.loadImage(109);
            AssetLoader.loadImage(110);
            AssetLoader.loadImage(111);
            AssetLoader.loadImage(112);
            AssetLoader.loadImage(0x71);
            AssetLoader.loadImage(0x72);
            AssetLoader.loadImage(115);
            AssetLoader.loadImage(116);
            AssetLoader.loadImage(117);
            AssetLoader.loadImage(119);
            AssetLoader.loadImage(120);
            AssetLoader.loadImage(0x79);
            AssetLoader.loadImage(124);
            AssetLoader.loadImage(0xa4);
            AssetLoader.loadImage(0xa5);
            loadGeneralImage(this.playerGeneral, false);
            loadGeneralImage(this.enemyGeneral, false);
            AssetLoader.loadImage(110);
            AssetLoader.loadImage(0x98);
            AssetLoader.loadImage(0x9d);
            // Bar actors cycle the three listed frames over the charge bars while a fighter's
            // cooldown runs.
            this.leftBarActor = new Actor();
            this.leftBarActor.setFrames(new int[] { 0x79, 0xb7, 0xb8 });
            this.rightBarActor = new Actor();
            this.rightBarActor.setFrames(new int[] { 0x79, 0xb7, 0xb8 });
            // placeFighters(0) starts the approach, but beginSnapshot then zeroes both velocities,
            // so the fighters stand still until the reveal ends and beginApproach runs again.
            this.placeFighters(0);
            this.beginSnapshot();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Preloads the extra actor sets for a general, one or two ids each; unknown indices load
     * nothing.
     */
    private static void loadUnitAssets(final int general) {
        switch (general) {
            case 0: {
                AssetLoader.preload(37, 10);
                break;
            }
            case 1: {
                AssetLoader.preload(50, 10);
                break;
            }
            case 2: {
                AssetLoader.preload(47, 20);
                AssetLoader.preload(48, 10);
                break;
            }
            case 3: {
                AssetLoader.preload(42, 20);
                break;
            }
            case 4: {
                AssetLoader.preload(49, 10);
                break;
            }
            case 5: {
                AssetLoader.preload(44, 20);
                break;
            }
        }
    }
    /**
     * Maps the general to a face image id and fetches it, passing load straight to
     * AssetLoader.getImage; an unknown general asks for id -1.
     */
    private static Image loadGeneralImage(final int general, final boolean load) {
        int imageId;
        switch (general) {
            default: {
                imageId = -1;
                break;
            }
            case 0: {
                imageId = 0x7f;
                break;
            }
            case 1: {
                imageId = 0x80;
                break;
            }
            case 2: {
                imageId = 0x82;
                break;
            }
            case 3: {
                imageId = 0x7e;
                break;
            }
            case 4: {
                imageId = 0x7d;
                break;
            }
            case 5: {
                imageId = 0x81;
                break;
            }
        }
        return (Image) AssetLoader.getImage(imageId, load);
    }
    /**
     * Frame of the general in the six-frame name strip, e.g. general 2 gives frame 5 and general 5
     * gives frame 2; -1 otherwise.
     */
    public static int mapGeneralIndex(final int general) {
        switch (general) {
            default: {
                return -1;
            }
            case 0: {
                return 0;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 5;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 3;
            }
            case 5: {
                return 2;
            }
        }
    }
    /**
     * Clears banners, flashes, locks and the ending flag and places both fighters for a round.
     * Mode 0 starts the run-in from swapped sides; any other mode puts them facing each other and
     * starts the dialog, the purchase request or the intro banner. Both paths restart the round
     * clock at 99.
     */
    private void placeFighters(final int mode) {
        this.sceneTimer = 0;
        this.subPhase = 0;
        this.resultShowing = false;
        this.effectActive = false;
        this.redFlashActive = false;
        this.whiteFlashActive = false;
        this.blinkActive = false;
        this.introShowing = false;
        this.approaching = false;
        GameScreen.getInstance().dialogActive = false;
        this.lockCount = 0;
        this.solidFlashActive = false;
        this.endingTriggered = false;
        Actor.inputLock = 0;
        int offset;
        // Positions are screen x shifted into 1/1024-pixel units, and the shift binds after the
        // subtraction. With a screenWidth of 240, mode 0 puts fighter 0 at 270 and fighter 1 at
        // -30 pixels; mode 1 puts them at 70 and 170.
        if (mode == 0) {
            offset = -150;
        }
        else {
            offset = 50;
        }
        this.fighters[0].posX = Camera.screenWidth / 2 - offset << 10;
        this.fighters[0].posY = Camera.groundY << 10;
        this.fighters[1].posX = Camera.screenWidth / 2 + offset << 10;
        this.fighters[1].posY = Camera.groundY << 10;
        this.fighters[0].index = 0;
        this.fighters[1].index = 1;
        this.fighters[0].companion.attachTo(this.fighters[0]);
        this.fighters[0].companion.playAction(0, true, false);
        this.fighters[1].companion.attachTo(this.fighters[1]);
        this.fighters[1].companion.playAction(0, true, false);
        // Mode 2 carries health across stages: savedHealth 990 becomes 1010 and is capped to 1000,
        // while the opponent starts fresh.
        if (this.battleType == 2) {
            this.fighters[0].health = this.savedHealth + 20;
            this.fighters[0].chargeMeter = this.savedPower;
            this.fighters[0].chargeStock = this.savedStock;
            if (this.fighters[0].health > 1000) {
                this.fighters[0].health = 1000;
            }
            this.fighters[1].startMatch(0);
        }
        else if (this.progress.round == 0) {
            this.fighters[0].startMatch(0);
            this.fighters[1].startMatch(0);
        }
        else {
            this.fighters[0].startMatch(1);
            this.fighters[1].startMatch(1);
        }
        this.fighters[0].reset();
        this.fighters[1].reset();
        // Mode 0 facings suit running past each other; updateApproach turns them toward each other
        // when the run ends.
        if (mode == 0) {
            this.fighters[0].setFacing(-1);
            this.fighters[1].setFacing(1);
        }
        else {
            this.fighters[0].setFacing(1);
            this.fighters[1].setFacing(-1);
        }
        // Round 0 uses action 0x16 for both fighters; updateIntroBanner later puts them back to
        // action 0.
        if (this.progress.round == 0) {
            this.fighters[0].setAction(0x16);
            this.fighters[1].setAction(0x16);
        }
        else {
            this.fighters[0].setAction(0);
            this.fighters[1].setAction(0);
        }
        // Camera focus is the fighters' midpoint, taken as the smaller coordinate plus half the
        // distance, e.g. x 70 and 170 pixels give 120.
        Camera.focus[0] = (Math.abs(this.fighters[0].posX - this.fighters[1].posX) >> 1) + ((this.fighters[0].posX < this.fighters[1].posX) ? this.fighters[0].posX : this.fighters[1].posX);
        Camera.focus[1] = (Math.abs(this.fighters[0].posY - this.fighters[1].posY) >> 1) + ((this.fighters[0].posY < this.fighters[1].posY) ? this.fighters[0].posY : this.fighters[1].posY);
        Camera.cameraMotion.setTargetX(Camera.focus[0] >> 10, 5, 10, true);
        Camera.cameraMotion.setTargetY(Camera.focus[1] >> 10, 5, 10, true);
        Camera.cameraMotion.step();
        // Only mode 0 runs the approach; the dialog, purchase and intro branches serve later
        // rounds.
        if (mode == 0) {
            this.beginApproach();
        }
        else if (this.progress.round == 0) {
            GameScreen.getInstance().startDialog(this.playerGeneral, this.enemyGeneral);
        }
        else if (this.battleType == 6 && GameScreen.purchaseFlags[1] == 0) {
            // 试玩到此结束：购买后继续
            GameScreen.getInstance().requestPurchase(1);
        }
        else {
            GameScreen.getInstance().freeze(1);
            this.beginIntroPanel();
        }
        // The clock restarts at 99 on every placement, including replays after a drawn round.
        MathUtil.setTimer(99);
        MathUtil.startTimer();
    }
    /**
     * Stores fighter 0's stats before releasing assets and actors, so a following stage in mode 2
     * can restore them; an error is printed and the final message still prints.
     */
    public final void leaveScene() {
        try {
            this.savedHealth = this.fighters[0].health;
            this.savedPower = this.fighters[0].chargeMeter;
            this.savedStock = this.fighters[0].chargeStock;
            this.leftBarActor = null;
            this.rightBarActor = null;
            AssetLoader.releaseAll();
            AssetLoader.clearActors();
            GameScreen.getInstance().camera.hide();
        }
        catch (Exception e) {
            System.out.println((new StringBuffer()).append("delete scene err: ").append(e).toString());
        }
        System.out.println("delete scene!!");
    }
    private void drawTopBar(final Sprite painter, final Graphics graphics) {
        this.drawHud(painter, graphics);
    }
    private void drawBottomBar(final Sprite painter, final Graphics graphics) {
        this.drawFighterBars(painter, graphics);
    }
    /**
     * Bottom bars: the frame for both sides, then each side's charge fill. While cooldown runs,
     * the fill shows cooldown out of 1000 and blinks on even frameCounter values; otherwise it
     * shows chargeMeter out of 100. Full width is 67 pixels, e.g. chargeMeter 50 gives 33.
     */
    private void drawFighterBars(final Sprite painter, final Graphics graphics) {
        final Image frame = (Image) AssetLoader.getImage(0x73, true);
        final Image chargeBar = (Image) AssetLoader.getImage(0x74, true);
        final Image flashBar = (Image) AssetLoader.getImage(0x75, true);
        final Image digits = (Image) AssetLoader.getImage(0x77, true);
        drawSprite(painter, graphics, frame, 0x90, 0x122, 0, 0, true);
        drawSprite(painter, graphics, frame, 0x90, 0x122, 0, 0, false);
        if (this.fighters[0].cooldown > 0) {
            final int width = this.fighters[0].cooldown * 0x43 / 0x3e8;
            if (GameScreen.frameCounter % 2 == 0) {
                drawClippedSprite(painter, graphics, flashBar, 0x90, 0x122, 2, 0xb, true, 0, 0, width, chargeBar.getHeight());
            }
        }
        else {
            drawClippedSprite(painter, graphics, chargeBar, 0x90, 0x122, 2, 0xb, true, 0, 0, this.fighters[0].chargeMeter * 0x43 / 0x64, chargeBar.getHeight());
        }
        if (this.fighters[1].cooldown > 0) {
            final int width = this.fighters[1].cooldown * 0x43 / 0x3e8;
            if (GameScreen.frameCounter % 2 == 0) {
                // The right fill is clipped from 67 minus width into the image, so it stays
                // against the right end and shrinks from its left.
                drawClippedSprite(painter, graphics, flashBar, 0x90, 0x122, 2, 0xb, false, 0x43 - width, 0, width, chargeBar.getHeight());
            }
        }
        else {
            final int width = this.fighters[1].chargeMeter * 0x43 / 0x64;
            drawClippedSprite(painter, graphics, chargeBar, 0x90, 0x122, 2, 0xb, false, 0x43 - width, 0, width, chargeBar.getHeight());
        }
        if (this.cachedLeftValue != this.fighters[0].chargeStock) {
            this.cachedLeftValue = this.fighters[0].chargeStock;
            this.cachedLeftText = (new StringBuffer()).append("").append(this.fighters[0].chargeStock).toString();
        }
        if (this.cachedRightValue != this.fighters[1].chargeStock) {
            this.cachedRightValue = this.fighters[1].chargeStock;
            this.cachedRightText = (new StringBuffer()).append("").append(this.fighters[1].chargeStock).toString();
        }
        // Stock counts drawn with the digit image at x 5 and 217.
        MathUtil.drawTextImage(graphics, 5, 0x126, 20, digits, this.cachedLeftText);
        MathUtil.drawTextImage(graphics, 0xd9, 0x126, 20, digits, this.cachedRightText);
        // Bar overlays sit at 20 and 222 pixels across and y 319, in 1/1024-pixel units, and
        // animate only while cooldown runs.
        if (this.fighters[0].cooldown > 0) {
            this.leftBarActor.posX = 20480;
            this.leftBarActor.posY = 0x13f << 10;
            this.leftBarActor.draw(painter);
            this.leftBarActor.updateAnimation();
        }
        if (this.fighters[1].cooldown > 0) {
            this.rightBarActor.posX = 227328;
            this.rightBarActor.posY = 0x13f << 10;
            this.rightBarActor.draw(painter);
            this.rightBarActor.updateAnimation();
        }
    }
    /**
     * Top HUD: clock, frame, win markers, faces, name frames, then per side the displayedHealth
     * bar under the health bar, and the stamina bar. Health widths scale 1000 to 84 pixels and
     * stamina 10000 to 28 pixels, e.g. health 500 gives 42 and stamina 5000 gives 14.
     */
    private void drawHud(final Sprite painter, final Graphics graphics) {
        final Image hudFrame = (Image) AssetLoader.getImage(108, true);
        final Image nameStrip = (Image) AssetLoader.getImage(110, true);
        final Image timerBack = (Image) AssetLoader.getImage(109, true);
        final Image healthBar = (Image) AssetLoader.getImage(0x6f, true);
        final Image damageBar = (Image) AssetLoader.getImage(112, true);
        final Image staminaBar = (Image) AssetLoader.getImage(114, true);
        final Image timerDigits = (Image) AssetLoader.getImage(120, true);
        final Image winMarker = (Image) AssetLoader.getImage(0x71, true);
        final Image playerFace = loadGeneralImage(this.playerGeneral, true);
        final Image enemyFace = loadGeneralImage(this.enemyGeneral, true);
        graphics.drawImage(timerBack, 120, 3, 17);
        // Times below 10 get a leading zero, e.g. 7 shows as 07.
        MathUtil.drawTextImage(graphics, 100, 8, 20, timerDigits, (MathUtil.getTimeLeft() < 10) ? (new StringBuffer()).append("0").append(MathUtil.getTimeLeft()).toString() : (new StringBuffer()).append("").append(MathUtil.getTimeLeft()).toString());
        graphics.drawImage(hudFrame, 121, 0, 20);
        painter.paint(hudFrame, 0, 0, hudFrame.getWidth(), hudFrame.getHeight(), 2, 0x77, 0, 24);
        // A marker is drawn for each win not yet taken: with 0 wins both show, with 1 only the
        // outer one at x 4, with 2 none.
        if (this.progress.playerWins < 2) {
            drawClippedSprite(painter, graphics, winMarker, 0, 0, 4, 0x2c, false, 0, 0, winMarker.getWidth(), winMarker.getHeight());
        }
        if (this.progress.playerWins < 1) {
            drawClippedSprite(painter, graphics, winMarker, 0, 0, 0x11, 0x30, false, 0, 0, winMarker.getWidth(), winMarker.getHeight());
        }
        if (this.progress.enemyWins < 2) {
            drawClippedSprite(painter, graphics, winMarker, 0, 0, 4, 0x2c, true, 0, 0, winMarker.getWidth(), winMarker.getHeight());
        }
        if (this.progress.enemyWins < 1) {
            drawClippedSprite(painter, graphics, winMarker, 0, 0, 0x11, 0x30, true, 0, 0, winMarker.getWidth(), winMarker.getHeight());
        }
        graphics.drawImage(playerFace, 0x1f, 0x1f, 3);
        painter.paint(enemyFace, 0, 0, enemyFace.getWidth(), enemyFace.getHeight(), 2, 0xd1, 0x1f, 3);
        MathUtil.drawFrameNumber(painter, graphics, 0x38, 0x15, 20, nameStrip, mapGeneralIndex(this.playerGeneral), 6, 1);
        MathUtil.drawFrameNumber(painter, graphics, 0xb8, 0x15, 24, nameStrip, mapGeneralIndex(this.enemyGeneral), 6, 1);
        final int leftDamage = this.fighters[0].displayedHealth * 0x54 / 1000;
        final int rightDamage = this.fighters[1].displayedHealth * 0x54 / 1000;
        // Left bars are the mirrored copies and right bars are clipped from 84 minus width; with
        // health 500 the right health bar covers x 165 to 207.
        drawClippedSprite(painter, graphics, damageBar, 0x79, 0, 2, 0x2c, true, 0, 0, leftDamage, damageBar.getHeight());
        drawClippedSprite(painter, graphics, damageBar, 0x79, 0, 2, 0x2c, false, 0x54 - rightDamage, 0, rightDamage, damageBar.getHeight());
        final int leftHealth = this.fighters[0].health * 0x54 / 1000;
        final int rightHealth = this.fighters[1].health * 0x54 / 1000;
        drawClippedSprite(painter, graphics, healthBar, 0x79, 0, 2, 0x2c, true, 0, 0, leftHealth, healthBar.getHeight());
        drawClippedSprite(painter, graphics, healthBar, 0x79, 0, 2, 0x2c, false, 0x54 - rightHealth, 0, rightHealth, healthBar.getHeight());
        final int leftStamina = this.fighters[0].stamina * 0x1c / 10000;
        final int rightStamina = this.fighters[1].stamina * 0x1c / 10000;
        drawClippedSprite(painter, graphics, staminaBar, 0x79, 0, 0x2a, 0x2c, true, 0, 0, leftStamina, staminaBar.getHeight());
        drawClippedSprite(painter, graphics, staminaBar, 0x79, 0, 0x2a, 0x2c, false, 0x1c - rightStamina, 0, rightStamina, staminaBar.getHeight());
    }
    /**
     * Draws src at (x+dx, y+dy), or its mirror copy right-anchored at 240 - (x+dx), which reflects
     * the position across a 240-pixel screen.
     */
    private static void drawSprite(final Sprite painter, final Graphics g, final Image src, final int x, final int y, final int dx, final int dy, final boolean mirrored) {
        if (!mirrored) {
            g.drawImage(src, x + dx, y + dy, 20);
        }
        else {
            painter.paint(src, 0, 0, src.getWidth(), src.getHeight(), 2, 240 - (x + dx), y + dy, 24);
        }
    }
    /**
     * Draws part of a bar. Unmirrored, it clips to clipWidth starting clipX into the image;
     * mirrored, it paints the rightmost clipWidth columns reflected and right-anchored, using
     * neither clipX nor clipY. The clip is reset to the full screen afterwards.
     */
    private static void drawClippedSprite(final Sprite painter, final Graphics graphics, final Image image, final int x, final int y, final int dx, final int dy, final boolean mirrored, final int clipX, final int clipY, final int clipWidth, final int clipHeight) {
        if (!mirrored) {
            graphics.setClip(x + dx + clipX, y + dy + clipY, clipWidth, clipHeight);
            graphics.drawImage(image, x + dx, y + dy, 20);
        }
        else {
            painter.paint(image, image.getWidth() - clipWidth, 0, clipWidth, image.getHeight(), 2, 240 - (x + dx) - (image.getWidth() - clipWidth), y + dy, 24);
        }
        graphics.setClip(0, 0, 0xf0, 0x140);
    }
    /**
     * Starts phase 10: an offscreen 240x320 image with its own painter is drawn into every frame,
     * two effect actors are centred at 120,160 pixels, names are loaded, split offsets are zeroed
     * and both fighters stop.
     */
    private void beginSnapshot() {
        this.phase = 10;
        this.fxFrame = 0;
        this.snapshot = Image.createImage(240, 320);
        this.snapshotGraphics = this.snapshot.getGraphics();
        this.snapshotPainter = GameScreen.getInstance().createFrame(this.snapshotGraphics);
        (this.sceneActorA = new Actor()).layer = 0;
        this.sceneActorA.posX = 0x1e000;
        this.sceneActorA.posY = 0x28000;
        this.sceneActorA.setFrames(new int[] { 0xaf, 0xb0, 0xb1 });
        (this.sceneActorB = new Actor()).posX = 0x1e000;
        this.sceneActorB.posY = 0x28000;
        this.sceneActorB.layer = 0;
        this.sceneActorB.setFrames(new int[] { 0xb2, 0xb3 });
        loadSnapshotImage(this.playerGeneral);
        loadSnapshotImage(this.enemyGeneral);
        this.splitAX = 0;
        this.splitVelAX = 0;
        this.splitAY = 0;
        this.splitVelAY = 0;
        this.splitBX = 0;
        this.splitVelBX = 0;
        this.splitBY = 0;
        this.splitVelBY = 0;
        this.fighters[0].velX = 0;
        this.fighters[1].velX = 0;
    }
    /**
     * Loads and returns the general's name image, or null for an unknown index.
     */
    private static Image loadSnapshotImage(final int general) {
        Image image = null;
        switch (general) {
            case 0: {
                image = (Image) AssetLoader.loadImage(0x87);
                break;
            }
            case 1: {
                image = (Image) AssetLoader.loadImage(0x85);
                break;
            }
            case 2: {
                image = (Image) AssetLoader.loadImage(0x88);
                break;
            }
            case 3: {
                image = (Image) AssetLoader.loadImage(0x83);
                break;
            }
            case 4: {
                image = (Image) AssetLoader.loadImage(0x84);
                break;
            }
            case 5: {
                image = (Image) AssetLoader.loadImage(0x86);
                break;
            }
        }
        return image;
    }
    /**
     * Redraws background, effect actor and both names into the offscreen image, the player name
     * right-anchored at x 102 and the enemy left-anchored at x 138 on y 160. Until the split
     * exists the image is copied whole; afterwards the two pixel halves are drawn at their
     * offsets. Actor B is drawn on screen from fxFrame 6 until its animation ends.
     */
    private void drawSnapshot(final Sprite painter, final Graphics g) {
        GameScreen.getInstance().drawBackground(this.snapshotPainter, this.snapshotGraphics);
        this.sceneActorA.draw(this.snapshotPainter);
        final Image playerImage = loadSnapshotImage(this.playerGeneral);
        final Image enemyImage = loadSnapshotImage(this.enemyGeneral);
        this.snapshotGraphics.drawImage(playerImage, 0x66, 160, 10);
        this.snapshotGraphics.drawImage(enemyImage, 0x8a, 160, 6);
        loadSnapshotImage(this.enemyGeneral);
        loadSnapshotImage(this.enemyGeneral);
        if (this.snapshotRgbA == null) {
            g.drawImage(this.snapshot, 0, 0, 20);
        }
        else {
            MathUtil.drawRGB(g, this.snapshotRgbA, 0, this.snapshot.getWidth(), this.splitAX, this.splitAY, this.snapshot.getWidth(), this.snapshot.getHeight(), true);
            MathUtil.drawRGB(g, this.snapshotRgbB, 0, this.snapshot.getWidth(), this.splitBX, this.splitBY, this.snapshot.getWidth(), this.snapshot.getHeight(), true);
        }
        if (this.fxFrame > 5 && !this.sceneActorB.animationDone) {
            this.sceneActorB.draw(painter);
        }
    }
    /**
     * fxFrame counts updates: at 7 the snapshot is split, from 8 the halves move 20 pixels per
     * update, and once half A is fully off the left edge everything is released and the approach
     * starts. With a 240-wide image that happens at fxFrame 20, when splitAX reaches -260.
     */
    private void updateSnapshot() {
        this.sceneActorA.updateAnimation();
        ++this.fxFrame;
        if (this.fxFrame > 5 && !this.sceneActorB.animationDone) {
            this.sceneActorB.updateAnimation();
        }
        if (this.fxFrame == 7) {
            // split the snapshot into two complementary halves that slide apart
            this.snapshotRgbA = new int[this.snapshot.getWidth() * this.snapshot.getHeight()];
            this.snapshotRgbB = new int[this.snapshot.getWidth() * this.snapshot.getHeight()];
            this.snapshot.getRGB(this.snapshotRgbA, 0, this.snapshot.getWidth(), 0, 0, this.snapshot.getWidth(), this.snapshot.getHeight());
            this.snapshot.getRGB(this.snapshotRgbB, 0, this.snapshot.getWidth(), 0, 0, this.snapshot.getWidth(), this.snapshot.getHeight());
            // Each pixel is kept in exactly one half: isLowerRight pixels are blanked in A and all
            // others in B. The fill 0xffffff has a zero alpha byte in ARGB.
            for (int i = 0; i < this.snapshotRgbA.length; ++i) {
                if (MathUtil.isLowerRight(i % this.snapshot.getWidth(), i / this.snapshot.getWidth())) {
                    this.snapshotRgbA[i] = 0xffffff;
                }
                else {
                    this.snapshotRgbB[i] = 0xffffff;
                }
            }
            this.splitVelAX = -20;
            this.splitVelAY = 20;
            this.splitVelBX = 20;
            this.splitVelBY = -20;
        }
        // Halves move only after the split exists at fxFrame 7.
        if (this.fxFrame > 7) {
            this.splitAX += this.splitVelAX;
            this.splitAY += this.splitVelAY;
            this.splitBX += this.splitVelBX;
            this.splitBY += this.splitVelBY;
        }
        if (this.splitAX + this.snapshot.getWidth() < 0) {
            this.snapshot = null;
            this.snapshotPainter = null;
            this.snapshotGraphics = null;
            this.sceneActorA.dispose();
            this.sceneActorA = null;
            this.snapshotRgbA = null;
            this.snapshotRgbB = null;
            this.sceneActorB.dispose();
            this.sceneActorB = null;
            this.phase = 0;
            this.beginApproach();
        }
    }
    /**
     * Starts the run-in: fighters get 15 pixels of velocity (15360 in 1/1024 units) toward each
     * other with action 5, control flags go off, and sceneTimer 0 marks that the clash spark has
     * not fired.
     */
    private void beginApproach() {
        this.approaching = true;
        Fighter.controlsOff = true;
        this.fighters[0].velX = -15360;
        this.fighters[1].velX = 15360;
        this.fighters[0].playAction(5, true, true);
        this.fighters[1].playAction(5, true, true);
        Actor.playerControl = false;
        Actor.aiControl = false;
        this.sceneTimer = 0;
    }
    /**
     * Fighter 0 starts on the right, so once the gap drops under 10 pixels one spark, a white
     * flash of duration 1 and music fire, and sceneTimer marks it done. When fighter 0 reaches 50
     * pixels left of centre both snap to ±50, turn to face each other and stop.
     */
    private void updateApproach() {
        if (this.sceneTimer == 0 && this.fighters[0].posX - this.fighters[1].posX < 10240) {
            final Actor spark = AssetLoader.getActor(10);
            spark.posX = Camera.screenWidth / 2 << 10;
            spark.posY = Camera.groundY - 30 << 10;
            ++this.sceneTimer;
            this.startColorFlash(1, 0xffffff);
            GameScreen.playMusic(0);
        }
        if (this.fighters[0].posX <= Camera.screenWidth / 2 - 50 << 10) {
            this.approaching = false;
            this.fighters[0].posX = Camera.screenWidth / 2 - 50 << 10;
            this.fighters[1].posX = Camera.screenWidth / 2 + 50 << 10;
            // The dialog plays on round 0 of mode 0 or on any round of mode 5; otherwise the intro
            // banner starts.
            if ((this.progress.round == 0 && this.battleType == 0) || this.battleType == 5) {
                GameScreen.getInstance().startDialog(this.playerGeneral, this.enemyGeneral);
            }
            else {
                this.beginIntroPanel();
            }
            this.fighters[0].setFacing(1);
            this.fighters[1].setFacing(-1);
            this.fighters[0].velX = 0;
            this.fighters[1].velX = 0;
            if (this.progress.round == 0) {
                this.fighters[0].setAction(0x16);
                this.fighters[1].setAction(0x16);
            }
            else {
                this.fighters[0].playAction(0, true, true);
                this.fighters[1].playAction(0, true, true);
            }
        }
    }
    /**
     * Modes 2 and 5 start sceneTimer at 25, which skips the round banner (shown from 6 to 30) and
     * reaches the release at 51 sooner.
     */
    public final void beginIntroPanel() {
        if (this.battleType == 2 || this.battleType == 5) {
            this.sceneTimer = 25;
        }
        else {
            this.sceneTimer = 0;
        }
        this.subPhase = 0;
        this.introShowing = true;
        Fighter.controlsOff = true;
        Actor.playerControl = true;
        Actor.aiControl = true;
    }
    /**
     * Once sceneTimer passes 30 the fight-start image is drawn; before that, from 6 on, the round
     * image shows the frame for the current round, except in modes 2 and 5.
     */
    private void drawIntroBanner(final Sprite painter, final Graphics graphics) {
        if (this.sceneTimer > 30) {
            final Image image;
            if ((image = (Image) AssetLoader.getImage(124, true)) != null) {
                MathUtil.drawFrameNumber(painter, graphics, 240 - image.getWidth() >> 1, 160, 36, image, 0, 2, 1);
            }
        }
        else if (this.sceneTimer > 5 && this.battleType != 2 && this.battleType != 5) {
            final int round = this.progress.round;
            final Image roundImage;
            if ((roundImage = (Image) AssetLoader.getImage(0x21, true)) == null) {
                return;
            }
            MathUtil.drawFrameNumber(painter, graphics, 240 - roundImage.getWidth() / 3 >> 1, 160, 36, roundImage, round, 3, 0);
        }
    }
    /**
     * Controls are released once sceneTimer passes 50; in round 0 fighters go back to action 0 at
     * 20 and 40. MathUtil.clearTimer runs at release except in mode 5.
     */
    private void updateIntroBanner() {
        if (this.sceneTimer > 50) {
            Fighter.controlsOff = false;
            this.introShowing = false;
            GameScreen.getInstance().clearKeys();
            if (GameScreen.gameState.battleType != 5) {
                MathUtil.clearTimer();
            }
        }
        if ((this.sceneTimer == 20 || this.sceneTimer == 40) && this.progress.round == 0) {
            this.fighters[0].setAction(0);
            this.fighters[1].setAction(0);
        }
        ++this.sceneTimer;
    }
    /**
     * Starts the result sequence, which updateResult and drawResultBanner drive from here.
     */
    public final void beginResult() {
        this.sceneTimer = 0;
        this.subPhase = 0;
        this.resultShowing = true;
        Fighter.controlsOff = true;
    }
    /**
     * Step 0 waits until sceneTimer passes 30, then picks resultType from the health comparison,
     * draws it, and moves to step 1 with the timer reset; updateResult cannot proceed until this
     * paint-side step has run. Step 1 keeps drawing the chosen frame.
     */
    private void drawResultBanner(final Sprite painter, final Graphics graphics) {
        if (this.subPhase == 0) {
            if (this.sceneTimer > 30) {
                if (this.fighters[0].health > this.fighters[1].health) {
                    this.resultType = 0;
                }
                else if (this.fighters[0].health < this.fighters[1].health) {
                    this.resultType = 1;
                }
                else if (this.fighters[0].health == this.fighters[1].health) {
                    this.resultType = 2;
                }
                final Image image;
                if ((image = (Image) AssetLoader.getImage(0x19, true)) != null) {
                    MathUtil.drawFrameNumber(painter, graphics, 240 - image.getWidth() / 3 >> 1, 160, 36, image, this.resultType, 3, 0);
                }
                this.subPhase = 1;
                this.sceneTimer = 0;
                return;
            }
        }
        else if (this.subPhase == 1) {
            final Image image;
            if ((image = (Image) AssetLoader.getImage(0x19, true)) == null) {
                return;
            }
            MathUtil.drawFrameNumber(painter, graphics, 240 - image.getWidth() / 3 >> 1, 160, 36, image, this.resultType, 3, 0);
        }
    }
    /**
     * Nothing happens until assets are loaded. In step 1, at sceneTimer 10 resultType is
     * recomputed, the win is credited and the winner plays action 0xd; after 40 resultAction is
     * chosen by mode and progress.outcome(), the wipe starts, and the step moves to 2 so this runs
     * once.
     */
    private void updateResult() {
        if (!AssetLoader.isLoaded()) {
            return;
        }
        if (this.subPhase == 1) {
            if (this.sceneTimer > 40) {
                // Mode 1: outcomes 0 and 1 add 100 per second left on rounds 1 and 2 (37 seconds
                // gives 3700), count a win and return to selection; other outcomes play another
                // round, advancing round unless drawn. The score table is loaded, given the new
                // row and saved each time.
                if (this.battleType == 1) {
                    switch (this.progress.outcome()) {
                        case 0:
                        case 1: {
                            if (this.progress.round == 1) {
                                this.reward += MathUtil.getTimeLeft() * 100;
                            }
                            else if (this.progress.round == 2) {
                                this.reward += MathUtil.getTimeLeft() * 100;
                            }
                            ++this.winCount;
                            this.resultAction = 4;
                            this.beginTransition();
                            break;
                        }
                        default: {
                            this.resultAction = 0;
                            this.beginTransition();
                            if (this.resultType != 2) {
                                ++this.progress.round;
                                break;
                            }
                            break;
                        }
                    }
                    GameScreen.getInstance().loadScores();
                    GameScreen.getInstance().insertScore(new int[] { this.playerGeneral, this.reward, this.winCount }, 1);
                    GameScreen.getInstance().saveScores();
                }
                else if (this.battleType == 5) {
                    this.resultAction = 0;
                    this.beginTransition();
                    if (this.resultType != 2) {
                        ++this.progress.round;
                    }
                }
                else {
                    // Other modes: outcomes 0 and 2 add 2000 and a win and go to the next stage or
                    // the story screen, outcome 1 ends the run, and others add 2000 and play
                    // another round.
                    switch (this.progress.outcome()) {
                        case 0: {
                            this.resultAction = 1;
                            this.reward += 2000;
                            ++this.winCount;
                            this.beginTransition();
                            break;
                        }
                        case 1: {
                            this.resultAction = 3;
                            this.beginTransition();
                            break;
                        }
                        case 2: {
                            this.reward += 2000;
                            ++this.winCount;
                            this.resultAction = 2;
                            this.beginTransition();
                            break;
                        }
                        default: {
                            this.reward += 2000;
                            this.resultAction = 0;
                            this.beginTransition();
                            if (this.resultType != 2) {
                                ++this.progress.round;
                                break;
                            }
                            break;
                        }
                    }
                }
                ++this.subPhase;
            }
            else if (this.sceneTimer == 10) {
                if (this.fighters[0].health > this.fighters[1].health) {
                    this.resultType = 0;
                }
                else if (this.fighters[0].health < this.fighters[1].health) {
                    this.resultType = 1;
                }
                else if (this.fighters[0].health == this.fighters[1].health) {
                    this.resultType = 2;
                }
                switch (this.resultType) {
                    case 0: {
                        this.progress.playerWins++;
                        this.fighters[0].setAction(0xd);
                        break;
                    }
                    case 1: {
                        this.progress.enemyWins++;
                        this.fighters[1].setAction(0xd);
                        break;
                    }
                    case 2: {
                        // In mode 2 a draw counts as an enemy win; elsewhere a draw changes no
                        // counters.
                        if (this.battleType == 2) {
                            this.progress.enemyWins++;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        ++this.sceneTimer;
    }
    /**
     * Draws a count as 24-pixel digit glyphs plus a suffix image; on the right side x is the right
     * edge, e.g. "12" shifts left by 48 plus the suffix width. critFlag picks the crit digits and
     * is cleared after one draw.
     */
    private static void drawDamageNumber(final Graphics g, int x, final int y, final boolean leftSide, final String str, final Fighter fighter) {
        final Image digits = (Image) AssetLoader.getImage(0xb5, true);
        final Image critDigits = (Image) AssetLoader.getImage(0xb4, true);
        final Image suffix = (Image) AssetLoader.getImage(38, true);
        final int textWidth = 24 * str.length();
        final int totalWidth = textWidth + suffix.getWidth();
        if (!leftSide) {
            x -= totalWidth;
        }
        MathUtil.drawTextImage(g, x, y, 20, fighter.critFlag ? critDigits : digits, str);
        g.drawImage(suffix, x + textWidth, y, 20);
        fighter.critFlag = false;
    }
    /**
     * Wipe style 0: 30 stripes with tops 340 / 30 = 11 pixels apart, growing from height 0.
     */
    private void beginTransition() {
        this.transitionActive = true;
        switch (this.transitionStyle) {
            case 0: {
                this.transitionStep = 0;
                this.transitionCount = 30;
                this.transitionSpacing = 340 / this.transitionCount;
                break;
            }
        }
    }
    /**
     * Draws 33 black stripes, three more than the count so the last ones reach past 340; once
     * their height reaches the 11-pixel spacing the screen is covered.
     */
    private void drawTransition(final Graphics g) {
        switch (this.transitionStyle) {
            case 0: {
                g.setColor(0);
                for (int i = 0; i < this.transitionCount + 3; ++i) {
                    g.fillRect(0, 0 + i * this.transitionSpacing, 240, this.transitionStep);
                }
                break;
            }
        }
    }
    /**
     * The wipe ends on the update that sees step 12, after the fully covering step 11 has had a
     * chance to be drawn.
     */
    private void updateTransition() {
        switch (this.transitionStyle) {
            case 0: {
                if (this.transitionStep > this.transitionSpacing) {
                    this.finishTransition();
                }
                ++this.transitionStep;
                break;
            }
        }
    }
    /**
     * Acts on resultAction once the screen is covered. Action 0 replays through placeFighters(1)
     * and keeps the match score; the others clear wins and round and call leaveScene, then go to
     * the next stage, the story, the closing text or item menu, selection, or the item menu.
     */
    private void finishTransition() {
        this.transitionActive = false;
        switch (this.resultAction) {
            case 0: {
                this.resultShowing = false;
                this.placeFighters(1);
                break;
            }
            case 1: {
                this.resultShowing = false;
                this.progress.playerWins = 0;
                this.progress.enemyWins = 0;
                this.progress.round = 0;
                this.leaveScene();
                this.enterStage();
                break;
            }
            case 2: {
                this.resultShowing = false;
                this.progress.playerWins = 0;
                this.progress.enemyWins = 0;
                this.progress.round = 0;
                this.leaveScene();
                GameScreen.getInstance().showResultStory();
                break;
            }
            case 3: {
                this.resultShowing = false;
                this.progress.playerWins = 0;
                this.progress.enemyWins = 0;
                this.progress.round = 0;
                this.leaveScene();
                // Action 3 shows the closing text only in modes 0 and 2; other modes go to the
                // item menu.
                if (this.battleType != 0 && this.battleType != 2) {
                    GameScreen.getInstance().openItemMenu(0, 0);
                    break;
                }
                this.enterCredits();
                break;
            }
            case 4: {
                this.resultShowing = false;
                this.progress.playerWins = 0;
                this.progress.enemyWins = 0;
                this.progress.round = 0;
                this.leaveScene();
                this.beginBattle();
                break;
            }
            case 5: {
                this.resultShowing = false;
                this.progress.playerWins = 0;
                this.progress.enemyWins = 0;
                this.progress.round = 0;
                this.leaveScene();
                GameScreen.getInstance().openItemMenu(0, 0);
                break;
            }
        }
    }
    private static void drawRedScreen(final Graphics graphics) {
        graphics.setColor(0xff0000);
        graphics.fillRect(Camera.viewX, Camera.viewY, 0xf0, 0x140);
    }
    /**
     * Starts the red and white blink unless one is running; it takes a lockCount share and locks
     * input.
     */
    public final void triggerFlash(final int flashDuration) {
        if (this.blinkActive) {
            return;
        }
        ++this.lockCount;
        Actor.inputLock = 1;
        this.flashDuration = flashDuration;
        this.flashCounter = 0;
        this.blinkActive = true;
    }
    private void drawFlash(final Graphics g) {
        if (this.flashCounter % 2 == 0) {
            g.setColor(0xff0000);
            g.fillRect(Camera.viewX, Camera.viewY, 0xf0, 0x140);
        }
        else {
            g.setColor(0xffffff);
            g.fillRect(Camera.viewX, Camera.viewY, 0xf0, 0x140);
        }
    }
    /**
     * The post-increment ends the blink on the first check where the old count exceeds
     * flashDuration, e.g. duration 3 stays on for five updates; then its lock share is returned.
     */
    private void updateFlash() {
        if (this.flashCounter++ > this.flashDuration) {
            this.blinkActive = false;
            --this.lockCount;
            if (this.lockCount < 0) {
                this.lockCount = 0;
            }
            if (this.lockCount == 0) {
                Actor.inputLock = 0;
            }
        }
    }
    /**
     * Starts a white fill unless one is running.
     */
    public final void startWhiteFlash() {
        if (this.whiteFlashActive) {
            return;
        }
        this.whiteFlashTimer = 0;
        this.whiteFlashActive = true;
    }
    private static void drawWhiteScreen(final Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(Camera.viewX, Camera.viewY, 0xf0, 0x140);
    }
    /**
     * Turns off on the second update: the first sees 0, the second sees 1.
     */
    private void updateWhiteFlash() {
        if (this.whiteFlashTimer++ > 0) {
            this.whiteFlashActive = false;
        }
    }
    /**
     * Starts a solid colour fill that ends on update duration plus 2, e.g. duration 1 ends on the
     * third update, taking a lock share. Unlike triggerFlash it does not check for a running
     * flash.
     */
    public final void startColorFlash(final int solidFlashDuration, final int solidFlashColor) {
        ++this.lockCount;
        Actor.inputLock = 1;
        this.solidFlashColor = solidFlashColor;
        this.solidFlashDuration = solidFlashDuration;
        this.solidFlashCounter = 0;
        this.solidFlashActive = true;
    }
    /**
     * Like startColorFlash but with duration -1, which updateSolidFlash does not expire, and
     * without setting Actor.inputLock; clearFlashes ends it.
     */
    public final void startHoldFlash(final int solidFlashColor) {
        ++this.lockCount;
        this.solidFlashColor = solidFlashColor;
        this.solidFlashDuration = -1;
        this.solidFlashCounter = 0;
        this.solidFlashActive = true;
    }
    private void drawSolidFlash(final Graphics g) {
        g.setColor(this.solidFlashColor);
        g.fillRect(Camera.viewX, Camera.viewY, 0xf0, 0x140);
        g.fillRect(Camera.viewX, Camera.viewY, 0xf0, 0x140);
    }
    private void updateSolidFlash() {
        if (this.solidFlashCounter++ > this.solidFlashDuration && this.solidFlashDuration != -1) {
            this.solidFlashActive = false;
            --this.lockCount;
            if (this.lockCount < 0) {
                this.lockCount = 0;
            }
            if (this.lockCount == 0) {
                Actor.inputLock = 0;
            }
        }
    }
    /**
     * Drops all lock shares, stops the solid fill and releases input; the blink and white fills
     * keep running.
     */
    public final void clearFlashes() {
        this.lockCount = 0;
        this.solidFlashActive = false;
        if (this.lockCount == 0) {
            Actor.inputLock = 0;
        }
    }
    /**
     * Arms slot 0 or 1 for duration plus one updates; a busy slot ignores the call.
     */
    public final void startSlot(final int slot, final int duration, final int param) {
        if (this.slotBusy[slot]) {
            return;
        }
        this.slotBusy[slot] = true;
        this.slotTimer[slot] = 0;
        this.slotDuration[slot] = duration;
        this.slotParam[slot] = param;
    }
    private void updateSlot(final int slot) {
        ++this.slotTimer[slot];
        if (this.slotTimer[slot] > this.slotDuration[slot]) {
            this.slotBusy[slot] = false;
        }
    }
    /**
     * Fill order sets precedence: later fills, the blink and then the solid colour, paint over
     * earlier ones.
     */
    private void drawFlashLayers(final Graphics graphics) {
        if (this.effectActive) {
            this.drawBackdrop(graphics);
        }
        if (this.redFlashActive) {
            drawRedScreen(graphics);
        }
        if (this.whiteFlashActive) {
            drawWhiteScreen(graphics);
        }
        if (this.blinkActive) {
            this.drawFlash(graphics);
        }
        if (this.solidFlashActive) {
            this.drawSolidFlash(graphics);
        }
    }
    /**
     * Advances every active effect and both slots, then the camera, once per fight update.
     */
    private void updateEffects() {
        if (this.effectActive) {
            this.tickEffect();
        }
        if (this.whiteFlashActive) {
            this.updateWhiteFlash();
        }
        if (this.blinkActive) {
            this.updateFlash();
        }
        if (this.solidFlashActive) {
            this.updateSolidFlash();
        }
        for (int i = 0; i < this.slotBusy.length; i++) {
            if (this.slotBusy[i]) {
                this.updateSlot(i);
            }
        }
        GameScreen.getInstance().camera.update();
    }
    /**
     * Starts the super-move backdrop at stage 0 with a 16-update timer, and locks input until
     * endEffect.
     */
    public final void showSuperEffect(final int index, final int x, final int y) {
        this.effectActive = true;
        this.backdropType = 0;
        this.fadeAlpha = 0;
        this.effectTimer = 16;
        Actor.inputLock = 1;
    }
    public final void shakeScreen() {
        Camera.cameraMotion.shake(9, MathUtil.randomInt(0, 2));
    }
    /**
     * Tears down the current fight only if one was built, i.e. fighter 0 is set, then clears match
     * score, reward and win count.
     */
    public final void reset() {
        if (this.fighters[0] != null) {
            this.leaveScene();
            this.fighters[0] = null;
            this.fighters[1] = null;
        }
        this.progress.playerWins = 0;
        this.progress.enemyWins = 0;
        this.progress.round = 0;
        this.reward = 0;
        this.winCount = 0;
    }
    /**
     * Opens the pause menu at item 0; the fight keeps being drawn underneath.
     */
    public final void openMenu() {
        this.menuIndex = 0;
        this.phase = 2;
        GameScreen.getInstance().clearKeys();
    }
    /**
     * Centres four menu frames with 10-pixel gaps, shifted 20 down; for a 120-pixel image (30 per
     * frame) top is 160 - 95 + 20 = 85 and items sit at 85, 125, 165 and 205. The selected row's
     * highlight is clipped to slideOffset, so it wipes in as updateMenu widens it.
     */
    private void drawMenu(final Sprite painter, final Graphics graphics) {
        graphics.setClip(0, 0, 0xf0, 0x140);
        GameScreen.drawPanel(graphics, 0, 60, 240, 200);
        final Image items = (Image) AssetLoader.getImage(0x98, true);
        final int top = 160 - ((items.getHeight() / 4 + 10) * 5 - 10 >> 1) + 20;
        final Image pointer = (Image) AssetLoader.getImage(0x9d, true);
        for (int i = 0; i < 4; ++i) {
            final int itemY = top + i * (items.getHeight() / 4 + 10);
            if (i == this.menuIndex) {
                graphics.setClip(240 - items.getWidth() - 60 >> 1, itemY - 20, GameScreen.getInstance().slideOffset, 100);
                graphics.drawImage((Image) AssetLoader.getImage(0x9c, true), 240 - items.getWidth() - 60 >> 1, itemY - 20, 20);
            }
            graphics.setClip(0, 0, 0xf0, 0x140);
            drawMenuItem(painter, graphics, i, itemY, i == this.menuIndex);
            if (i == this.menuIndex) {
                graphics.drawImage(pointer, 240 - items.getWidth() - 80 >> 1, itemY - 5, 20);
            }
        }
    }
    private static void drawMenuItem(final Sprite painter, final Graphics graphics, final int frameIndex, final int y, final boolean selected) {
        final Image image = (Image) AssetLoader.getImage(0x98, true);
        MathUtil.drawFrameNumber(painter, graphics, 240 - image.getWidth() >> 1, y, 20, image, frameIndex, 4, 1);
    }
    /**
     * Widens the highlight by 40 per update up to 240 and restarts it on each move. Moves stop at
     * items 0 and 3 without wrapping. Confirm runs item 0 resume, 1 settings, 2 another screen
     * with music pending, 3 leave the fight for the item menu; code 7 resumes.
     */
    private void updateMenu() {
        if (GameScreen.getInstance().slideOffset < 240) {
            GameScreen.getInstance().slideOffset += 40;
        }
        switch (GameScreen.pollKey(0)) {
            case 1:
            case 3: {
                if (this.menuIndex > 0) {
                    --this.menuIndex;
                    GameScreen.getInstance().slideOffset = 0;
                    break;
                }
                break;
            }
            case 2:
            case 4: {
                if (this.menuIndex < 3) {
                    ++this.menuIndex;
                    GameScreen.getInstance().slideOffset = 0;
                    break;
                }
                break;
            }
            case 5:
            case 6:
            case 53: {
                switch (this.menuIndex) {
                    case 0: {
                        this.phase = 0;
                        break;
                    }
                    case 1: {
                        GameScreen.getInstance().openSettings();
                        break;
                    }
                    case 2: {
                        GameScreen.getInstance().showScreen(0, GameScreen.getInstance().currentState);
                        GameScreen.getInstance().musicPending = true;
                        break;
                    }
                    case 3: {
                        this.leaveScene();
                        GameScreen.getInstance().openItemMenu(0, GameScreen.FLAG_CLEAR | GameScreen.FLAG_MENU);
                        break;
                    }
                }
                break;
            }
            case 7: {
                this.phase = 0;
                break;
            }
        }
    }
    /**
     * Loads save data and writes the four default values when the store has none.
     */
    public final void initSaveData() {
        final int[] data = { 0, 0, 1, 0 };
        this.openSaveStore();
        if (this.saveStore.getData() == null) {
            this.saveStore.setData(data);
            this.saveStore.save();
        }
    }
    /**
     * Reads one entry of the loaded array; with the default data valid slots are 0 to 3.
     */
    public final int readSaveSlot(final int slot) {
        return this.saveStore.getData()[slot];
    }
    /**
     * Changes the array in memory only; saveGameAsync is what writes it.
     */
    public final void writeSaveSlot(final int slot, final int value) {
        final int[] data = this.saveStore.getData();
        data[slot] = value;
        this.saveStore.setData(data);
    }
    /**
     * Writes the store on a new thread so the frame loop does not wait for the write.
     */
    public final void saveGameAsync() {
        new Thread() {
            public final void run() {
                saveStore.save();
            }
        }.start();
    }
    private void openSaveStore() {
        this.saveStore.load();
    }
    /**
     * Starts the closing text at scrollY 297, with sceneTimer 0 as its stage number.
     */
    private void enterCredits() {
        this.phase = 9;
        this.scrollY = 0x129;
        this.sceneTimer = 0;
    }
    /**
     * Stages 0 and 1 draw the wrapped text at scrollY; stage 2 draws the end text at 120,160 with
     * anchor 33, BOTTOM|HCENTER.
     */
    private void drawCredits(final Sprite sprite, final Graphics g) {
        g.setClip(0, 0, 0xf0, 0x140);
        GameScreen.getInstance().drawBackground(sprite, g);
        switch (this.sceneTimer) {
            case 0:
            case 1: {
                MathUtil.drawWrappedText(g, this.creditsText, 10, this.scrollY, 210, 400, 0, 5);
                break;
            }
            case 2: {
                g.setColor(0);
                g.drawString("游戏结束", 120, 160, 33);
                break;
            }
        }
    }
    /**
     * Stage 0 scrolls up 5 per update and stops at 45 after 51 updates (297 - 255 = 42, clamped);
     * stage 1 holds for 31 updates; stage 2, from its 41st update on, opens the ranking if
     * progress is finished or otherwise the item menu.
     */
    private void updateCredits() {
        switch (this.sceneTimer) {
            case 0: {
                this.scrollY -= 5;
                if (this.scrollY < 45) {
                    this.scrollY = 45;
                    this.sceneTimer = 1;
                    this.subPhase = 0;
                    return;
                }
                break;
            }
            case 1: {
                if (this.subPhase++ >= 30) {
                    this.sceneTimer = 2;
                    this.subPhase = 0;
                    return;
                }
                break;
            }
            case 2: {
                if (this.subPhase++ >= 40) {
                    if (this.progress.finished) {
                        GameScreen.getInstance().openRanking();
                    }
                    else {
                        GameScreen.getInstance().openItemMenu(0, 0);
                    }
                }
                return;
            }
        }
    }
}
