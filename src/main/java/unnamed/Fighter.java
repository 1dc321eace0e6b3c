/*
 * Implements one combatant in a two-fighter duel, driven once per tick through update.
 * updateTimers advances physics, animation, meters and counters; handleInput then reads keys when
 * this fighter is player-controlled; finally updateAI runs either the CPU decision machine in
 * think or the input-free thinkLimited. Every transition goes through setAction, which picks
 * damage with chooseAttack, sets velocity, animation and attack flags, and stores the action
 * number in state, which the state machines switch on the next tick. onHit resolves incoming hits:
 * while in state 14 it blocks against stamina, and otherwise it takes damage, charge and rage and
 * chooses stun, launch or knockout. The opponent is the other entry of
 * GameScreen.gameState.fighters, and projectiles carry this fighter as owner so their hits credit
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Positions and velocities are fixed-point with 10 fractional bits, so 5120 is 5 pixels and 61440
 * is 60 pixels; many constants below are in those units.
 */
public final class Fighter extends Actor {
	/**
	 * Shared by every fighter: while true, update skips key handling and updateAI runs
	 * thinkLimited instead of think.
	 */
	public static boolean controlsOff = false;
	public boolean inputLocked;
	/**
	 * Opponent pinned by the throw in state 11 when it was in range on the last frame; null when
	 * the throw caught nothing.
	 */
	public Fighter grabTarget;
	/**
	 * Ticks to stay down in state 19 before getting up; onHit sets 45 when a hit with attack flag
	 * 128 floors this fighter.
	 */
	public int delay;
	/**
	 * When set, the first ground contact in state 18 spawns a dust actor and clears the flag, so
	 * the dust appears once.
	 */
	public boolean spawnPending;
	/**
	 * Stun length for state 15. setAction(15) sets 7 and the test uses a post-decrement, so the
	 * values 7 through 0 pass and the ninth tick, seeing -1, returns to idle.
	 */
	public int countdown;
	/**
	 * Real health, 1000 after startMatch; onHit clamps it at 0, while tickGrab subtracts from it
	 * directly.
	 */
	public int health;
	/**
	 * Value the health bar drains toward. States 0, 1, 2 and 18 copy health into it, and onHit
	 * only updates it on a clamp to zero, so during a combo the bar holds and drops once the
	 * fighter is back in one of those states.
	 */
	public int healthTarget;
	/**
	 * Drawn health: updateTimers lowers it by 24 per tick toward healthTarget, e.g. from 1000 to a
	 * target of 940 in three ticks (976, 952, then clamped to 940).
	 */
	public int displayedHealth;
	/**
	 * Progress toward the next charge stock, 0 to 100; addCharge turns a full meter into a stock
	 * and stops filling once chargeStock reaches maxChargeStock.
	 */
	public int chargeMeter;
	/**
	 * Set to 1000 by the super (action 33) and lowered by 5 per tick, so it stays positive for 200
	 * ticks. While it is positive, the stock-costing specials can start even with chargeStock at
	 * 0, and their decrement then clamps at 0.
	 */
	public int cooldown;
	public int chargeStock;
	/**
	 * Step counter for multi-step actions. setAction zeroes it for actions 25, 26, 28, 29, 30 and
	 * 32, and the combo and special helpers advance it.
	 */
	public int stage;
	/**
	 * Tick counter inside one stage of tickApproach, tickGrab and tickCharge.
	 */
	public int tick;
	public int maxChargeStock = 3;
	/**
	 * Incremented each time this fighter spawns a projectile, beam or pillar through the fire and
	 * spawn helpers. isBusy treats any positive value as busy, which keeps a CPU opponent holding
	 * its guard in state 14.
	 */
	public int pendingShots;
	/**
	 * Counts hits taken while not on the ground; neutral and knockdown states reset it to 0.
	 */
	public int evadeCount;
	/**
	 * Rises by 700 per damaging hit while it lies in 0..99999, and decays by 10 per tick only
	 * while it lies in 1..10000, so once above 10000 it stays there. From then on each grounded
	 * hit launches this fighter, and the get-up enters state 16, which sets rage to -1 to block
	 * further gain until setAction(0) restores 0.
	 */
	public int rage;
	/**
	 * Guard endurance from 0 to 10000: each blocked hit drains 500 and each tick restores 8, so
	 * twenty blocks with no recovery empty it and break the guard.
	 */
	public int stamina;
	/**
	 * Counts ticks in state 16; that state ends on the 31st tick.
	 */
	private int waitTimer;
	/**
	 * Base damage of the current action, picked by chooseAttack and read through getDamage with
	 * combo scaling.
	 */
	private int damage;
	/**
	 * Set when an own strike connects. It opens a 20-tick window in which another attack press
	 * advances comboIndex instead of restarting the chain at the first strike.
	 */
	public boolean guarding;
	public int guardTimer;
	/**
	 * Position in the three-strike chain: 0, 1 and 2 map to actions 3, 4 and 5, then wrap back to
	 * 0.
	 */
	public int comboIndex;
	/**
	 * Selects the key-driven path: when true, update reads keys and updateAI runs thinkLimited.
	 */
	public boolean humanControlled;
	/**
	 * Direction code of the last single tap, kept while pendingKeyTimer runs so that a second tap
	 * of the same code triggers a dash.
	 */
	private byte pendingKey;
	private byte pendingKeyTimer;
	/**
	 * Per-difficulty chance out of 1000 that the CPU acts on an idle tick; 200 is about one tick
	 * in five.
	 */
	public static final int[] aggressionChances = {200, 200, 200};
	/**
	 * Ticks spent in state 14; the guard is held for at least 8 ticks.
	 */
	public int idleTicks;
	/**
	 * Direction of the current jump (0 left, 1 right, 2 straight up). Together with attackCount it
	 * lets startAttack ignore a call for a different side while attackCount is 1.
	 */
	public int lastAttackSide;
	public int attackCount;
	/**
	 * Upward speed that startAttack gives a jump, applied as velY = -knockback.
	 */
	public static int knockback = 25000;
	/**
	 * Pixel thresholds for isNear: the CPU strikes inside nearDistance and mixes leaps, specials
	 * and jumps inside farDistance.
	 */
	public static int nearDistance = 50;
	public static int farDistance = 110;
	/**
	 * Start position and signed length of a CPU leap. isPastTarget ends the walk once |posX -
	 * jumpStartX| reaches |jumpForce|, so 61440 stops the walk after 60 pixels.
	 */
	public int jumpStartX;
	public int jumpForce;
	/**
	 * Counter and phase for tickPracticeHeal in battle type 5: phase 0 waits out idleCounter, and
	 * phase 1 refills health.
	 */
	public int idleCounter;
	public int phase;
	/**
	 * Enemy that updateTimers attaches to this fighter every tick; it must be assigned before the
	 * first update.
	 */
	public Enemy companion;
	/**
	 * Optional marker actor that updateShadow places above the fighter in battle type 6; it may be
	 * null.
	 */
	public Enemy shadow;

	/**
	 * Converts the fixed-point position to screen space and draws the sprite; nothing is drawn for
	 * culled or hidden fighters.
	 */
	public final void draw(RenderContext renderContext, Graphics graphics) {
		if (isCulled())
			return;
		if (hidden)
			return;

		// 坐标为定点数，>> 10 转为像素
		int drawX = (posX >> 10) - Camera.getCameraX() + Camera.screenX;
		// posZ is shifted to pixels and added to the vertical coordinate, so it moves the sprite
		// vertically on top of posY.
		int drawY = (posY >> 10) + (posZ >> 10) - Camera.getCameraY() + Camera.screenY;
		boolean isAttackAnim = state == 33;
		// During the super (state 33), frames 1 to 3 draw a 320-pixel-tall column from
		// Camera.screenY, stacked from rectangles centred on drawX, each narrower than the last
		// and in its own colour. The column is 50 pixels wide at frame 1, 38 at frame 2 and 8 at
		// frame 3, so it shrinks as the animation plays.
		if (isAttackAnim) {
			switch (frame) {
				case 1:
					graphics.setColor(13313024);
					graphics.fillRect(drawX - 15 - 10, Camera.screenY, 50, 320);
					graphics.setColor(13850125);
					graphics.fillRect(drawX - 15 - 10, Camera.screenY, 50, 320);
					graphics.setColor(16217858);
					graphics.fillRect(drawX - 12 - 10, Camera.screenY, 44, 320);
					graphics.setColor(16302104);
					graphics.fillRect(drawX - 10 - 10, Camera.screenY, 40, 320);
					graphics.setColor(16711344);
					graphics.fillRect(drawX - 6 - 10, Camera.screenY, 32, 320);
					graphics.setColor(16645628);
					graphics.fillRect(drawX - 3 - 10, Camera.screenY, 27, 320);
					break;
				case 2:
				case 3:
					switch (frame) {
						case 2:
							graphics.setColor(16217858);
							graphics.fillRect(drawX - 9 - 10, Camera.screenY, 38, 320);
							graphics.setColor(16302104);
							graphics.fillRect(drawX - 7 - 10, Camera.screenY, 34, 320);
							graphics.setColor(16711344);
							graphics.fillRect(drawX - 5 - 10, Camera.screenY, 30, 320);
							graphics.setColor(16645628);
							graphics.fillRect(drawX - 3 - 10, Camera.screenY, 27, 320);
							break;
						case 3:
							graphics.setColor(16217858);
							graphics.fillRect(drawX - 4, Camera.screenY, 8, 320);
							graphics.setColor(16302104);
							graphics.fillRect(drawX - 3, Camera.screenY, 6, 320);
							graphics.setColor(16711344);
							graphics.fillRect(drawX - 2, Camera.screenY, 4, 320);
							graphics.setColor(16645628);
							graphics.fillRect(drawX - 1, Camera.screenY, 2, 320);
							break;
					}
					break;
			}
		}

		// Kind 45 draws at half the computed screen coordinates, screen origin included;
		// drawOffsetX is added after the halving.
		if (kind == 45) {
			drawX >>= 1;
			drawY >>= 1;
		}

		drawSprite(renderContext, drawX + drawOffsetX, drawY, flipped, false);
	}

	/**
	 * Adds to the meter only while a stock is free; a full meter becomes one stock and restarts at
	 * 0, discarding the overflow. E.g. 95 + 10 with 1 of 3 stocks gives meter 0 and 2 stocks; with
	 * the stock already full, the meter stays where it is, capped at 100.
	 */
	private void addCharge(int amount) {
		if (chargeStock < maxChargeStock)
			chargeMeter += amount;
		if (chargeMeter >= 100 && chargeStock < maxChargeStock) {
			chargeMeter = 0;
			chargeStock++;
		} else if (chargeMeter > 100) {
			chargeMeter = 100;
		}
	}

