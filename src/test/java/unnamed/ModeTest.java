/*
 * Runs each mode from the modes menu to its end through Harness. Covered are practice with its
 * dialog and scrolling marquee; story through prologue, hero selection, pages and fights to a loss
 * or to the ending and ranking; which paid modes are offered; championship's score table; and
 * survival's carried health. Rounds are decided by Harness setting health directly, and GameTest
 * clears the purchase flags after every test.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The modes menu and each mode run from it. */
public class ModeTest extends GameTest {

    @Test
    public void practiceRunsWithItsDialogAndTheControlsMarquee() throws Exception {
        Harness.toModes();
        Harness.chooseMode(0);
        Harness.until("practice dialog", 4000, () -> screen.currentState == 2 && screen.dialogActive);
        // Practice is battle type 5 and uses story chapter 15 for its dialog.
        assertEquals(5, battle.battleType);
        assertEquals(15, screen.storyChapter);
        Harness.untilFighting();
        int x = screen.marqueeX;
        Harness.frames(5);
        // The marquee's x falls over five frames, so its text moves left.
        assertTrue("marquee scrolls", screen.marqueeX < x);
    }

    @Test
    public void storyGoesFromPrologueThroughSelectionToTheFirstFight() throws Exception {
        Harness.toModes();
        Harness.chooseMode(1);
        Harness.untilState(28);
        // Info pages: 0 the prologue, 1 the hero's story, 2 the ending.
        assertEquals("prologue", 0, screen.infoPage);
        Harness.pageThroughInfo();
        Harness.until("hero selection", 3000, () -> screen.currentState == 2 && battle.phase == 1);
        Harness.frames(70);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        // Right then fire picks slot 1, so the player's general is slotOrder's second entry.
        assertEquals(BattleScene.slotOrder[1], battle.playerGeneral);
        Harness.untilState(28);
        assertEquals("the hero's story", 1, screen.infoPage);
        Harness.pageThroughInfo();
        Harness.until("pre-fight dialog", 4000, () -> screen.currentState == 2 && screen.dialogActive);
        assertNotEquals(battle.playerGeneral, battle.enemyGeneral);
        Harness.untilFighting();
        assertEquals(0, battle.battleType);
    }

    @Test
    public void paidModesAreOfferedOnlyOnceBought() throws Exception {
        Harness.toModes();
        // Without a purchase the menu offers ids 0, 1 and 5; purchaseFlags[1] adds 2 and 3 before
        // 5.
        assertArrayEquals(new int[]{0, 1, 5}, screen.optionIds);
        GameScreen.purchaseFlags[1] = 1;
        Harness.toModes();
        assertArrayEquals(new int[]{0, 1, 2, 3, 5}, screen.optionIds);
    }

    /** Story mode up to the first fight, with the hero in the selection's first slot. */
    private static void startStory() throws Exception {
        Harness.toModes();
        Harness.chooseMode(1);
        Harness.untilState(28);
        Harness.pageThroughInfo();
        Harness.until("hero selection", 3000, () -> screen.currentState == 2 && battle.phase == 1);
        Harness.frames(70);
        // Fire without moving picks the selection's first slot.
        Harness.press(Harness.FIRE);
        Harness.untilState(28);
        Harness.pageThroughInfo();
    }

    @Test
    public void storyLostMatchEndsInTheCreditsThenTheMenu() throws Exception {
        startStory();
        Harness.loseRound();
        Harness.untilRoundOver();
        // One lost round moves the match to round 1; a second loss ends the story in the credits
        // (phase 9), then the main menu.
        assertEquals(1, battle.progress.round);
        Harness.loseRound();
        Harness.until("game-over credits", 3000, () -> battle.phase == 9);
        Harness.untilState(5);
    }

    @Test
    public void storyWonLadderShowsTheEndingAndTheScoreInTheRanking() throws Exception {
        startStory();
        int hero = battle.playerGeneral;
        // Counts each enemy faced over five matches, each won by two rounds.
        int[] met = new int[6];
        for (int match = 0; match < 5; match++) {
            met[battle.enemyGeneral]++;
            Harness.winRound();
            Harness.untilRoundOver();
            Harness.winRound();
            if (match < 4) {
                // Between matches the round is back at 0 and the next enemy's dialog opens; after
                // the fifth match the ending comes instead.
                Harness.until("next enemy", 3000, () -> battle.progress.round == 0 && screen.dialogActive);
            }
        }
        for (int g = 0; g < 6; g++) {
            // Five matches and six heroes: each hero but the player's is met once.
            assertEquals("each other hero met once", g == hero ? 0 : 1, met[g]);
        }
        Harness.untilState(28);
        assertEquals("the hero's ending", 2, screen.infoPage);
        Harness.pageThroughInfo();
        Harness.untilState(20);
        // The won story scores 20000, kept first in table 0 as hero then score.
        assertEquals(20000, battle.reward);
        assertEquals(hero, screen.rankings[0][0]);
        assertEquals(20000, screen.rankings[0][1]);
    }

    @Test
    public void championshipMatchGoesIntoItsRankingAndBackToTheSelection() throws Exception {
        Harness.startBoughtMode(2);
        assertEquals(1, battle.battleType);
        // Win count before the match; winning it adds one.
        int wins = battle.winCount;
        Harness.winRound();
        Harness.untilRoundOver();
        Harness.winRound();
        Harness.until("selection again", 3000, () -> battle.phase == 1 && screen.currentState == 2);
        assertEquals(wins + 1, battle.winCount);
        SaveStore table = new SaveStore("survive");
        table.load();
        int[] kept = table.getData();
        boolean found = false;
        // The table holds triples of general, reward and win count, and one triple must match this
        // match.
        for (int i = 0; i < kept.length; i += 3) {
            found |= kept[i] == battle.playerGeneral && kept[i + 1] == battle.reward && kept[i + 2] == battle.winCount;
        }
        assertTrue("the match's score kept in the 争霸 table", found);
    }

    @Test
    public void survivalCarriesTheHealthIntoTheNextFight() throws Exception {
        Harness.startBoughtMode(3);
        assertEquals(2, battle.battleType);
        Harness.untilFighting();
        // Survival starts the player at 1000 health.
        assertEquals(1000, battle.fighters[0].health);
        battle.fighters[0].health = 500;
        Harness.winRound();
        Harness.until("next fight", 3000, () -> battle.phase == 0 && battle.progress.fresh == 2 && screen.currentState == 2);
        // The player's health stays at 500 through winRound, so the saved health is at most 500;
        // the next fight starts at that plus 20.
        assertTrue(battle.savedHealth <= 500);
        assertEquals("health carried, plus the bonus", battle.savedHealth + 20, battle.fighters[0].health);
    }

    @Test
    public void survivalLostRunGoesFromTheCreditsToTheRanking() throws Exception {
        Harness.startBoughtMode(3);
        Harness.loseRound();
        Harness.until("game-over credits", 3000, () -> battle.phase == 9);
        Harness.until("what follows", 3000, () -> screen.currentState == 20 || screen.currentState == 28);
        // After survival's credits comes the ranking (state 20), not the info screen (state 28).
        assertEquals("the ranking, not the ending page", 20, screen.currentState);
    }
}
