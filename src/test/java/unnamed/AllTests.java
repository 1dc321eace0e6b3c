package unnamed;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** One MIDlet serves every test; StartTest needs it fresh from launch, so it runs first. */
@RunWith(Suite.class)
@Suite.SuiteClasses({StartTest.class, ModeTest.class, FightTest.class, LibraryTest.class, MenuTest.class, PurchaseTest.class})
public class AllTests {
}