	/**
	 * Full stamina; used on reset and after a guard break.
	 */
	private void resetStamina() {
		stamina = 10000;
	}

	/**
	 * Cost of one blocked hit, floored at 0 so isExhausted reports true once the pool is spent.
	 */
	private void drainStamina() {
		stamina -= 500;
		if (stamina < 0)
			stamina = 0;
	}

	private void regenStamina() {
		if (stamina < 10000)
			stamina += 8;
	}

	private boolean isExhausted() {
		return stamina <= 0;
	}

	/**
	 * Scales the base damage down once this fighter has landed more than 6 hits in a combo, using
	 * damage * 6 / comboHits, never below 1. With damage 27 and comboHits 9 this gives 162 / 9 =
	 * 18; with comboHits 200 the quotient is 0 and 1 is returned.
	 */
	public final int getDamage() {
		if (comboHits > 6) {
			int scaled;
			return (scaled = damage * 6 / comboHits) > 0 ? scaled : 1;
		}
		return damage;
	}

	/**
	 * Sets damage from a per-kind table for kinds 28 to 33. Actions 3, 4, 5 and 9 (strikes and the
	 * air attack), 28 (rush), 30 (special) and 32 (projectile special) get their own values, and
	 * any other action gets 10. For other kinds, damage keeps its previous value. Because
	 * setAction calls this first, damage for these kinds matches the action just entered, movement
	 * included.
	 */
	private void chooseAttack(int action) {
		switch (kind) {
			case 28:
				switch (action) {
					case 3:
					case 4:
					case 5:
					case 9:
						damage = 27;
						break;
					case 28:
						damage = 38;
						break;
					case 30:
						damage = 48;
						break;
					case 32:
						damage = 30;
						break;
					default:
						damage = 10;
						break;
				}
				return;
			case 29:
				switch (action) {
					case 3:
					case 4:
					case 5:
					case 9:
						damage = 25;
						break;
					case 28:
						damage = 31;
						break;
					case 30:
						damage = 41;
						break;
					case 32:
						damage = 28;
						break;
					default:
						damage = 10;
						break;
				}
				return;
			case 30:
				switch (action) {
					case 3:
					case 4:
					case 5:
					case 9:
						damage = 29;
						break;
					case 28:
						damage = 35;
						break;
					case 30:
						damage = 45;
						break;
					case 32:
						damage = 32;
						break;
					default:
						damage = 10;
						break;
				}
				return;
			case 31:
				switch (action) {
					case 3:
					case 4:
					case 5:
					case 9:
						damage = 26;
						break;
					case 28:
						damage = 34;
						break;
					case 30:
						damage = 44;
						break;
					case 32:
						damage = 31;
						break;
					default:
						damage = 10;
						break;
				}
				return;
			case 32:
				switch (action) {
					case 3:
					case 4:
					case 5:
					case 9:
						damage = 28;
						break;
					case 28:
						damage = 33;
						break;
					case 30:
						damage = 43;
						break;
					case 32:
						damage = 31;
						break;
					default:
						damage = 10;
						break;
				}
				return;
			case 33:
				switch (action) {
					case 3:
					case 4:
					case 5:
					case 9:
						damage = 30;
						break;
					case 28:
						damage = 36;
						break;
					case 30:
						damage = 46;
						break;
					case 32:
						damage = 33;
						break;
					default:
						damage = 10;
						break;
				}
				break;
		}
	}

	/**
	 * entityType 1 lets onHit cast an attacker back to Fighter to credit it with charge.
	 */
	public Fighter() {
		entityType = 1;
	}

	public final void playAction(int action, boolean loop, boolean resetFrames) {
		super.playAction(action, loop, resetFrames);
	}

	/**
	 * Resets the base actor, enters action 22 and clears hitbox, knockdown, rage, stamina and
	 * super cooldown; charge and health are left to startMatch.
	 */
	public final void reset() {
		super.reset();
		setAction(22);
		hitboxActive = false;
		knockedDown = false;
		rage = 0;
		resetStamina();
		cooldown = 0;
	}

	/**
	 * Mode 0 restores health and gives three stocks with an empty meter; mode 1 restores only
	 * health; other modes keep the current health. The displayed bar and its target are then set
	 * equal to health, so no drain animation plays.
	 */
	public final void startMatch(int mode) {
		switch (mode) {
			case 0:
				health = 1000;
				chargeMeter = 0;
				chargeStock = 3;
				break;
			case 1:
				health = 1000;
				break;
		}
		displayedHealth = health;
		healthTarget = displayedHealth;
	}

	/**
	 * Turning the window on always restarts it at 20 ticks; turning it off leaves guardTimer
	 * unchanged.
	 */
	private void setGuarding(boolean guarding) {
		this.guarding = guarding;
		if (guarding) {
			guardTimer = 20;
		}
	}

	/**
	 * Counts the window down; at 0 it clears guarding again on every later tick.
	 */
	private void tickGuard() {
		if (guardTimer > 0) {
			guardTimer--;
		} else {
			setGuarding(false);
		}
	}

	/**
	 * Central transition. chooseAttack runs first so damage matches the new action before any hit
	 * is checked. Each case then sets velocity, gravity, animation and attack flags, and state is
	 * written last, even for action numbers that have no case here.
	 */
	public final void setAction(int action) {
		chooseAttack(action);
		switch (action) {
			case 0:
				velX = 0;
				// Returning to idle ends the rage lockout that state 16 starts by setting rage to
				// -1.
				if (rage < 0) {
					rage = 0;
				}
				gravity = 3000;
				playAction(0, true, true);
				break;
			case 1:
				syncPosition();
				// Walk animation 1 plays when velX points the way the fighter faces, and 2 when it
				// points away; e.g. facing -1 with velX -5120 gives animation 1.
				if (facing == -1) {
					if (velX < 0) {
						playAction(1, true, true);
					} else {
						playAction(2, true, true);
					}
				} else {
					if (velX > 0) {
						playAction(1, true, true);
					} else {
						playAction(2, true, true);
					}
				}
				break;
			case 2:
				velX = 0;
				// First strike of the chain; comboIndex restarts so that the next press continues
				// from the beginning.
				comboIndex = 0;
				setGuarding(false);
				playAction(20, false, true);
				setAttackFlags(41);
				break;
			case 3:
				velX = 0;
				setGuarding(false);
				playAction(20, false, true);
				setAttackFlags(57);
				break;
			case 4:
				velX = 0;
				setGuarding(false);
				playAction(21, false, true);
				setAttackFlags(57);
				break;
			case 5:
				velX = 0;
				setGuarding(false);
				playAction(22, false, true);
				setAttackFlags(42);
				break;
			case 6:
				velX = 0;
				break;
			case 7:
				// Kinds 4 to 6 slide forward at 4000 per tick in this state; other kinds stand
				// still.
				if (kind == 4 || kind == 5 || kind == 6) {
					velX = facing == -1 ? -4000 : 4000;
				} else {
					velX = 0;
				}
				break;
			case 8:
				gravity = 3000;
				syncPosition();
				playAction(3, true, true);
				break;
			case 9:
				setAttackFlags(41);
				gravity = 3000;
				playAction(4, true, false);
				break;
			case 10:
				velX = 0;
				break;
			case 11:
				velX = 0;
				GameScreen.playMusic(1);
				break;
			case 12:
				velX = 0;
				break;
			case 13:
				playAction(18, true, false);
				break;
			case 14:
				// Guard state: onHit treats hits taken here as blocks, and resetting idleTicks
				// restarts the minimum hold.
				velX = 0;
				idleTicks = 0;
				playAction(7, true, true);
				break;
			case 15:
				// Stun: the state machines return to idle once this countdown runs out.
				countdown = 7;
				playAction(8, true, false);
				break;
			case 16:
				// rage -1 blocks rage gain in onHit until the next setAction(0); waitTimer counts
				// the 31 ticks this state lasts.
				rage = -1;
				waitTimer = 0;
				knockedDown = false;
				playAction(16, false, true);
				break;
			case 17:
				gravity = 3000;
				playAction(14, true, false);
				break;
			case 18:
				playAction(9, true, false);
				break;
			case 19:
				syncPosition();
				if (delay == 0) {
					delay = 0;
				}
				playAction(14, true, false);
				break;
			case 20:
				playAction(15, true, false);
				break;
			case 21:
				playAction(42, true, false);
				break;
			case 22:
				playAction(17, true, false);
				break;
			case 23:
				velX = 0;
				playAction(8, true, false);
				break;
			case 25:
				// Dash toward facing at 17000 per tick with gravity off; an airborne dash also
				// stops vertical motion. stage counts the dash ticks for the state machines.
				gravity = 0;
				if (!onGround) {
					velY = 0;
				}
				velX = facing == -1 ? -17000 : 17000;
				playAction(5, true, false);
				stage = 0;
				// Effect actor 39 appears 200 fixed-point units (under a pixel) on the side
				// opposite facing and is flipped to match the dash direction.
				Actor particle = AssetLoader.getActor(39);
				particle.posY = posY;
				boolean facingLeft = facing == -1;
				particle.posX = facingLeft ? posX + 200 : posX - 200;
				if (facingLeft) {
					particle.flipped = true;
				} else {
					particle.flipped = false;
				}
				break;
			case 26:
				// Back dash: like 25, but velX points away from facing and the effect is flipped
				// the other way.
				gravity = 0;
				if (!onGround) {
					velY = 0;
				}
				velX = facing == 1 ? -17000 : 17000;
				playAction(6, true, false);
				stage = 0;
				particle = AssetLoader.getActor(39);
				particle.posY = posY;
				facingLeft = facing == -1;
				particle.posX = facingLeft ? posX + 200 : posX - 200;
				if (facingLeft) {
					particle.flipped = false;
				} else {
					particle.flipped = true;
				}
				break;
			case 27:
				// Rush startup: four ticks of invulnerability, an effect 60000 units above the
				// feet and a colour flash; when the animation ends, the state machines enter 28.
				velX = 0;
				invulnTimer = 4;
				playAction(25, true, true);
				Actor dashEffect = AssetLoader.getActor(34);
				dashEffect.posX = posX;
				dashEffect.posY = posY - 60000;
				AssetLoader.startEffect(3);
				GameScreen.gameState.startColorFlash(9, 0);
				break;
			case 28:
				// Rush: moves forward 5 pixels per tick and starts the per-kind combo helper at
				// stage 0.
				velX = facing == -1 ? -5120 : 5120;
				setAttackFlags(825);
				playAction(26, true, false);
				stage = 0;
				break;
			case 29:
				// Special startup with a per-kind animation; the state machines move to 30 on the
				// second tick.
				velX = 0;
				invulnTimer = 4;
				stage = 0;
				switch (kind) {
					case 28:
						playAction(30, true, true);
						break;
					case 29:
						playAction(31, true, true);
						break;
					case 30:
						playAction(30, true, true);
						break;
					case 31:
						playAction(29, true, true);
						break;
					case 32:
						playAction(29, true, true);
						break;
					case 33:
						playAction(29, true, true);
						break;
				}
				Actor chargeEffect = AssetLoader.getActor(34);
				chargeEffect.posX = posX;
				chargeEffect.posY = posY - 60000;
				AssetLoader.startEffect(3);
				GameScreen.gameState.startColorFlash(9, 0);
				break;
			case 30:
				// Special proper, by kind. Kinds 29 and 30 dash forward at 17000. Kind 31 fires
				// two kind-48 shots, one each way at 6000, owned by this fighter so their hits
				// credit it; these two do not add to pendingShots. Kind 33 sets nothing here
				// because tickCharge drives it.
				switch (kind) {
					case 28:
						playAction(31, true, true);
						setAttackFlags(828);
						break;
					case 29:
						playAction(32, true, true);
						velX = facing == -1 ? -17000 : 17000;
						setAttackFlags(392);
						break;
					case 30:
						playAction(31, true, true);
						velX = facing == -1 ? -17000 : 17000;
						setAttackFlags(874);
						break;
					case 31:
						playAction(30, true, true);
						Actor rightShot = AssetLoader.getActor(48);
						rightShot.posY = posY;
						rightShot.posX = posX;
						rightShot.velX = 6000;
						rightShot.setFacing(1);
						((Enemy) rightShot).owner = this;
						Actor leftShot = AssetLoader.getActor(48);
						leftShot.posY = posY;
						leftShot.posX = posX;
						leftShot.velX = -6000;
						leftShot.setFacing(-1);
						((Enemy) leftShot).owner = this;
						break;
					case 32:
						playAction(30, true, true);
						setAttackFlags(812);
						break;
				}
				stage = 0;
				break;
			case 31:
				// Projectile special startup; the state machines move to 32 when the animation
				// ends.
				invulnTimer = 4;
				velX = 0;
				playAction(23, true, true);
				Actor burstEffect = AssetLoader.getActor(34);
				burstEffect.posX = posX;
				burstEffect.posY = posY - 60000;
				AssetLoader.startEffect(3);
				GameScreen.gameState.startColorFlash(9, 0);
				break;
			case 32:
				// Each of the six kinds plays animation 24; the per-kind firing pattern runs in
				// state 32 of the state machines.
				switch (kind) {
					case 28:
						playAction(24, true, false);
						break;
					case 29:
						playAction(24, true, false);
						break;
					case 30:
						playAction(24, true, false);
						break;
					case 31:
						playAction(24, true, false);
						break;
					case 32:
						playAction(24, true, false);
						break;
					case 33:
						playAction(24, true, false);
						break;
				}
				stage = 0;
				break;
			case 33:
				// Super: empties chargeStock, sets cooldown so stock-free specials stay usable for
				// 200 ticks, grants four ticks of invulnerability and shows the screen effect at
				// this fighter's index; draw adds the light column in frames 1 to 3.
				invulnTimer = 4;
				cooldown = 1000;
				chargeStock = 0;
				playAction(13, true, false);
				GameScreen.gameState.showSuperEffect(index, posX, posY);
				setAttackFlags(1794);
				break;
		}
		state = action;
	}

