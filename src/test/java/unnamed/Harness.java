package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Game.GameMIDlet;

/** Starts the real MIDlet once in MicroEmulator without a window and drives GameScreen frame by frame. */
final class Harness {
    interface Condition {
        boolean holds();
    }

    static GameScreen screen;
    static final StringBuffer launchStates = new StringBuffer();
    private static Image buffer;

    static synchronized GameScreen start() throws Exception {
        if (screen != null) {
            return screen;
        }
        // The device size given here has to match the 240x320 buffer below.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "Game.GameMIDlet"});
        screen = GameScreen.getInstance();
        // the test paints the frames itself instead of the game's own loop
        screen.stopped = true;
        Thread.sleep(200);
        // Frames are painted into this off-screen image instead of the display.
        buffer = Image.createImage(240, 320);
        return screen;
    }

    static Graphics graphics() {
        return buffer.getGraphics();
    }

    static void frame() {
        Graphics g = buffer.getGraphics();
        screen.paint(screen.createFrame(g), g);
        int state = screen.currentState;
        // This keeps a trail of state changes, skipping repeats, so "5,5,5" is stored as ",5". It
        // stops growing after about 200 characters.
        if (launchStates.length() < 200 && !launchStates.toString().endsWith("," + state)) {
            launchStates.append(',').append(state);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Paints frames until the condition holds; fails after the given number of frames. */
    static void until(String what, int maxFrames, Condition c) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            // The condition is checked before each frame, so one that already holds paints
            // nothing.
            if (c.holds()) {
                return;
            }
            frame();
            Thread.sleep(1);
        }
        // This is checked once more so that a condition first met on the last frame still passes.
        if (!c.holds()) {
            throw new AssertionError("never reached: " + what + " (state " + screen.currentState + ")");
        }
    }

    static void untilState(int state) throws Exception {
        until("state " + state, 3000, () -> screen.currentState == state);
        frames(6);
    }

    /** A key press and release as the phone sends them, then one frame. */
    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        frame();
    }

    static Displayable current() {
        return GameMIDlet.display.getCurrent();
    }

    /**
     * The number keys are sent as their digit characters, so UP is '2', code 50. The soft keys
     * have negative codes.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The main menu, reached the way the game's own back paths reach it. */
    static void toMainMenu() throws Exception {
        // State 2 is the fight, which untilFighting waits for.
        if (screen.currentState == 2) {
            // as the fight menu's 返回主菜单 does
            GameScreen.gameState.leaveScene();
        }
        screen.openItemMenu(0, GameScreen.FLAG_CLEAR);
        untilState(5);
    }

    /** The modes menu through the main menu's first item (its one-time tutorial prompt answered no). */
    static void toModes() throws Exception {
        toMainMenu();
        // The menu wraps, so stepping right reaches every item.
        while (screen.itemIds[screen.itemIndex] != 0) {
            press(RIGHT);
        }
        press(FIRE);
        // State 31 is the one-time tutorial prompt. The right soft key answers no.
        if (screen.currentState == 31) {
            press(RIGHT_SOFT);
        }
        untilState(27);
    }

    /** Chooses a modes-menu entry by its id. */
    static void chooseMode(int id) {
        while (screen.optionIds[screen.optionIndex] != id) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Waits for the fight proper: the opening, dialog and round banner over, the fighters free. */
    static void untilFighting() throws Exception {
        BattleScene battle = GameScreen.gameState;
        until("fight", 4000, () -> {
            // A dialog during the fight waits for the fire key, so it is pressed from inside the
            // condition on every frame.
            if (screen.currentState == 2 && battle.phase == 0 && screen.dialogActive) {
                press(FIRE);
            }
            // Phase 0 alone also holds during the opening, so every flag has to be clear.
            return screen.currentState == 2 && battle.phase == 0 && !battle.approaching && !battle.introShowing
                    && !screen.dialogActive && !Fighter.controlsOff;
        });
    }

    /** Pages through an info screen (state 28) with the fire key until it leaves. */
    static void pageThroughInfo() throws Exception {
        until("info read", 3000, () -> {
            press(FIRE);
            return screen.currentState != 28;
        });
    }

    /**
     * Fights one round to a K.O. by the player: walks up and attacks; the enemy has one point of health left,
     * the player's is held where it was so that the computer's multi-hit moves cannot win the round first.
     */
    static void winRound() throws Exception {
        final BattleScene battle = GameScreen.gameState;
        untilFighting();
        // With one point left, the enemy loses the round to any single hit.
        battle.fighters[1].health = 1;
        final int health = battle.fighters[0].health;
        until("player's K.O.", 4000, () -> {
            // The player's health is set back on every frame, before the computer's hits can end
            // the round.
            battle.fighters[0].health = health;
            // The shift divides the distance by 1024, so a difference of 51200 gives 50. Beyond 45
            // the player walks, and closer than that he attacks.
            int dx = (battle.fighters[1].posX - battle.fighters[0].posX) >> 10;
            // Both directions are released on every frame, so no walk keeps going into an attack
            // or turns around.
            screen.keyReleased(LEFT);
            screen.keyReleased(RIGHT);
            if (Math.abs(dx) > 45) {
                screen.keyPressed(dx > 0 ? RIGHT : LEFT);
            } else {
                screen.keyPressed(FIRE);
                screen.keyReleased(FIRE);
            }
            return battle.resultShowing;
        });
        // This leaves no direction key held for whatever runs next.
        screen.keyReleased(LEFT);
        screen.keyReleased(RIGHT);
    }

    /** Lets the computer win one round: the player stands with one point of health left. */
    static void loseRound() throws Exception {
        final BattleScene battle = GameScreen.gameState;
        untilFighting();
        // This health is not held, so the computer's first hit ends the round.
        battle.fighters[0].health = 1;
        until("computer's K.O.", 4000, () -> battle.resultShowing);
    }

    /** Waits until the round's result banner and transition are over. */
    static void untilRoundOver() throws Exception {
        final BattleScene battle = GameScreen.gameState;
        until("round over", 3000, () -> !battle.resultShowing && !battle.transitionActive);
    }

    static void startPractice() throws Exception {
        toModes();
        chooseMode(0);
        untilFighting();
    }

    /** A bought mode (the test's own purchase) from the modes menu, up to its hero selection. */
    static void toHeroSelection(int id) throws Exception {
        // Flag 1 makes modes 2 and 3 appear in the modes menu, and GameTest.unbuy clears it again.
        GameScreen.purchaseFlags[1] = 1;
        toModes();
        chooseMode(id);
        until("hero selection", 3000, () -> screen.currentState == 2 && GameScreen.gameState.phase == 1);
        frames(70);
    }

    /** A bought mode, its hero chosen in the selection. */
    static void startBoughtMode(int id) throws Exception {
        toHeroSelection(id);
        press(FIRE);
    }
}
