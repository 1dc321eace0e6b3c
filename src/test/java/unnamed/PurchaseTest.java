/*
 * Checks the purchase and promotion paths by pressing keys through Harness on the shared screen
 * and battle from GameTest, then reading GameScreen.currentState, the static purchaseFlags and the
 * "sanguosave_SMS" record. Calls to the platform are seen through a MicroEmulator message listener
 * that copies each message's text into requests. Tests empty that list before the key press and
 * then poll it, so a URL left over from an earlier test cannot satisfy the wait. Billing prompts
 * are always answered with SmsDialog.cancel, and the tests that change purchaseFlags clear them
 * again before they finish.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** More games, the promotion screen, the offer menu and the locked-skill notice. */
public class PurchaseTest extends GameTest {
    /** What MicroEmulator's headless platformRequest reports: one message per URL handed to the platform. */
    static final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void listen() throws Exception {
        // Registered once for the class, it keeps only the message text and drops level, title and
        // exception; because requests is a CopyOnWriteArrayList, untilRequested can stream it
        // while messages are still being added without a ConcurrentModificationException.
        Message.addListener((level, title, text, e) -> requests.add(text));
    }

    static void untilRequested(String url) throws Exception {
        // Matches on the end of the text, so a message that carries the URL after other words
        // still counts.
        Harness.until("platform asked for " + url, 2000, () -> requests.stream().anyMatch(t -> t.endsWith(url)));
    }

    @Test
    public void moreGamesAsksThePlatformForItsUrl() throws Exception {
        // Item 4 is the more-games entry; the checks after the press confirm that asking the
        // platform leaves state 5 and the game screen current.
        MenuTest.toItem(4);
        requests.clear();
        Harness.press(Harness.FIRE);
        untilRequested(PurchaseInfo.getUrl());
        assertEquals(5, screen.currentState);
        assertSame(screen, Harness.current());
    }

    @Test
    public void promotionLinksFollowTheSelectionAndBackReturnsToTheMenu() throws Exception {
        MenuTest.toItem(5);
        Harness.press(Harness.FIRE);
        PromoScreen promo = MenuTest.untilPromo();
        promo.keyPressed(Harness.DOWN);
        // On a one-entry list, DOWN wraps in place: (0 + 1 + 1) % 1 = 0, so linkIndex stays 0.
        assertEquals("item 5 offers a single game", 0, Config.linkIndex);
        // Entry 0 of this list maps to the fourth download URL, not the first.
        String url = GameScreen.getDownloadUrls(screen)[3];
        requests.clear();
        promo.keyPressed(Harness.LEFT_SOFT);
        untilRequested(url);
        MenuTest.promoBack(promo);
        // the list behind the menu's right soft
        Harness.press(Harness.RIGHT_SOFT);
        promo = MenuTest.untilPromo();
        // From 0, DOWN on this longer list gives 1, and the expected link is download URL 1.
        promo.keyPressed(Harness.DOWN);
        assertEquals(1, Config.linkIndex);
        url = GameScreen.getDownloadUrls(screen)[1];
        requests.clear();
        promo.keyPressed(Harness.LEFT_SOFT);
        untilRequested(url);
        MenuTest.promoBack(promo);
    }

    /**
     * Gives null when the store is missing (it is opened with create set to false) or when reading
     * fails; two nulls pass assertArrayEquals, so a store that is still absent after the test
     * counts as unchanged.
     */
    static byte[] storedFlags() {
        try {
            RecordStore store = RecordStore.openRecordStore("sanguosave_SMS", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void offerMenuAnsweredUnpaidPausesAndUnlocksNothing() throws Exception {
        // Snapshot taken before anything is offered, so the final check can show that cancelling
        // wrote no paid flag.
        byte[] stored = storedFlags();
        Harness.startBoughtMode(2);
        Harness.untilFighting();
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals("the offer instead of the pause", 17, screen.currentState);
        int[] items = {2, 3};
        // Each pass opens billing for the current item, cancels it, returns to the game, reopens
        // the offer and moves DOWN, so item 2 is tried first and then item 3.
        for (int item : items) {
            Harness.press(Harness.FIRE);
            Harness.until("billing", 100, () -> Harness.current() == screen.smsDialog);
            assertEquals(item, screen.smsDialog.itemId);
            screen.smsDialog.cancel();
            assertEquals(0, GameScreen.purchaseFlags[item]);
            assertEquals(6, screen.currentState);
            Harness.until("game shown", 100, () -> Harness.current() == screen);
            Harness.press(Harness.RIGHT_SOFT);
            assertEquals("resumes into the offer", 17, screen.currentState);
            Harness.press(Harness.DOWN);
        }
        assertArrayEquals("no paid flag kept", stored, storedFlags());
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(2, screen.currentState);
    }

    /** Presses the super key ('0') with a full charge as soon as the player stands free. */
    static void superKey(Fighter me) throws Exception {
        // Presses only while the fighter is in state 0 or 1 and refills chargeStock before every
        // try, so a missing charge cannot be why the key fails; either the locked notice (35) or
        // the super state (33) ends the wait.
        Harness.until("super key taken", 2000, () -> {
            if (me.state != 0 && me.state != 1) {
                return false;
            }
            me.chargeStock = me.maxChargeStock;
            Harness.press('0');
            return screen.currentState == 35 || me.state == 33;
        });
    }

    @Test
    public void superIsLockedAfterTheTrialUntilBought() throws Exception {
        Harness.startBoughtMode(2);
        Harness.untilFighting();
        Fighter me = battle.fighters[0];
        superKey(me);
        assertEquals("the locked-skill notice", 35, screen.currentState);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(2, screen.currentState);
        // Marking item 2 as paid is enough to let the super through.
        GameScreen.purchaseFlags[2] = 1;
        superKey(me);
        assertEquals("bought", 33, me.state);
        // With the trial flag (item 1) cleared as well, the lock does not apply; both are left at
        // 0 so later tests start unpaid.
        GameScreen.purchaseFlags[1] = 0;
        GameScreen.purchaseFlags[2] = 0;
        superKey(me);
        assertEquals("free before the trial is bought", 33, me.state);
        assertEquals(2, screen.currentState);
    }
}