	public final void update() {
		// Timers and physics run first, then key handling and walking for a player-controlled
		// fighter, then the state machine, so states see this tick's input and motion.
		updateTimers();
		// 玩家控制：读取按键并移动
		if (humanControlled && !controlsOff && inputLock == 0) {
			handleInput();
			escapeCorner();
		}
		updateAI();
	}

	private void updateTimers() {
		// Advances motion and animation, then the guard window, stamina, cooldown,
		// invulnerability, rage decay and the displayed health bar.
		updateMotion();
		updateAnimation();
		tickGuard();
		regenStamina();
		if (cooldown > 0) {
			cooldown -= 5;
		}
		if (invulnTimer > 0) {
			invulnTimer--;
		}
		// Rage above 10000 is not decayed, so a fighter past that line keeps its launch-on-hit
		// behaviour until state 16 resets it.
		if (rage <= 10000 && rage > 0) {
			rage -= 10;
			if (rage < 0) {
				rage = 0;
			}
		}
		if (displayedHealth > healthTarget) {
			displayedHealth -= 24;
			if (displayedHealth < healthTarget)
				displayedHealth = healthTarget;
		}
		// Battle type 5: health refills after a pause, and the stock is held full with an empty
		// meter every tick.
		if (GameScreen.gameState.battleType == 5) {
			tickPracticeHeal();
			chargeStock = maxChargeStock;
			chargeMeter = 0;
		}
		companion.attachTo(this);
	}

	private void handleInput() {
		// A tap of code 3 or 4 sets a 3-tick timer that runs 3, 2, 1, 0 over the following ticks
		// and clears pendingKey on the fifth, so the second tap must come within four ticks.
		if (pendingKeyTimer > 0)
			pendingKeyTimer--;
		else
			pendingKey = 0;
		GameScreen screen = GameScreen.getInstance();
		switch (GameScreen.pollKey(0)) {
			case 1:
				// Code 1: a straight jump (side 2 keeps the current velX) from idle or walk.
				if (state == 0 || state == 1) {
					attackCount = 0;
					startAttack(2);
					break;
				} else if (state == 8 && attackCount == 1) {
					break;
				}
				break;
			case 2:
				// Rush costs one stock. It is allowed with a stock in hand or during the
				// post-super cooldown, and only from idle or walk.
				if (chargeStock <= 0 && cooldown <= 0) {
					break;
				}
				if (state == 0 || state == 1) {
					setAction(27);
					--chargeStock;
					if (chargeStock < 0) {
						chargeStock = 0;
					}
				}
				break;
			case 3:
				// 连按两次同一方向键
				if (pendingKey == 3) {
					// Code 3 always dashes left: facing -1 makes action 25 go left, and facing 1
					// makes action 26 go left. Code 4 mirrors this to the right.
					pendingKey = 0;
					if (state == 0 || state == 1 || state == 8 || state == 14) {
						if (facing == -1) {
							setAction(25);
						} else {
							setAction(26);
						}
					}
					break;
				} else {
					pendingKey = 3;
					pendingKeyTimer = 3;
					break;
				}
			case 4:
				if (pendingKey == 4) {
					pendingKey = 0;
					if (state == 0 || state == 1 || state == 8 || state == 14) {
						if (facing == 1) {
							setAction(25);
						} else {
							setAction(26);
						}
					}
					break;
				} else {
					pendingKey = 4;
					pendingKeyTimer = 3;
					break;
				}
			case 5:
			case 53:
				// Chaining from a strike waits for the animation to finish and the frame counter
				// to pass 2. comboIndex advances only inside the window opened by guarding;
				// otherwise the chain restarts at action 3. A press during state 5 does nothing.
				if (state == 2 || state == 3 || state == 4) {
					if (animationDone && getFrameCounter() > 2) {
						if (guarding) {
							if (++comboIndex > 2) {
								comboIndex = 0;
							}
						} else {
							comboIndex = 0;
						}
						switch (comboIndex) {
							case 1:
								setAction(4);
								break;
							case 2:
								setAction(5);
								break;
							default:
								setAction(3);
								break;
						}
					}
				} else if (state != 0 && state != 1 && state != 25 && state != 26) {
					// A press while airborne becomes the air attack.
					if (state == 8) {
						setAction(9);

						break;
					}
				} else {
					if (guarding) {
						if (++comboIndex > 2) {
							comboIndex = 0;
						}
					} else {
						comboIndex = 0;
					}
					// Gravity is restored because the press may come from a dash, which turns
					// gravity off.
					gravity = 3000;
					switch (comboIndex) {
						case 1:
							setAction(4);
							break;
						case 2:
							setAction(5);
							break;
						default:
							setAction(3);
							break;
					}
				}
				break;
			case 48:
				// Super needs a full stock and idle, walk or air state. Outside battle type 5 it
				// is also gated by purchaseFlags, and when blocked, showPurchaseTip is called
				// instead.
				if (GameScreen.gameState.battleType != 5) {
					if ((state == 0 || state == 1 || state == 8) && chargeStock == maxChargeStock) {
						if (GameScreen.purchaseFlags[1] == 0) {
							setAction(33);
						} else if (GameScreen.purchaseFlags[2] == 1) {
							setAction(33);
						} else {
							screen.showPurchaseTip();
						}
					}
					break;
				}
				if ((state == 0 || state == 1 || state == 8) && chargeStock == maxChargeStock) {
					setAction(33);
				}
				break;
			// Code 49 jumps to the left and code 51 to the right.
			case 49:
				if (state == 0 || state == 1) {
					attackCount = 0;
					startAttack(0);
				}
				break;
			case 51:
				if (state == 0 || state == 1) {
					attackCount = 0;
					startAttack(1);
					break;
				} else if (state == 8 && attackCount == 1) {
					break;
				}
				break;
			// Projectile special (31), with the same cost rule as the rush.
			case 55:
				if (chargeStock <= 0 && cooldown <= 0) {
					break;
				}
				if (state == 0 || state == 1) {
					setAction(31);
					--chargeStock;
					if (chargeStock < 0) {
						chargeStock = 0;
					}
				}
				break;
			// Special 29 needs stock or cooldown and idle or walk. Outside battle type 5,
			// purchaseFlags can block it with showPurchaseTip, in which case no stock is spent.
			case 57:
				if (chargeStock <= 0 && cooldown <= 0) {
					break;
				}
				if (state != 0 && state != 1) {
					break;
				}
				if (GameScreen.gameState.battleType != 5 && GameScreen.purchaseFlags[1] != 0 && GameScreen.purchaseFlags[3] != 1) {
					screen.showPurchaseTip();
					break;
				}
				setAction(29);
				--chargeStock;
				if (chargeStock < 0) {
					chargeStock = 0;
				}
				break;
		}
	}

