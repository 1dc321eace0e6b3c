/*
 * Plays the real game through Harness to check the main menu's wrapping, preview and promotion
 * screen, the settings rows for sound and difficulty, the help and about panels, the ranking tabs
 * against the stored tables, and pause and the in-fight menu. Sound and difficulty are put back
 * after each test, and GameTest clears the purchase flags.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, settings, help and about, ranking, the fight's menu and pause. */
public class MenuTest extends GameTest {
    /**
     * Sound switch as found before the first test, put back after each test so the settings test's
     * toggling does not carry over.
     */
    static boolean sound;

    @BeforeClass
    public static void keepSound() throws Exception {
        sound = GameScreen.audioOn;
    }

    @After
    public void restore() {
        // The settings test moves difficulty to both ends; it is set back to 1 afterwards.
        BattleScene.difficulty = 1;
        GameScreen.audioOn = sound;
    }

    /** The main menu with the entry of the given id selected. */
    static void toItem(int id) throws Exception {
        Harness.toMainMenu();
        GameScreen screen = Harness.screen;
        // The id must be on the menu, since this loop has no limit.
        while (screen.itemIds[screen.itemIndex] != id) {
            Harness.press(Harness.RIGHT);
        }
    }

    /** The promotion screen shown and the game's loading done behind it (the hidden canvas may pause there). */
    static PromoScreen untilPromo() throws Exception {
        GameScreen screen = Harness.screen;
        Harness.until("promotion shown", 3000, () -> Harness.current() instanceof PromoScreen);
        // A short pause and one frame let the loading behind the promotion move on before the
        // state is read.
        Thread.sleep(50);
        Harness.frame();
        // If the hidden canvas has paused (state 6), the state it paused from is checked instead;
        // either way it must be 32.
        assertEquals("promotion state", 32, screen.currentState == 6 ? screen.pausedState : screen.currentState);
        return (PromoScreen) Harness.current();
    }

    /** Back on the promotion screen: the main menu again, on the game's canvas. */
    static void promoBack(PromoScreen promo) throws Exception {
        // The right soft key sets state 5 at once, before the game's canvas is shown again, so the
        // state is checked first and the display after.
        promo.keyPressed(Harness.RIGHT_SOFT);
        assertEquals(5, Harness.screen.currentState);
        Harness.until("game shown", 100, () -> Harness.current() == Harness.screen);
        Harness.untilState(5);
    }

    @Test
    public void mainMenuWrapsAnimatesAndRightSoftShowsThePromotion() throws Exception {
        Harness.toMainMenu();
        // The menu opened with FLAG_CLEAR has its cursor on the first of six items.
        assertEquals(0, screen.itemIndex);
        Harness.press(Harness.LEFT);
        assertEquals("wraps to the sixth item", 5, screen.itemIndex);
        Harness.press(Harness.RIGHT);
        assertEquals("wraps to the first", 0, screen.itemIndex);
        // With no key pressed, the preview's frame must change within 200 frames.
        int frame = screen.previewActor.frame;
        Harness.until("preview animates", 200, () -> screen.previewActor.frame != frame);
        Harness.press(Harness.RIGHT_SOFT);
        promoBack(untilPromo());
    }

