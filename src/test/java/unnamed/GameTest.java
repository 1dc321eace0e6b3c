package unnamed;

import org.junit.After;
import org.junit.BeforeClass;

/** What the game tests share: the one running MIDlet, and no purchase left behind. */
public abstract class GameTest {
    static GameScreen screen;
    /**
     * Read once when the class initializes, so this is the scene object that existed at that
     * point.
     */
    static BattleScene battle = GameScreen.gameState;

    @BeforeClass
    public static void launch() throws Exception {
        screen = Harness.start();
    }

    @After
    public void unbuy() {
        // Harness.toHeroSelection and the paid-mode tests set flag 1; clearing it after every test
        // leaves each next test with nothing bought.
        GameScreen.purchaseFlags[1] = 0;
        GameScreen.purchaseFlags[2] = 0;
        GameScreen.purchaseFlags[3] = 0;
    }
}