	/**
	 * True with chance aggressionChances[difficulty] out of the randomInt range;
	 * BattleScene.difficulty must be 0 to 2 to index the array.
	 */
	private static boolean rollAggression() {
		return MathUtil.randomInt(0, 1000) < aggressionChances[BattleScene.difficulty];
	}

	private void updateAI() {
		// Player-controlled or locked fighters get thinkLimited, which only advances states;
		// otherwise the CPU decision logic in think runs.
		if (humanControlled || controlsOff || inputLock != 0) {
			thinkLimited();
			return;
		}
		think();
	}

	// 电脑控制的状态机
	private void think() {
		// In battle type 5, the decision and attack states break without acting, while stun,
		// knockdown and get-up states (15 to 20) still run so the CPU can recover.
		updateShadow();
		switch (state) {
			case 0:
				// Neutral clears the opponent's combo count and this fighter's evadeCount, and
				// lets the health bar catch up with real health.
				getOpponent().comboHits = 0;
				evadeCount = 0;
				healthTarget = health;
				faceOpponent();
				// Only about one tick in five acts; the rest just keep facing the opponent.
				if (!rollAggression()) {
					break;
				}
				// 50% chance to fire the super when the stock is full.
				if (MathUtil.randomInt(0, 100) < 50) {
					if (chargeStock == maxChargeStock) {
						if (GameScreen.gameState.battleType != 5) {
							setAction(33);
							return;
						}
						break;
					}
				}
				// If the opponent is attacking or has shots out, 50% chance to guard.
				if (getOpponent().isBusy() && MathUtil.randomInt(0, 100) < 50) {
					if (GameScreen.gameState.battleType != 5) {
						setAction(14);
						return;
					}
					break;
				}
				// Inside 50 pixels: 60% strike; otherwise 60% a stock special (29); otherwise a
				// 60-pixel leap back.
				if (isNear(nearDistance)) {
					if (MathUtil.randomInt(0, 100) < 60) {
						if (GameScreen.gameState.battleType != 5) {
							setAction(3);
							return;
						}
						break;
					}
					if (MathUtil.randomInt(0, 100) < 60) {
						if (GameScreen.gameState.battleType != 5 && (chargeStock > 0 || cooldown > 0)) {
							--chargeStock;
							if (chargeStock < 0) {
								chargeStock = 0;
							}
							setAction(29);
							return;
						}
						break;
					}
					if (GameScreen.gameState.battleType != 5) {
						// A negative force makes leap walk away from facing, which is away from
						// the opponent since faceOpponent just ran.
						leap(-61440);
						return;
					}
					break;
				}
				// Inside 110 pixels: 30% a 60-pixel leap in. Otherwise 60% a special, chosen as
				// 50% action 31, then 50% action 29, else 27. Otherwise a jump toward the
				// opponent.
				if (isNear(farDistance)) {
					if (MathUtil.randomInt(0, 100) < 30) {
						if (GameScreen.gameState.battleType != 5) {
							leap(61440);
							return;
						}
						break;
					}
					if (MathUtil.randomInt(0, 100) < 60) {
						if (MathUtil.randomInt(0, 100) < 50) {
							if (GameScreen.gameState.battleType != 5 && (chargeStock > 0 || cooldown > 0)) {
								--chargeStock;
								if (chargeStock < 0) {
									chargeStock = 0;
								}
								setAction(31);
								return;
							}
							break;
						}
						if (MathUtil.randomInt(0, 100) < 50) {
							if (GameScreen.gameState.battleType != 5 && (chargeStock > 0 || cooldown > 0)) {
								--chargeStock;
								if (chargeStock < 0) {
									chargeStock = 0;
								}
								setAction(29);
								return;
							}
							break;
						}
						if (GameScreen.gameState.battleType != 5 && (chargeStock > 0 || cooldown > 0)) {
							--chargeStock;
							if (chargeStock < 0) {
								chargeStock = 0;
							}
							setAction(27);
							return;
						}
						break;
					}
					if (GameScreen.gameState.battleType != 5) {
						// facing -1 means the opponent is to the left, so side 0 jumps toward it.
						if (facing == -1) {
							startAttack(0);
							return;
						}
						startAttack(1);
						return;
					}
					break;
				}
				// Beyond 110 pixels: 30% chance of a jump toward the opponent.
				if (GameScreen.gameState.battleType != 5) {
					if (MathUtil.randomInt(0, 100) < 30) {
						if (facing == -1) {
							startAttack(0);
							return;
						}
						startAttack(1);
						return;
					}
					break;
				}
				if (MathUtil.randomInt(0, 100) < 30) {
					if (GameScreen.gameState.battleType != 5) {
						leap(92160);
						return;
					}
					break;
				}
				if (MathUtil.randomInt(0, 100) < 30) {
					if (GameScreen.gameState.battleType != 5) {
						setAction(25);
						return;
					}
					break;
				}
				if (GameScreen.gameState.battleType != 5 && (chargeStock > 0 || cooldown > 0)) {
					--chargeStock;
					if (chargeStock < 0) {
						chargeStock = 0;
					}
					setAction(31);
					return;
				}
				break;
			case 1:
				// Walking after a leap: may guard if the opponent attacks, and stops once the leap
				// distance is covered or the opponent is within nearDistance.
				if (GameScreen.gameState.battleType != 5) {
					evadeCount = 0;
					getOpponent().comboHits = 0;
					healthTarget = health;
					faceOpponent();
					if (getOpponent().isBusy() && isCornered()) {
						setAction(14);
					}
					if (rollAggression()) {
						if (getOpponent().isBusy() && MathUtil.randomInt(0, 100) < 30) {
							setAction(14);
							return;
						}
					}
					if (isPastTarget()) {
						setAction(0);
						return;
					}
					break;
				}
				break;
			case 2:
				// CPU strikes chain by themselves: state 3 leads to 4, then 5, then idle, while
				// state 2 returns straight to idle. A connecting hit opens the combo window.
				if (GameScreen.gameState.battleType != 5) {
					getOpponent().comboHits = 0;
					evadeCount = 0;
					healthTarget = health;
					faceOpponent();
					if (animationDone) {
						setAction(0);
					}
					if (checkHit()) {
						setGuarding(true);
					}
					return;
				}
				break;
			case 3:
				if (GameScreen.gameState.battleType != 5) {
					faceOpponent();
					if (animationDone) {
						setAction(4);
					}
					if (checkHit()) {
						setGuarding(true);
					}
					return;
				}
				break;
			case 4:
				if (GameScreen.gameState.battleType != 5) {
					faceOpponent();
					if (animationDone) {
						setAction(5);
					}
					if (checkHit()) {
						setGuarding(true);
					}
					return;
				}
				break;
			case 5:
				if (GameScreen.gameState.battleType != 5) {
					faceOpponent();
					if (animationDone) {
						setAction(0);
					}
					if (checkHit()) {
						setGuarding(true);
					}
					return;
				}
				break;
			case 6:
				break;
			case 7:
				if (GameScreen.gameState.battleType != 5) {
					checkHit();
					// hitboxActive is cleared on these frames after checkHit has run.
					if (frame == 1 || frame == 3 || frame == 5 || frame == 7 || frame == 9 || frame == 10 || frame == 12 || frame == 14) {
						hitboxActive = false;
					}
					if (animationDone) {
						setAction(0);
						break;
					}
					break;
				}
				break;
			case 8:
				if (GameScreen.gameState.battleType != 5) {
					// At frame 5 of a jump the CPU has a 50% chance to attack in the air; landing
					// with zero or downward speed returns to idle.
					if (frame == 5) {
						if (MathUtil.randomInt(0, 100) < 50) {
							setAction(9);
						}
					}
					if (onGround && velY >= 0) {
						setAction(0);
						return;
					}
					break;
				}
				break;
			case 9:
				if (GameScreen.gameState.battleType != 5) {
					checkHit();
					if (onGround && velY >= 0) {
						setAction(0);
						spawnMarker();
						return;
					}
					break;
				}
				break;
			case 10:
				break;
			case 11:
				if (GameScreen.gameState.battleType != 5) {
					checkHit();
					// On the last frame, the throw catches the opponent only if it is within 80
					// pixels (81920), grounded, not knocked down and not invulnerable. The
					// opponent is then held in state 23, 20 pixels in front.
					if (animationDone) {
						Fighter opponent = getOpponent();
						if (Math.abs(posX - opponent.posX) < 81920 && opponent.onGround
								&& !opponent.knockedDown && opponent.invulnTimer <= 0) {
							grabTarget = opponent;
							grabTarget.setAction(23);
							grabTarget.posX = posX + (facing != 1 ? -20480 : 20480);
							// Keeps the held opponent within the 240 pixels right of the camera X,
							// using this fighter's width. + binds before <<, so the clamped pixel
							// value is converted back to fixed-point.
							if ((grabTarget.posX >> 10) - (width >> 1) < Camera.cameraMotion.getX()) {
								grabTarget.posX = Camera.cameraMotion.getX()
										+ (width >> 1) << 10;
							}

							if ((grabTarget.posX >> 10) + (width >> 1) > Camera.cameraMotion.getX() + 240) {
								grabTarget.posX = Camera.cameraMotion.getX()
										+ 240 - (width >> 1) << 10;
							}

							grabTarget.syncPosition();
						} else {
							grabTarget = null;
						}

						// State 12 follows whether or not the throw caught anything.
						setAction(12);
						break;
					}
					break;
				}
				break;
			case 12:
				if (GameScreen.gameState.battleType != 5) {
					// Throw follow-through: checkHit runs each tick, and the held opponent leaves
					// state 23 when this fighter leaves 12.
					checkHit();
					return;
				}
				break;
			case 14:
				if (GameScreen.gameState.battleType != 5) {
					faceOpponent();
					++idleTicks;
					// The guard is held for at least 8 ticks and until the opponent is neither
					// attacking nor has shots out.
					if (idleTicks > 7 && !(getOpponent())
							.isBusy() && getOpponent().pendingShots <= 0
							&& !getOpponent().isBusy()) {
						setAction(0);
						return;
					}
					break;
				}
				break;
			case 15:
				if (countdown-- < 0) {
					setAction(0);
					break;
				}
				break;
			case 16:
				++waitTimer;
				if (waitTimer > 30) {
					setAction(0);
					break;
				}
				break;
			case 17:
				// After a launch: on landing, velX stops, a dust marker spawns and the fighter
				// lies down in state 19.
				if (velY >= 0 && onGround) {
					velX = 0;
					setAction(19);
					spawnMarker();
					return;
				}
				break;
			case 18:
				// A launched fighter bounces once on ground contact with half its horizontal speed
				// and a fresh upward velocity, then enters state 17 with knockedDown set.
				if (onGround) {
					velX >>= 1;
					velY = -12000;
					if (spawnPending) {
						Actor dust = AssetLoader.getActor(10);
						dust.posX = posX;
						dust.posY = posY;
						spawnPending = false;
					}
					setAction(17);
					knockedDown = true;
					getOpponent().comboHits = 0;
					evadeCount = 0;
					healthTarget = health;
					return;
				}
				break;
			case 19:
				// Lies down for delay ticks. With health left it gets up with 3 ticks of
				// invulnerability; at 0 health it stays down.
				if (delay > 0) {
					--delay;
					return;
				} else {
					if (health > 0) {
						invulnTimer = 3;
						setAction(20);
						return;
					}
					break;
				}
			case 20:
				if (animationDone) {
					// A fighter with rage above 10000 gets up into state 16, which resets rage to
					// -1.
					if (rage > 10000) {
						knockedDown = false;
						invulnTimer = 3;
						setAction(16);
						return;
					}

					knockedDown = false;
					invulnTimer = 3;
					setAction(0);
				}
				break;
			case 23:
				if (GameScreen.gameState.battleType != 5) {
					// Held by a throw until the thrower leaves state 12.
					if (getOpponent().state != 12) {
						setAction(0);
						return;
					}
					break;
				}
				break;
			case 25:
				if (GameScreen.gameState.battleType != 5) {
					// stage is read before incrementing, so values 0 to 5 continue and the dash
					// lasts 7 ticks. It then ends in idle on the ground, or in state 8 in the air,
					// which restores gravity.
					if (stage++ > 5) {
						if (onGround) {
							setAction(0);
							return;
						}
						velX = 0;
						setAction(8);
						return;
					}
					break;
				}
				break;
			case 26:
				if (GameScreen.gameState.battleType != 5) {
					if (stage++ > 5) {
						if (onGround) {
							setAction(0);
							return;
						}
						velX = 0;
						setAction(8);
						return;
					}
					break;
				}
				break;
			case 27:
				if (GameScreen.gameState.battleType != 5) {
					if (animationDone) {
						setAction(28);
						return;
					}
					break;
				}
				break;
			case 28:
				if (GameScreen.gameState.battleType != 5) {
					checkHit();
					// Rush combo steps are per kind; each helper advances stage when an animation
					// ends.
					switch (kind) {
						case 28:
							comboA();
							break;
						case 29:
							comboB();
							break;
						case 30:
							comboC();
							break;
						case 31:
							comboD();
							break;
						case 32:
							comboE();
							break;
						case 33:
							comboF();
							break;
					}
					return;
				}
				break;
			case 29:
				// setAction(29) zeroes stage, so the post-increment test matches on the second
				// tick.
				if (GameScreen.gameState.battleType != 5 && stage++ == 1) {
					setAction(30);
					return;
				} else {
					break;
				}
			case 30:
				if (GameScreen.gameState.battleType != 5) {
					// Special behaviour by kind. Kind 31 only waits ten ticks (stage 0 to 9),
					// since its shots were spawned in setAction(30).
					switch (kind) {
						case 28:
							tickApproach();
							break;
						case 29:
							tickGrab();
							break;
						case 30:
							tickWait();
							break;
						case 31:
							if (stage++ > 8) {
								setAction(0);
								break;
							}
							break;
						case 32:
							tickCircle();
							break;
						case 33:
							tickCharge();
							break;
					}
					return;
				}
				break;
			case 31:
				if (GameScreen.gameState.battleType != 5) {
					if (animationDone) {
						setAction(32);
						return;
					}
					break;
				}
				break;
			case 32:
				if (GameScreen.gameState.battleType != 5) {
					// Projectile patterns per kind.
					switch (kind) {
						case 28:
							if (animationDone) {
								setAction(0);
								break;
							}

							int currentFrame = frame;
							// Kind 28 fires on frames divisible by 3, 30000 units ahead and 40000
							// up, shifted 10000 down on even frames and up on odd ones: frame 0
							// down, 3 up, 6 down.
							if (currentFrame % 3 == 0) {
								fireShot(posX + (facing == 1 ? 30000 : -30000), posY - 40000 + (currentFrame % 2 == 0 ? 10000 : -10000));
							}
							break;
						case 29:
							if (animationDone) {
								setAction(0);
								break;
							}

							currentFrame = frame;
							// Kind 29 places a beam every tick, frame * 20000 ahead, so the beams
							// move outward as the animation advances.
							if (currentFrame % 1 == 0) {
								spawnBeam(posX + (facing == 1 ? currentFrame * 20000 : -currentFrame * 20000), posY, facing);
							}
							break;
						case 30:
							if (stage++ > 5) {
								setAction(0);
								break;
							}

							currentFrame = frame;
							// Kind 30 places five pillars 30000 apart, starting 30000 ahead, on
							// frames 2 and 5, and ends after stage passes 5.
							if (currentFrame == 2 || currentFrame == 5) {
								for (int i = 0; i < 5; ++i) {
									spawnPillar(posX + (facing == 1 ? i * 30000 + 30000 : -i * 30000 - 30000), posY, facing);
								}
							}
							break;
						case 31:
							if (stage++ > 16) {
								setAction(0);
								break;
							}

							// Kind 31: stage after the increment runs 1 to 17. Shots fire at 3, 6,
							// 9, 12 and 15 with timer values 10, 7, 4, 1 and -2.
							if (stage % 3 == 0) {
								fireDelayedShot(posX + (facing == 1 ? 15000 : -15000), posY - 15000, 13 - stage);
							}
							break;
						case 32:
							// Kind 32 fires one slow shot on the first tick and ends once stage
							// passes 10.
							if (stage++ == 0) {
								fireSlowShot(posX + (facing == 1 ? 30000 : -30000), posY - 40000);
							}
							if (stage > 10) {
								setAction(0);
								break;
							}
							break;
						case 33:
							if (stage++ > 20) {
								setAction(0);
								break;
							}

							// Kind 33 fires every third stage with a random vertical offset of -3
							// to 3 steps of 13000 units, and ends on the tick that reads 21.
							if (stage % 3 == 0) {
								int offset = MathUtil.randomInt(-3, 3);
								fireFastShot(posX + (facing == 1 ? 30000 : -30000), posY - 40000 + offset * 13000);
							}
							break;
					}
					return;
				}
				break;
			case 33:
				// Super: hits are checked every tick. When the animation ends, the fighter goes to
				// idle on the ground or falls in the air.
				if (GameScreen.gameState.battleType != 5) {
					checkHit();
					if (animationDone) {
						if (onGround) {
							setAction(0);
							return;
						}
						setAction(8);
						return;
					}
					break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Runs the same state transitions as think, but without random decisions or the battle type 5
	 * checks. Strikes 3, 4 and 5 return to idle instead of chaining, because the player continues
	 * the chain through handleInput; landing from a jump also spawns the dust marker.
	 */
	private void thinkLimited() {
		updateShadow();
		switch (state) {
			case 0:
				getOpponent().comboHits = 0;
				evadeCount = 0;
				healthTarget = health;
				faceOpponent();
				break;
			case 1:
				getOpponent().comboHits = 0;
				evadeCount = 0;
				healthTarget = health;
				faceOpponent();
				// A walking fighter enters guard when the opponent is attacking and isCornered
				// holds for the held keys and facing.
				if (getOpponent().isBusy() && isCornered()) {
					setAction(14);
				}
				break;
			case 2:
				getOpponent().comboHits = 0;
				evadeCount = 0;
				healthTarget = health;
				faceOpponent();
				if (animationDone) {
					setAction(0);
				}
				if (checkHit()) {
					setGuarding(true);
				}
				return;
			case 3:
				faceOpponent();
				if (animationDone) {
					setAction(0);
				}
				if (checkHit()) {
					setGuarding(true);
				}
				return;
			case 4:
				faceOpponent();
				if (animationDone) {
					setAction(0);
				}
				if (checkHit()) {
					setGuarding(true);
				}
				return;
			case 5:
				faceOpponent();
				if (animationDone) {
					setAction(0);
				}
				if (checkHit()) {
					setGuarding(true);
				}
				return;
			case 6:
				return;
			case 7:
				checkHit();
				if (frame == 1 || frame == 3 || frame == 5 || frame == 7 || frame == 9 || frame == 10 || frame == 12 || frame == 14) {
					hitboxActive = false;
				}
				if (animationDone) {
					setAction(0);
					return;
				}
				break;
			case 8:
				if (onGround && velY >= 0) {
					setAction(0);
					spawnMarker();
					return;
				}
				break;
			case 9:
				checkHit();
				if (onGround && velY >= 0) {
					setAction(0);
					spawnMarker();
					return;
				}
				break;
			case 10:
				return;
			case 11:
				if (animationDone) {
					Fighter opponent = getOpponent();
					if (Math.abs(posX - opponent.posX) < 81920 && opponent.onGround
							&& !opponent.knockedDown && opponent.invulnTimer <= 0) {
						grabTarget = opponent;
						grabTarget.setAction(23);
						grabTarget.posX = posX + (facing != 1 ? -20480 : 20480);
						if ((grabTarget.posX >> 10) - (width >> 1) < Camera.cameraMotion.getX()) {
							grabTarget.posX = Camera.cameraMotion.getX()
									+ (width >> 1) << 10;
						}

						if ((grabTarget.posX >> 10) + (width >> 1) > Camera.cameraMotion.getX() + 240) {
							grabTarget.posX = Camera.cameraMotion.getX() + 240
									- (width >> 1) << 10;
						}

						grabTarget.syncPosition();
					} else {
						grabTarget = null;
					}

					setAction(12);
					break;
				}
				break;
			case 12:
				checkHit();
				return;
			case 14:
				faceOpponent();
				++idleTicks;
				if (idleTicks > 7 && !(getOpponent())
						.isBusy() && getOpponent().pendingShots <= 0
						&& !getOpponent().isBusy()) {
					setAction(0);
					return;
				}
				break;
			case 15:
				if (countdown-- < 0) {
					setAction(0);
					break;
				}
				break;
			case 16:
				++waitTimer;
				if (waitTimer > 30) {
					setAction(0);
					break;
				}
				break;
			case 17:
				if (velY >= 0 && onGround) {
					velX = 0;
					setAction(19);
					spawnMarker();
					return;
				}
				break;
			case 18:
				if (onGround) {
					velX >>= 1;
					velY = -12000;
					if (spawnPending) {
						Actor dust = AssetLoader.getActor(10);
						dust.posX = posX;
						dust.posY = posY;
						spawnPending = false;
					}
					setAction(17);
					knockedDown = true;
					getOpponent().comboHits = 0;
					evadeCount = 0;
					healthTarget = health;
					return;
				}
				break;
			case 19:
				if (delay > 0) {
					--delay;
					return;
				} else {
					if (health > 0) {
						invulnTimer = 3;
						setAction(20);
						return;
					}
					break;
				}
			case 20:
				if (animationDone) {
					if (rage > 10000) {
						knockedDown = false;
						invulnTimer = 3;
						setAction(16);
						return;
					}

					knockedDown = false;
					invulnTimer = 3;
					setAction(0);
				}
				break;
			case 23:
				if (getOpponent().state != 12) {
					setAction(0);
					return;
				}
				break;
			case 25:
				if (stage++ > 5) {
					if (onGround) {
						setAction(0);
						return;
					}
					velX = 0;
					setAction(8);
					return;
				}
				break;
			case 26:
				if (stage++ > 5) {
					if (onGround) {
						setAction(0);
						return;
					}
					velX = 0;
					setAction(8);
					return;
				}
				break;
			case 27:
				if (animationDone) {
					setAction(28);
					return;
				}
				break;
			case 28:
				checkHit();
				switch (kind) {
					case 28:
						comboA();
						break;
					case 29:
						comboB();
						break;
					case 30:
						comboC();
						break;
					case 31:
						comboD();
						break;
					case 32:
						comboE();
						break;
					case 33:
						comboF();
						break;
				}
				return;
			case 29:
				if (stage++ == 1) {
					setAction(30);
					return;
				} else {
					break;
				}
			case 30:
				switch (kind) {
					case 28:
						tickApproach();
						break;
					case 29:
						tickGrab();
						break;
					case 30:
						tickWait();
						break;
					case 31:
						if (stage++ > 8) {
							setAction(0);
							break;
						}
						break;
					case 32:
						tickCircle();
						break;
					case 33:
						tickCharge();
						break;
				}
				return;
			case 31:
				if (animationDone) {
					setAction(32);
					return;
				}
				break;
			case 32:
				switch (kind) {
					case 28:
						if (animationDone) {
							setAction(0);
							break;
						}

						int currentFrame = frame;
						if (currentFrame % 3 == 0) {
							fireShot(posX + (facing == 1 ? 30000 : -30000), posY - 40000 + (currentFrame % 2 == 0 ? 10000 : -10000));
						}
						break;
					case 29:
						if (animationDone) {
							setAction(0);
							break;
						}

						currentFrame = frame;
						if (currentFrame % 1 == 0) {
							spawnBeam(posX + (facing == 1 ? currentFrame * 20000 : -currentFrame * 20000), posY, facing);
						}
						break;
					case 30:
						if (stage++ > 5) {
							setAction(0);
							break;
						}

						currentFrame = frame;
						if (currentFrame == 2 || currentFrame == 5) {
							for (int i = 0; i < 5; ++i) {
								spawnPillar(posX + (facing == 1 ? i * 30000 + 30000 : -i * 30000 - 30000), posY, facing);
							}
						}
						break;
					case 31:
						if (stage++ > 16) {
							setAction(0);
							break;
						}

						if (stage % 3 == 0) {
							fireDelayedShot(posX + (facing == 1 ? 15000 : -15000), posY - 15000, 13 - stage);
						}
						break;
					case 32:
						if (stage++ == 0) {
							fireSlowShot(posX + (facing == 1 ? 30000 : -30000), posY - 40000);
						}
						if (stage > 10) {
							setAction(0);
							break;
						}
						break;
					case 33:
						if (stage++ > 20) {
							setAction(0);
							break;
						}

						if (stage % 3 == 0) {
							int offset = MathUtil.randomInt(-3, 3);
							fireFastShot(posX + (facing == 1 ? 30000 : -30000), posY - 40000 + offset * 13000);
						}
						break;
				}
				return;
			case 33:
				checkHit();
				if (animationDone) {
					if (onGround) {
						setAction(0);
						return;
					}
					setAction(8);
					return;
				}
				break;
		}
	}

	/**
	 * Rush combo for kind 28: each finished animation starts the next of six steps, the sixth step
	 * sets attack flags 826, and the step after it ends in idle. stage must start at 0, as
	 * setAction(28) sets it.
	 */
	private void comboA() {
		if (animationDone) {
			switch (stage) {
				case 0:
					playAction(27, true, false);
					++stage;
					return;
				case 1:
					playAction(29, true, false);
					++stage;
					return;
				case 2:
					playAction(28, true, false);
					++stage;
					return;
				case 3:
					playAction(26, true, false);
					++stage;
					return;
				case 4:
					playAction(27, true, false);
					++stage;
					return;
				case 5:
					setAttackFlags(826);
					playAction(26, true, false);
					++stage;
					return;
				case 6:
					setAction(0);
					break;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Kind 29: seven steps; the last also spawns a beam 7000 units ahead before returning to idle.
	 */
	private void comboB() {
		if (animationDone) {
			switch (stage) {
				case 0:
					playAction(26, true, false);
					++stage;
					return;
				case 1:
					playAction(27, true, false);
					++stage;
					return;
				case 2:
					playAction(28, true, false);
					++stage;
					return;
				case 3:
					playAction(27, true, false);
					++stage;
					return;
				case 4:
					playAction(29, true, false);
					++stage;
					return;
				case 5:
					playAction(27, true, false);
					++stage;
					return;
				case 6:
					setAttackFlags(826);
					playAction(30, true, false);
					spawnBeam(posX + (facing == -1 ? -7000 : 7000), posY, facing);
					++stage;
					return;
				case 7:
					setAction(0);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Kind 30: four steps, the last with flags 826, then idle.
	 */
	private void comboC() {
		if (animationDone) {
			switch (stage) {
				case 0:
					playAction(26, true, false);
					++stage;
					return;
				case 1:
					playAction(27, true, false);
					++stage;
					return;
				case 2:
					playAction(28, true, false);
					++stage;
					return;
				case 3:
					setAttackFlags(826);
					playAction(29, true, false);
					++stage;
					return;
				case 4:
					setAction(0);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Kind 31: four steps, the last with flags 826, then idle.
	 */
	private void comboD() {
		if (animationDone) {
			switch (stage) {
				case 0:
					playAction(26, true, false);
					++stage;
					return;
				case 1:
					playAction(27, true, false);
					++stage;
					return;
				case 2:
					playAction(26, true, false);
					++stage;
					return;
				case 3:
					setAttackFlags(826);
					playAction(28, true, false);
					++stage;
					return;
				case 4:
					setAction(0);
					break;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Kind 32: on step 3 the fighter jumps forward (velY -20000, velX 10240) for the finisher.
	 * While stage is 4, hitboxActive is cleared every tick, and when the finisher ends the fighter
	 * lands in idle or falls in state 8.
	 */
	private void comboE() {
		if (stage == 4) {
			hitboxActive = false;
		}
		if (animationDone) {
			switch (stage) {
				case 0:
					playAction(27, true, false);
					++stage;
					return;
				case 1:
					playAction(26, true, false);
					++stage;
					return;
				case 2:
					playAction(27, true, false);
					++stage;
					return;
				case 3:
					velY = -20000;
					velX = facing == -1 ? -10240 : 10240;
					setAttackFlags(826);
					playAction(28, true, false);
					++stage;
					return;
				case 4:
					if (onGround) {
						setAction(0);
						return;
					}
					setAction(8);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Kind 33: step 2 stops, sets flags 828 and moves stage straight to 4. It uses break instead
	 * of return, so the trailing check clears hitboxActive on the same tick that stage reaches 4.
	 */
	private void comboF() {
		if (stage == 4)
			hitboxActive = false;
		if (animationDone) {
			switch (stage) {
				case 0:
					playAction(26, true, false);
					++stage;
					break;
				case 1:
					playAction(27, true, false);
					++stage;
					break;
				case 2:
					velX = 0;
					setAttackFlags(828);
					playAction(28, true, false);
					stage = 4;
					break;
				case 3:
					if (animationDone) {
						setAttackFlags(892);
						playAction(28, true, false);
						++stage;
					}
					break;
				case 4:
					if (animationDone) {
						if (onGround) {
							setAction(0);
							break;
						}
						setAction(8);
					}
					break;
			}
		}
		if (stage == 3 || stage == 4)
			hitboxActive = false;
	}

	/**
	 * Kind 28 special. Stage 0 rises with velY -18000; stage 1 waits for finished-animation ticks
	 * and then hovers with gravity off; stage 2 clears hitboxActive each tick until the animation
	 * ends, then falls with gravity back at 3000.
	 */
	private void tickApproach() {
		checkHit();
		switch (stage) {
			case 0:
				if (animationDone) {
					playAction(32, true, false);
					++stage;
					tick = 0;
					velY = -18000;
					setAttackFlags(828);
				}
				break;
			case 1:
				if (animationDone) {
					++tick;
					// tick only counts on ticks where the animation is done, so the hover starts
					// on the sixth such tick after the rise.
					if (tick > 5) {
						++stage;
						tick = 0;
						playAction(33, true, false);
						gravity = 0;
						velY = 0;
						setAttackFlags(825);
					}
				}
				break;
			case 2:
				if (animationDone) {
					setAction(8);
					++stage;
					gravity = 3000;
				} else {
					++tick;
					hitboxActive = false;
				}
		}
	}

	/**
	 * Kind 29 special. Stage 0 dashes until a hit lands on an opponent outside state 14; stage 1
	 * freezes the scene and deals 17 direct hits; stage 2 waits 11 ticks before idle.
	 */
	private void tickGrab() {
		switch (stage) {
			case 0:
				if (checkHit() && getOpponent().state != 14) {
					// If both attacks clashed, each side takes the other's hit instead of starting
					// the hold.
					if (getOpponent().clashed) {
						getOpponent().onHit(this);
						onHit(getOpponent());
					} else {
						GameScreen.gameState.clearFlashes();
						GameScreen.gameState.startHoldFlash(0);
						Actor.freezeMode = 2;
						++stage;
						tick = 0;
						velX = 0;
					}
				} else if (attackExpired) {
					setAction(0);
				}
				break;
			case 1:
				++tick;
				// tick runs 1 to 34 here. Each even value (2 to 34, seventeen times) places a
				// spark within 40 pixels of the screen centre and subtracts getDamage from the
				// opponent's health directly, without onHit.
				if (tick < 35) {
					if (tick < 40 && tick % 2 == 0) {
						int x = GameScreen.centerX + MathUtil.randomInt(-40, 40) << 10;
						int y = GameScreen.centerY + MathUtil.randomInt(-40, 40) << 10;
						Actor spark;
						(spark = AssetLoader.getActor(35)).posX = x;
						spark.posY = y;
						registerHit();
						getOpponent().health -= getDamage();
					}
				} else {
					// At tick 35 the freeze ends and the opponent is knocked down; comboHits is
					// zeroed first so getDamage does not scale the final onHit.
					++stage;
					Actor.freezeMode = 1;
					GameScreen.gameState.clearFlashes();
					GameScreen.gameState.triggerFlash(20);
					tick = 0;
					playAction(33, true, false);
					getOpponent().knockedDown = true;
					comboHits = 0;
					getOpponent().evadeCount = 0;
					getOpponent().healthTarget = getOpponent().health;
					getOpponent().onHit(this);
				}
				break;
			case 2:
				++tick;
				if (tick > 10) {
					setAction(0);
					break;
				}
				break;
		}
	}

	/**
	 * Kind 30 special: checks hits, then clears hitboxActive each tick, and ends on the 19th tick
	 * (stage 0 to 17 continue).
	 */
	private void tickWait() {
		checkHit();
		hitboxActive = false;
		if (stage++ > 17) {
			setAction(0);
			return;
		}
	}

	/**
	 * Kind 32 special: moves 5 pixels per tick, steered by the left and right keys for a player or
	 * toward the opponent for the CPU. hitboxActive is cleared on even stages, and the special
	 * ends on the 52nd tick.
	 */
	private void tickCircle() {
		checkHit();
		GameScreen screen = GameScreen.getInstance();
		if (humanControlled) {
			if (screen.keyState[2] != 0) {
				velX = -5120;
			} else if (screen.keyState[3] != 0) {
				velX = 5120;
			}
		} else if (posX > getOpponent().posX) {
			velX = -5120;
		} else {
			velX = 5120;
		}
		if (stage % 2 == 0) {
			hitboxActive = false;
		}
		if (stage++ > 50) {
			setAction(0);
			return;
		}
	}

	/**
	 * Kind 33 special. Stage 0 starts the wind-up with flags 892; stage 1 leaps forward on its
	 * seventh tick (velX 8000, velY -20000) with flags 828; stage 2 clears hitboxActive and on its
	 * twelfth tick lands in idle or falls.
	 */
	private void tickCharge() {
		checkHit();
		switch (stage) {
			case 0:
				playAction(30, true, false);
				++stage;
				tick = 0;
				setAttackFlags(892);
				break;
			case 1:
				if (animationDone) {
					playAction(0, true, true);
				}
				if (tick++ > 5) {
					velX = facing == -1 ? -8000 : 8000;
					velY = -20000;
					playAction(31, true, true);
					++stage;
					tick = 0;
					setAttackFlags(828);
				}
				break;
			case 2:
				hitboxActive = false;
				if (tick++ > 10) {
					if (onGround) {
						setAction(0);
						return;
					}
					setAction(8);
				}
				break;
		}
	}

	/**
	 * Player walking. A held keyState[2] starts or reverses a walk at -5120, keyState[3] at 5120,
	 * and releasing both while walking returns to idle. Only idle and walk are affected, and a
	 * walk already going the held way is left alone so its animation is not restarted.
	 */
	private void escapeCorner() {
		GameScreen screen = GameScreen.getInstance();
		if (screen.keyState[2] != 0) {
			if (state != 1 || velX > 0) {
				if (state == 0) {
					velX = -5120;
					setAction(1);
				} else if (state == 1) {
					velX = -5120;
					setAction(1);
				}
			}
		} else if (screen.keyState[3] != 0) {
			if (state != 1 || velX < 0) {
				if (state == 0) {
					velX = 5120;
					setAction(1);
				} else if (state == 1) {
					velX = 5120;
					setAction(1);
				}
			}
		} else if (state == 1) {
			setAction(0);
		}
	}

	/**
	 * Faces right when the opponent is further right, otherwise left, so equal positions face
	 * left.
	 */
	private void faceOpponent() {
		if (posX < getOpponent().posX) {
			setFacing(1);
		} else {
			setFacing(-1);
		}
	}

	/**
	 * Pushback totalling 3 pixels in the direction the attacker faces. wallDistance is 0 below 5,
	 * so the defender moves 3 pixels when it has room of 5 or more; otherwise the attacker is
	 * pushed 3 pixels the other way. E.g. room 10 gives selfPush 3 and rest 0; room 4 gives
	 * selfPush 0 and rest 3.
	 */
	private void grabAndThrow(Actor other) {
		if (other.facing == -1) {
			int distance = wallDistance(true);
			int room = distance >= 5 ? distance : 0;
			int selfPush = 3 < room ? 3 : room;
			int rest = 3 - room > 0 ? 3 - room : 0;
			push(-selfPush << 10, 0, -2048, 0);
			if (rest > 0) {
				other.push(rest << 10, 0, 2048, 0);
			}
			return;
		}
		int distance = wallDistance(false);
		int room = distance >= 5 ? distance : 0;
		int selfPush = 3 < room ? 3 : room;
		int rest = 3 - room > 0 ? 3 - room : 0;
		push(selfPush << 10, 0, 2048, 0);
		if (rest > 0) {
			other.push(-rest << 10, 0, -2048, 0);
		}
	}

	/**
	 * Sets the launch velocity, then enters state 18, which bounces and knocks down on landing.
	 */
	private void launch(int vx, int vy) {
		velX = vx;
		velY = vy;
		setAction(18);
	}

	/**
	 * Successful block: a spark at the screen centre, pushback and hit sound 0; re-entering state
	 * 14 restarts its minimum hold.
	 */
	private void blockHit(Actor other) {
		Actor particle;
		(particle = AssetLoader.getActor(10)).posX = GameScreen.centerX << 10;
		particle.posY = GameScreen.centerY << 10;
		grabAndThrow(other);
		GameScreen.playMusic(0);
		setAction(14);
	}

	public final void onIdle() {}

	public final void onHit(Actor attacker) {
		// Restores gravity in case the hit lands during a dash or hover that turned it off.
		gravity = 3000;
		if (onGround) {
			velX = 0;
		}
		// 防御状态下被击中
		if (state == 14) {
			// Block path: each hit costs stamina. When stamina runs out, the guard breaks into a
			// stun with fresh stamina, a longer hit stop and an extra effect; otherwise the hit is
			// absorbed with pushback. Both paths give charge to the defender and to the attacker,
			// or to the owner of a projectile (entityType 2).
			drainStamina();
			if (isExhausted()) {
				resetStamina();
				setAction(15);
				hitStop = 6;
				addCharge(4);
				if (attacker.entityType == 1) {
					((Fighter) attacker).addCharge(4);
				} else if (attacker.entityType == 2) {
					((Fighter) ((Enemy) attacker).owner).addCharge(4);
				}
				Actor spark;
				(spark = AssetLoader.getActor(10)).posX = GameScreen.centerX << 10;
				spark.posY = GameScreen.centerY << 10;
				Actor breakEffect;
				(breakEffect = AssetLoader.getActor(51)).posX = posX;
				breakEffect.posY = posY;
				breakEffect.setFacing(facing);
				grabAndThrow(attacker);
				GameScreen.playMusic(5);
				GameScreen.gameState.startColorFlash(4, 255);
				return;
			}
			blockHit(attacker);
			addCharge(4);
			if (attacker.entityType == 1) {
				((Fighter) attacker).addCharge(2);
			} else if (attacker.entityType == 2) {
				((Fighter) ((Enemy) attacker).owner).addCharge(2);
			}
			hitStop = 4;
			return;
		}
		// Rage gain is skipped while rage is -1 (after state 16) or at 100000 and above.
		if (rage < 100000 && rage >= 0) {
			rage += 700;
		}
		// A fighter hitting directly gains 15 charge, except during its rush (28) and special
		// (30); the defender gains 10 on every damaging hit.
		if (attacker.entityType == 1 && attacker.state != 28 && attacker.state != 30) {
			((Fighter) attacker).addCharge(15);
		}
		addCharge(10);
		health -= attacker.getDamage();
		// healthTarget only follows on the clamp to 0, so a non-lethal hit leaves the bar holding
		// until a neutral state copies health over.
		if (health < 0) {
			health = 0;
			healthTarget = health;
		}
		// 被击倒
		if (health == 0 && !GameScreen.gameState.endingTriggered && MathUtil.getTimeLeft() > 0) {
			// Only the first knockout while time remains triggers the result. The hit is credited
			// to the projectile owner or the attacker, effects and the result sequence start, and
			// the loser is launched unless the attack carries flag 128.
			GameScreen.gameState.endingTriggered = true;
			if (Enemy.isProjectile(attacker.kind)) {
				((Enemy) attacker).owner.registerHit();
			} else {
				attacker.registerHit();
			}
			Actor spark;
			(spark = AssetLoader.getActor(10)).posX = GameScreen.centerX << 10;
			spark.posY = GameScreen.centerY << 10;
			AssetLoader.getActor(52);
			GameScreen.playMusic(2);
			GameScreen.gameState.triggerFlash(30);
			GameScreen.gameState.beginResult();
			MathUtil.consume();
			if (getOpponent().state == 1) {
				getOpponent().setAction(0);
			}
			gravity = 3000;
			spawnFlankers();
			if (!attacker.hasAttackFlag(128)) {
				launch(attacker.facing != -1 ? 6000 : -6000, onGround ? -17000 : -11000);
			}
			GameScreen.gameState.startWhiteFlash();
			return;
		}
		if (Enemy.isProjectile(attacker.kind)) {
			((Enemy) attacker).owner.registerHit();
		} else {
			attacker.registerHit();
		}
		// Reaction by attack flags. On the ground, flag 1 stuns, 2 launches diagonally and 4
		// launches straight up, and rage over 10000 forces a diagonal launch regardless. In the
		// air, flag 1 or 2 gives a smaller diagonal launch and 4 a smaller vertical one.
		hitStop = 4;
		Actor spark;
		(spark = AssetLoader.getActor(10)).posX = GameScreen.centerX << 10;
		spark.posY = GameScreen.centerY << 10;
		if (onGround && health > 0) {
			if (attacker.hasAttackFlag(1)) {
				setAction(15);
			} else if (attacker.hasAttackFlag(2)) {
				launch(attacker.facing != -1 ? 6000 : -6000, -17000);
			} else if (attacker.hasAttackFlag(4)) {
				launch(0, -22000);
			}
			if (rage > 10000) {
				launch(attacker.facing != -1 ? 6000 : -6000, -17000);
			}
		} else {
			evadeCount++;
			if (!attacker.hasAttackFlag(1) && !attacker.hasAttackFlag(2)) {
				if (attacker.hasAttackFlag(4)) {
					launch(0, -11000);
				}
			} else {
				launch(attacker.facing != -1 ? 6000 : -6000, -11000);
			}
		}
		// Flags 256 and 512 add a white flash and a screen shake; flag 64 suppresses the hit
		// sound, and 1024 picks sound 6 over 0.
		if (attacker.hasAttackFlag(256)) {
			GameScreen.gameState.startWhiteFlash();
		}
		if (attacker.hasAttackFlag(512)) {
			GameScreen.gameState.shakeScreen();
		}
		if (!attacker.hasAttackFlag(64)) {
			if (attacker.hasAttackFlag(1024)) {
				GameScreen.playMusic(6);
			} else {
				GameScreen.playMusic(0);
			}
		}
		// Flag 128 on both sides is a clash: both reset to flags 826, are marked clashed and lose
		// their combo counts. Flag 128 on the attacker only floors this fighter for 45 ticks in
		// state 19.
		attacker.clashed = false;
		clashed = false;
		if (attacker.hasAttackFlag(128)) {
			if (hasAttackFlag(128)) {
				setAttackFlags(826);
				attacker.setAttackFlags(826);
				attacker.clashed = true;
				clashed = true;
				attacker.comboHits = 0;
				comboHits = 0;
			} else {
				setAction(19);
				delay = 45;
				velX = 0;
			}
		}
		if (hasAttackFlag(128)) {
			Actor.freezeMode = 0;
		}
		// Flag 32 pushes back, 8 spawns the flanking effects, and 16 a spark 500 units up, plus
		// the 50000 that spawnSpark adds.
		if (attacker.hasAttackFlag(32)) {
			grabAndThrow(attacker);
		}
		if (attacker.hasAttackFlag(8)) {
			spawnFlankers();
		}
		if (attacker.hasAttackFlag(16)) {
			spawnSpark(posX, posY - 500);
		}
	}

	/**
	 * Returns fighters[0] unless that is this fighter, in which case fighters[1]; null only for an
	 * empty array.
	 */
	private Fighter getOpponent() {
		Fighter[] fighters = GameScreen.gameState.fighters;
		if (0 < fighters.length) {
			if (fighters[0] != this) {
				return fighters[0];
			} else {
				return fighters[1];
			}
		} else {

			return null;
		}
	}

	/**
	 * Starts a jump: side 0 moves left at 6000, side 1 right, and side 2 keeps velX. velY is set
	 * to -knockback and onGround is cleared before entering state 8. While attackCount is 1, a
	 * call for a different side is ignored.
	 */
	private void startAttack(int side) {
		if (attackCount == 1 && lastAttackSide != side) {
			return;
		}

		lastAttackSide = side;
		++attackCount;
		switch (side) {
			case 0:
				velX = -6000;
				break;
			case 1:
				velX = 6000;
				break;
		}
		velY = -knockback;
		onGround = false;
		setAction(8);
	}

	/**
	 * Busy means in a strike, throw, rush, special or super-wind-up state, or having shots out;
	 * the CPU uses it to decide when to guard and when to leave the guard.
	 */
	private boolean isBusy() {
		if (state == 2 || state == 3
				|| state == 4 || state == 5
				|| state == 6 || state == 7
				|| state == 9 || state == 10
				|| state == 12 || state == 27
				|| state == 28 || state == 29
				|| state == 30 || state == 31
				|| state == 32) {
			return true;
		}

		if (pendingShots > 0) {
			return true;
		}

		return false;
	}

	/**
	 * True when keyState[3] equals 4 while facing -1, or keyState[2] equals 3 while facing 1.
	 */
	private boolean isCornered() {
		GameScreen screen = GameScreen.getInstance();
		if (screen.keyState[3] == 4) {
			if (facing == -1) {
				return true;
			}
		} else if (screen.keyState[2] == 3) {
			if (facing == -1) {
				return false;
			}
			return true;
		}

		return false;
	}


	/**
	 * Places effect actors 11 and 12 at head height (posY minus height), facing inward: one 10
	 * pixels in front, the other 20 pixels behind. Nothing is placed if either getActor call
	 * returns null.
	 */
	private void spawnFlankers() {
		Actor alpha = AssetLoader.getActor(11);
		Actor beta = AssetLoader.getActor(12);
		if (alpha == null) {
			return;
		}
		if (beta == null) {
			return;
		}

		if (facing == 1) {
			alpha.setFacing(-1);
			alpha.posX = posX + 10240;
			alpha.posY = posY - (height << 10);
			beta.setFacing(1);
			beta.posX = posX - 20480;
			beta.posY = posY - (height << 10);
		} else {
			alpha.setFacing(1);
			alpha.posX = posX - 10240;
			alpha.posY = posY - (height << 10);
			beta.setFacing(-1);
			beta.posX = posX + 20480;
			beta.posY = posY - (height << 10);
		}
	}

	/**
	 * Places effect actor 35 at x, a further 50000 units above y.
	 */
	private static void spawnSpark(int x, int y) {
		Actor spark;
		(spark = AssetLoader.getActor(35)).posX = x;
		spark.posY = y - 50000;
	}

	/**
	 * Dust marker at the fighter's feet, used on landings.
	 */
	private void spawnMarker() {
		Actor marker;
		(marker = AssetLoader.getActor(38)).posY = posY;
		marker.posX = posX;
	}

	/**
	 * Each fire and spawn helper creates an Enemy actor with this fighter as owner, so onHit
	 * credits and charges this fighter, and counts it in pendingShots. This one moves at 14000;
	 * the others use 3000, 40000 and 7000.
	 */
	private void fireShot(int x, int y) {
		Actor shot;
		(shot = AssetLoader.getActor(37)).posY = y;
		shot.posX = x;
		shot.setFacing(facing);
		shot.velX = facing == -1 ? -14000 : 14000;
		((Enemy) shot).owner = this;
		pendingShots++;
	}

	/**
	 * The delay is stored in the shot's timer.
	 */
	private void fireDelayedShot(int x, int y, int delay) {
		Actor shot;
		(shot = AssetLoader.getActor(47)).posY = y;
		shot.posX = x;
		shot.setFacing(facing);
		shot.velX = facing == -1 ? -3000 : 3000;
		((Enemy) shot).timer = delay;
		((Enemy) shot).owner = this;
		pendingShots++;
	}

	private void fireFastShot(int x, int y) {
		Actor shot;
		(shot = AssetLoader.getActor(50)).posY = y;
		shot.posX = x;
		shot.setFacing(facing);
		shot.velX = facing == -1 ? -40000 : 40000;
		((Enemy) shot).owner = this;
		pendingShots++;
	}

	private void fireSlowShot(int x, int y) {
		Actor shot;
		(shot = AssetLoader.getActor(49)).posY = y;
		shot.posX = x;
		shot.setFacing(facing);
		shot.velX = facing == -1 ? -7000 : 7000;
		((Enemy) shot).owner = this;
		pendingShots++;
	}

	private void spawnBeam(int x, int y, int dir) {
		Actor beam;
		(beam = AssetLoader.getActor(42)).posY = y;
		beam.posX = x;
		beam.setFacing(dir);
		((Enemy) beam).owner = this;
		pendingShots++;
	}

	private void spawnPillar(int x, int y, int dir) {
		Actor pillar;
		(pillar = AssetLoader.getActor(44)).posY = y;
		pillar.posX = x;
		pillar.setFacing(dir);
		((Enemy) pillar).owner = this;
		pendingShots++;
	}

	/**
	 * Subtraction binds before >>, so the fixed-point gap becomes pixels before the absolute
	 * value: 60000 units apart is 58 pixels, inside farDistance but not nearDistance.
	 */
	private boolean isNear(int distance) {
		return Math.abs(posX - getOpponent().posX >> 10) < distance;
	}

	/**
	 * Walks toward facing for a positive force and away from it for a negative one, at 5 pixels
	 * per tick, in state 1 until isPastTarget holds.
	 */
	private void leap(int force) {
		jumpStartX = posX;
		jumpForce = force;
		if (force > 0) {
			if (facing != -1) {
				velX = 5120;
			} else {
				velX = -5120;
			}
		} else {
			if (facing == -1) {
				velX = 5120;
			} else {
				velX = -5120;
			}
		}
		setAction(1);
	}

	/**
	 * Ends a leap once its distance is covered, or earlier when the opponent comes within
	 * nearDistance.
	 */
	private boolean isPastTarget() {
		return Math.abs(posX - jumpStartX) >= Math.abs(jumpForce) || isNear(nearDistance);
	}

	/**
	 * Suppresses any active dialog and waits 31 ticks in phase 0. It then adds 3 health per tick
	 * until health reaches 1000, and restarts the wait.
	 */
	private void tickPracticeHeal() {
		if (DialogState.active) {
			DialogState.active = false;
		}

		++idleCounter;
		switch (phase) {
			case 0:
				if (idleCounter > 30) {
					phase = 1;
				}
				break;
			case 1:
				if (health < 1000) {
					health += 3;
				} else {
					phase = 0;
					idleCounter = 0;
				}
		}

	}

	/**
	 * True when a stock is available, the fighter is in idle, walk or a strike, and the opponent
	 * is grounded within 80 pixels (81920 units).
	 */
	private boolean shouldShowMarker() {
		Fighter opponent = getOpponent();
		if (chargeStock == 0) {
			return false;
		} else if (state != 0 && state != 1 && state != 3 && state != 4 && state != 5 && state != 2) {
			return false;
		}

		if (Math.abs(posX - opponent.posX) < 81920 && opponent.onGround) {
			return true;
		}

		return false;
	}

	/**
	 * Shows the shadow 90 pixels (92160 units) above the fighter only in battle type 6 when
	 * shouldShowMarker holds; in every other case it is hidden.
	 */
	private void updateShadow() {
		if (shadow == null) {
			return;
		}
		if (GameScreen.gameState.battleType != 6) {
			shadow.hidden = true;
		} else {
			if (shouldShowMarker()) {
				shadow.posX = posX;
				shadow.posY = posY - 92160;
				shadow.hidden = false;
			} else {
				shadow.hidden = true;
			}
		}

	}
}