    @Test
    public void settingsToggleSoundClampDifficultyAndGoBack() throws Exception {
        toItem(1);
        Harness.press(Harness.FIRE);
        Harness.untilState(15);
        assertEquals(0, screen.settingRow);
        // Row 0 is sound, and right toggles it.
        Harness.press(Harness.RIGHT);
        assertEquals(!sound, GameScreen.audioOn);
        Harness.frame();
        // The frame after the switch starts or stops the menu music: 0 is playing, -1 none.
        assertEquals("the menu music follows the switch", sound ? -1 : 0, Music.current);
        Harness.press(Harness.LEFT);
        assertEquals(sound, GameScreen.audioOn);
        Harness.frame();
        assertEquals(sound ? 0 : -1, Music.current);
        // Up from row 0 wraps to row 1, so there are two rows.
        Harness.press(Harness.UP);
        assertEquals("rows wrap", 1, screen.settingRow);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT);
        // Two rights from 1 stop at 2.
        assertEquals("困难 at most", 2, BattleScene.difficulty);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.LEFT);
        Harness.press(Harness.LEFT);
        // Three lefts from 2 stop at 0.
        assertEquals("简单 at least", 0, BattleScene.difficulty);
        assertEquals("difficulty rows leave the sound alone", sound, GameScreen.audioOn);
        Harness.press(Harness.DOWN);
        assertEquals(0, screen.settingRow);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.untilState(5);
        // Back returns to the main menu with the settings entry still selected.
        assertEquals(1, screen.itemIds[screen.itemIndex]);
    }

    /** The text panel as drawn now. */
    static int[] panelPixels() {
        // The panel is drawn alone into a new image, so its pixels can be compared between key
        // presses.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        screen.textPanel.draw(screen.createFrame(g), g);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void helpScrollsAndHelpAndAboutReturnToTheMenu() throws Exception {
        toItem(2);
        Harness.press(Harness.FIRE);
        Harness.untilState(7);
        int[] top = panelPixels();
        Harness.press(Harness.DOWN);
        assertFalse("scrolled down", Arrays.equals(top, panelPixels()));
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        // Two ups after one down give the first image again, so scrolling stops at the top.
        assertArrayEquals("stops at the top", top, panelPixels());
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(5, screen.currentState);
        toItem(3);
        Harness.press(Harness.FIRE);
        Harness.untilState(8);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(5, screen.currentState);
    }

    @Test
    public void rankingCyclesTheStoredTables() throws Exception {
        Harness.toModes();
        Harness.chooseMode(5);
        Harness.untilState(20);
        assertEquals(0, screen.rankingTab);
        Harness.press(Harness.LEFT);
        // Left from tab 0 wraps to 2, so there are three tabs.
        assertEquals(2, screen.rankingTab);
        Harness.press(Harness.RIGHT);
        assertEquals(0, screen.rankingTab);
        Harness.press(Harness.RIGHT);
        assertEquals(1, screen.rankingTab);
        for (int t = 0; t < 3; t++) {
            // Each table shown must equal what SaveStore reads back under that tab's key.
            SaveStore stored = new SaveStore(GameScreen.rankingKeys[t]);
            stored.load();
            assertArrayEquals("table " + t + " as kept", stored.getData(), screen.rankings[t]);
        }
        Harness.press(Harness.RIGHT_SOFT);
        Harness.untilState(27);
    }

    @Test
    public void pauseAndTheFightMenuResumeOrLeave() throws Exception {
        Harness.startPractice();
        // In a fight the right soft key pauses (state 6), and pressed again it resumes (state 2).
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(6, screen.currentState);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(2, screen.currentState);
        // Left soft opens the fight menu (phase 2), and fire on its first entry resumes (phase 0).
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(2, battle.phase);
        Harness.press(Harness.FIRE);
        assertEquals("resume", 0, battle.phase);
        Harness.press(Harness.LEFT_SOFT);
        for (int i = 0; i < 4; i++) {
            Harness.press(Harness.DOWN);
        }
        assertEquals("four entries, no wrap", 3, battle.menuIndex);
        // The last entry leads back to the main menu.
        Harness.press(Harness.FIRE);
        Harness.untilState(5);
    }

    @Test
    public void settingsAndHelpFromTheFightMenuReturnToTheFight() throws Exception {
        Harness.startPractice();
        Harness.press(Harness.LEFT_SOFT);
        // The second entry opens settings (state 15), whose back returns to the fight.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.untilState(15);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(2, screen.currentState);
        // The fight menu is still open after settings, so one more down and fire open help (state
        // 7).
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.untilState(7);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(2, screen.currentState);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals("the menu closes into the fight", 0, battle.phase);
    }
}
