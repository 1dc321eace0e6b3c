/*
 * Drives real fights through the shared Harness. practice() opens practice mode and keeps both
 * fighters, and closeIn walks the player into reach. Each test then presses keys, steps frames and
 * checks states, health, charge, the clock or round results. Positions are compared in fixed point
 * or shifted by 10 to pixels. The computer-round test and the ultimate test start a bought mode
 * instead of practice.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The fight: the player's moves in practice (where the computer stands still), the computer in 争霸. */
public class FightTest extends GameTest {
    Fighter player;
    Fighter enemy;

    private void practice() throws Exception {
        Harness.startPractice();
        player = battle.fighters[0];
        enemy = battle.fighters[1];
    }

    /** Walks the player up to the enemy: the direction key is held, not tapped (two taps dash). */
    private void closeIn() throws Exception {
        // Walks toward the enemy until the two positions are within 40 px of each other once
        // shifted to pixels.
        int key = enemy.posX > player.posX ? Harness.RIGHT : Harness.LEFT;
        screen.keyPressed(key);
        Harness.until("in reach", 500, () -> Math.abs(enemy.posX - player.posX) >> 10 <= 40);
        screen.keyReleased(key);
        // Waits for state 0 so the next key press starts an attack from standing.
        Harness.until("standing", 100, () -> player.state == 0);
    }

    @Test
    public void aLandedAttackLowersHealthAndCountsTheCombo() throws Exception {
        practice();
        assertEquals(1000, enemy.health);
        closeIn();
        Harness.press(Harness.FIRE);
        Harness.until("hit", 20, () -> enemy.health < 1000);
        // In practice, one landed hit costs 25 health and counts as the first combo hit.
        assertEquals(1000 - 25, enemy.health);
        assertEquals(1, player.comboHits);
    }

    @Test
    public void comboChainsOnlyWhileHitsLandAndItsLastHitKnocksDown() throws Exception {
        practice();
        closeIn();
        StringBuffer states = new StringBuffer();
        // Fire is tapped whenever an action ends or the player stands, so each press chains the
        // next hit. Each new state is recorded once in the comma list, and the wait ends on state
        // 5 or with the enemy in 17 or 18.
        Harness.until("third hit", 200, () -> {
            if (player.animationDone || player.state == 0) {
                screen.keyPressed(Harness.FIRE);
                screen.keyReleased(Harness.FIRE);
            }
            if (states.indexOf("," + player.state) < 0) {
                states.append(',').append(player.state);
            }
            return player.state == 5 || enemy.state == 18 || enemy.state == 17;
        });
        // On failure the message shows the states seen if the combo never reached state 4.
        assertTrue(states.toString(), states.indexOf(",4") >= 0);
        Harness.until("knocked down", 100, () -> enemy.knockedDown);
        // After the knockdown the player is set back to standing, so a lone press must open the
        // combo at state 3 again.
        player.setAction(0);
        Harness.frames(10);
        Harness.press(Harness.FIRE);
        assertEquals("a miss starts the combo again", 3, player.state);
    }

    @Test
    public void jumpsAndDoubleTapDashes() throws Exception {
        practice();
        Harness.press(Harness.UP);
        assertEquals(8, player.state);
        Harness.until("landed", 100, () -> player.state == 0);
        int x = player.posX;
        // Two quick RIGHT taps give dash state 25, which must cover more than 30 px (30 << 10 in
        // fixed point) in three frames.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT);
        assertEquals("dash forward", 25, player.state);
        Harness.frames(3);
        assertTrue(player.posX - x > 30 << 10);
        Harness.until("dash over", 100, () -> player.state == 0);
        // Key '1' is a backward jump: negative velX while in jump state 8.
        Harness.press('1');
        assertTrue("jump back", player.velX < 0 && player.state == 8);
    }

    /** Walking left stops with the 30 px body inside the wall; the right key taken at once walks back. */
    @Test
    public void walkingStopsAtTheWallAndTurnsWithTheHeldKey() throws Exception {
        practice();
        screen.keyPressed(Harness.LEFT);
        // updateMotion and syncPosition clamp the feet at half the 30 px width, which is x 15.
        Harness.until("at the wall", 500, () -> player.state == 1 && player.wallDistance(true) <= 0);
        Harness.frames(3);
        assertEquals("half the body from the wall", 15, player.posX >> 10);
        screen.keyReleased(Harness.LEFT);
        screen.keyPressed(Harness.RIGHT);
        Harness.frames(5);
        screen.keyReleased(Harness.RIGHT);
        assertTrue("walks right", player.posX >> 10 > 15);
    }

    /** A dead actor taken again for its kind before the list is compacted stands in it once. */
    @Test
    public void aReusedActorIsListedOnce() throws Exception {
        practice();
        // Kind 10 is taken, killed and taken again before updateAssets compacts the list, which
        // exercises the duplicate check in getActor.
        Actor dust = AssetLoader.getActor(10);
        dust.die();
        assertSame(dust, AssetLoader.getActor(10));
        int listed = 0;
        for (int i = 0; i < AssetLoader.count; i++) {
            if (AssetLoader.objects[i] == dust) {
                listed++;
            }
        }
        assertEquals(1, listed);
    }

