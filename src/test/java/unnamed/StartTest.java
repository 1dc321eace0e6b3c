package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From a fresh launch: logos, the sound prompt, the opening, the title and the first-run trial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static GameScreen screen;

    @BeforeClass
    public static void launch() throws Exception {
        // Launched once for the whole class, not for each test.
        screen = Harness.start();
    }

    @Test
    public void a_logosThenSoundPromptTurnsSoundOn() throws Exception {
        Harness.untilState(9);
        // launchStates records the states visited since launch; finding ",3" shows that the logo
        // state came before the prompt (9).
        assertTrue("logos shown before the prompt: " + Harness.launchStates, Harness.launchStates.indexOf(",3") >= 0);
        assertFalse(GameScreen.audioOn);
        Harness.press(Harness.LEFT_SOFT);
        assertTrue(GameScreen.audioOn);
        Harness.untilState(22);
        assertEquals("menu music once sound is on", 0, Music.current);
    }

    @Test
    public void b_anyKeySkipsTheOpeningToTheTitle() throws Exception {
        // Relies on a_ having stopped at state 22.
        assertEquals(22, screen.currentState);
        Harness.frames(3);
        Harness.press(Harness.FIRE);
        Harness.untilState(14);
        assertNotNull(screen.titleActor);
    }

    /** Played to its end, the opening aims its title at the target: 20 a frame along (-105472, 69632). */
    @Test
    public void b_openingPlayedThroughAimsItsTitle() throws Exception {
        // Re-enters the opening and this time presses nothing, so it plays through 22 to the title
        // (14) without a key press.
        screen.opening.enter();
        Harness.untilState(22);
        Harness.untilState(14);
        // The step (-16, 11) points the same way as the target, since 11/16 is about 68/103, and
        // its length is sqrt(256 + 121) ≈ 19.4.
        assertArrayEquals(new int[]{-16, 11}, screen.opening.steps[0]);
    }

    @Test
    public void c_firstRunKeyStartsTheTrialAndClearsTheFlag() throws Exception {
        // Slot 2 holding 1 marks the first run.
        assertEquals("first run", 1, GameScreen.gameState.readSaveSlot(2));
        Harness.press(Harness.FIRE);
        assertEquals(23, screen.currentState);
        Harness.until("trial fight", 3000, () -> screen.currentState == 2 && GameScreen.gameState.fighters[0] != null);
        assertEquals(6, GameScreen.gameState.battleType);
        // Gives the save time to be written; a fresh SaveStore then reads the record store rather
        // than the in-memory state.
        Thread.sleep(300);
        SaveStore stored = new SaveStore("sanguosave");
        stored.load();
        assertEquals("first-run flag kept cleared in the record store", 0, stored.getData()[2]);
    }

    /** The trial's hint marker stands over the player near the enemy while he has stock, and hides when far. */
    @Test
    public void c_trialMarkerShowsOnlyNearTheEnemy() throws Exception {
        BattleScene battle = GameScreen.gameState;
        Harness.untilFighting();
        Fighter player = battle.fighters[0];
        Fighter enemy = battle.fighters[1];
        // Each poll moves the enemy 40 << 10 = 40960 ahead of the player, then waits until the
        // player is standing (state 0), has stock, and shows the marker.
        Harness.until("marker shown", 30, () -> {
            enemy.posX = player.posX + (40 << 10);
            return player.state == 0 && player.chargeStock > 0 && !player.shadow.hidden;
        });
        assertEquals(player.posX, player.shadow.posX);
        Harness.until("marker hidden", 30, () -> {
            // At 150 << 10 = 153600 away the marker must hide.
            enemy.posX = player.posX + (150 << 10);
            return player.shadow.hidden;
        });
    }

    @Test
    public void d_trialEndsInTheOfferAndUnpaidOpensTheModes() throws Exception {
        BattleScene battle = GameScreen.gameState;
        // the first round runs to its end (K.O. or time-up), then the offer comes instead of round 2
        Harness.until("offer shown", 6000, () -> Harness.current() == screen.smsDialog);
        assertEquals(1, screen.smsDialog.itemId);
        // Exactly one round is won by either side before the offer comes.
        assertEquals("one round decided", 1, battle.progress.playerWins + battle.progress.enemyWins);
        screen.smsDialog.cancel();
        assertEquals(0, GameScreen.purchaseFlags[1]);
        Harness.untilState(27);
        assertSame(screen, Harness.current());
        // Unpaid, only options 0, 1 and 5 are offered.
        assertArrayEquals("争霸 and 生存 stay hidden unpaid", new int[]{0, 1, 5}, screen.optionIds);
    }
}