    @Test
    public void guardBlocksUntilItsStaminaBreaks() throws Exception {
        practice();
        enemy.setAction(14);
        int blocks = 0;
        // Allows up to 40 attempts. Only presses that change stamina count as blocks, and health
        // must stay at 1000 while the guard holds.
        while (enemy.state == 14 && blocks < 40) {
            closeIn();
            int stamina = enemy.stamina;
            Harness.press(Harness.FIRE);
            Harness.frames(8);
            if (enemy.stamina != stamina) {
                blocks++;
            }
            if (enemy.state == 14) {
                assertEquals("a blocked hit does no damage", 1000, enemy.health);
            }
        }
        assertEquals("guard break", 15, enemy.state);
        assertTrue("stamina lasts many blocks", blocks >= 20);
    }

    @Test
    public void specialMoveFreezesTheFightAndItsShotsHit() throws Exception {
        practice();
        closeIn();
        Harness.press('7');
        assertEquals(31, player.state);
        // getFrameCounter counts animation ticks, so an unchanged value shows the actor was not
        // stepped during that frame.
        int tick = player.getFrameCounter();
        Harness.frame();
        assertEquals("the fight is frozen a moment", tick, player.getFrameCounter());
        Harness.until("shots fired", 200, () -> player.pendingShots > 0);
        Harness.until("shot lands", 200, () -> enemy.health < 1000);
        Harness.until("shots gone", 300, () -> player.pendingShots == 0);
    }

    @Test
    public void superNeedsFullChargeAndDarkensTheStage() throws Exception {
        practice();
        Harness.press('0');
        // The super is state 33. It must empty the charge stock and hold inputLock at 1 until the
        // stage effect ends.
        assertEquals(33, player.state);
        assertEquals(0, player.chargeStock);
        assertTrue(battle.effectActive);
        assertEquals(1, Actor.inputLock);
        Harness.until("effect over", 100, () -> !battle.effectActive);
        assertEquals(0, Actor.inputLock);
    }

    @Test
    public void landedHitsFillTheChargeUntilTheStockIsFull() throws Exception {
        practice();
        Harness.press('7');
        assertEquals("a special spends one stock", 2, player.chargeStock);
        // At 90, one hit fills the bar, which becomes a stock and resets the meter. With the stock
        // then full, a further hit leaves the meter at 0.
        player.chargeMeter = 90;
        enemy.onHit(player);
        assertEquals("a full bar adds a stock", 3, player.chargeStock);
        assertEquals(0, player.chargeMeter);
        enemy.onHit(player);
        assertEquals("a full stock takes no more charge", 0, player.chargeMeter);
    }

    @Test
    public void practiceHealsTheIdleFighters() throws Exception {
        practice();
        closeIn();
        Harness.press(Harness.FIRE);
        Harness.until("hit", 20, () -> enemy.health < 1000);
        // Practice must refill the hit fighter's health once it is left alone.
        Harness.until("healed", 200, () -> enemy.health >= 1000);
    }

    @Test
    public void computerAttacksAndKnockoutDecidesTheRound() throws Exception {
        Harness.startBoughtMode(2);
        Harness.untilFighting();
        player = battle.fighters[0];
        assertEquals(99, MathUtil.getTimeLeft());
        Harness.until("computer hits", 2000, () -> player.health < 1000);
        Harness.until("the clock runs", 100, () -> MathUtil.getTimeLeft() < 99);
        // With one health left, the next computer hit ends the round by knockout. Health must
        // floor at 0, then be full again for the next round.
        player.health = 1;
        Harness.until("K.O.", 2000, () -> battle.resultShowing);
        assertEquals(0, player.health);
        Harness.untilRoundOver();
        assertEquals(1, battle.progress.enemyWins);
        assertEquals(1, battle.progress.round);
        assertEquals("next round at full health", 1000, battle.fighters[0].health);
    }

    @Test
    public void timeUpGivesTheRoundToTheHealthier() throws Exception {
        practice();
        player.health = 900;
        // One second is 20 frames. At time up the player, at 900 health, must lose the round to
        // the computer.
        MathUtil.setTimer(1);
        MathUtil.startTimer();
        Harness.until("time up", 100, () -> battle.resultShowing);
        Harness.until("result", 200, () -> battle.subPhase == 1);
        assertEquals("the computer wins on health", 1, battle.resultType);
    }

    /** 杨志's and 孙二娘's 终极必杀 (key 9), bought, each land more than once on an enemy standing next to them. */
    @Test
    public void ultimatesOfYangZhiAndSunErniangHitMoreThanOnce() throws Exception {
        int[] generals = {5, 4};
        for (int g = 0; g < generals.length; g++) {
            // Each pass sets purchaseFlags[3], moves the cursor right until its slot holds the
            // wanted general, and starts the fight.
            GameScreen.purchaseFlags[3] = 1;
            Harness.toHeroSelection(2);
            while (BattleScene.slotOrder[battle.cursor] != generals[g]) {
                Harness.press(Harness.RIGHT);
            }
            Harness.press(Harness.FIRE);
            Harness.untilFighting();
            player = battle.fighters[0];
            enemy = battle.fighters[1];
            player.setFacing(1);
            enemy.setAction(0);
            // The enemy stands 25 px in front of the player, who has a full stock, so key 9 must
            // start the ultimate in state 29.
            enemy.posX = player.posX + (25 << 10);
            player.chargeStock = player.maxChargeStock;
            Harness.press('9');
            assertEquals(29, player.state);
            int hits = 0;
            // Steps one frame per pass while the ultimate runs in states 29 or 30, counting each
            // drop in the enemy's health as one hit.
            for (int health = enemy.health; player.state == 29 || player.state == 30; Harness.frame()) {
                if (enemy.health < health) {
                    hits++;
                    health = enemy.health;
                }
            }
            assertTrue("kind " + player.kind + " hit " + hits + " times", hits > 1);
        }
    }
}
