/*
 * Game actor whose behaviour is chosen by its kind number: onStateChange sets each kind's draw
 * depth, animation and sound, tick runs a per-kind update, and checkCollision moves or removes it
 * against the camera's screen span and tile probes. Projectile kinds scan every loaded actor in
 * hitTestAll, and on a hit they call burst and the other actor's onHit. The owner field ties a
 * projectile to a Fighter: die lowers that Fighter's pendingShots, and getDamage reads the
 * Fighter's damage. The timer field is shared by several kinds as a countdown, a lifetime counter
 * or a parity gate.
 */
package unnamed;

public final class Enemy extends Actor {
    /**
     * Kind 47 counts this down in mode 0, kind 48 counts it up as a lifetime, and kind 49 uses its
     * parity to re-arm the hitbox.
     */
    public int timer;
    /**
     * When non-null this is cast to Fighter in die and getDamage, so only a Fighter may be stored
     * here.
     */
    public Actor owner;

    public Enemy() { entityType = 2; }

    // Projectile kinds: removing one frees one of the owner's pending shots.
    public static boolean isProjectile(int kind) {
        // Any kind not listed returns false, so die leaves the owner's count alone for it.
        switch (kind) {
        case 37:
        case 42:
        case 44:
        case 47:
        case 48:
        case 49:
        case 50: return true;
        default:  return false;
        }
    }

    public final void checkCollision() {
        switch (kind) {
        case -1: {
            if (velX == 0 && velY == 0) return;

            onGround = false;
            // Addition binds tighter than the shift, so this is (posX + velX) >> 10; e.g. posX
            // 122880 and velX 2048 give 124928 >> 10 = 122.
            int nextX = posX + velX >> 10;
            int nextY = posY + velY >> 10;
            // Probing the next column on the current row stops only horizontal motion at a wall.
            if (Camera.probeTile(nextX, posY >> 10) == 1) velX = 0;

            // bounce back off the visible screen edges
            if (nextX - (width >> 1) < Camera.cameraMotion.getX() || nextX + (width >> 1) > Camera.cameraMotion.getX() + 240) velX = -(velX >> 1);

            // Landing is taken only while falling, and posY snaps to the ground row in the same
            // 10-bit fixed point.
            if (Camera.probeTile(posX >> 10, nextY) == 1 && velY > 0) {
                velY = 0;
                onGround = true;
                posY = Camera.groundY << 10;
                return;
            }
            break;
        }
        case 36:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
            return;
        default: {
            // Removed once wholly off the 240-wide camera span, or when the tile probe at its
            // position returns -1.
            int x = posX + drift >> 10;
            if (x + width < Camera.cameraMotion.getX() || x - width > Camera.cameraMotion.getX() + 240) die();

            if (Camera.probeTile(x, posY >> 10) == -1) die();
            break;
        }
        }
    }

    /**
     * Only another Enemy triggers the reaction; kinds 37 and 47 leave a kind-40 actor where they
     * were, the same as burst.
     */
    public final void onHit(Actor other) {
        if (other instanceof Enemy) {
            switch (kind) {
                case 37:
                case 47:
                    spawnAt(this.posX, this.posY);
                    die();
                    break;
                default:
                    break;
            }
        }
    }

    public final void onStateChange() {
        super.onStateChange();
        switch (kind) {
        case 10:
            depth = 100;
            frame = 0;
            playAction(7, true, false);
            return;
        case 11:
            depth = 101;
            frame = 0;
            playAction(5, true, false);
            return;
        case 12:
            depth = 101;
            frame = 0;
            playAction(6, true, false);
            return;
        case 13:
        case 40:
            depth = 101;
            frame = 0;
            playAction(0, true, false);
            return;
        case 26:
            depth = -1;
            frame = 0;
            playAction(1, true, true);
            return;
        case 27:
            frame = 0;
            hidden = true;
            return;
        case 34:
            frame = 0;
            playAction(0, true, false);
            return;
        case 35:
            depth = 101;
            frame = 0;
            // Picks action 1, 2 or 3 from the frame counter, e.g. frameCounter 7 gives 1 + 1 = 2.
            playAction(1 + GameScreen.frameCounter % 3, true, false);
            return;
        case 36:
        case 43:
            depth = 101;
            frame = 0;
            playAction(0, true, true);
            return;
        case 37:
            depth = 101;
            frame = 0;
            playSound(865);
            return;
        case 38:
            depth = 101;
            frame = 0;
            playAction(12, true, false);
            return;
        case 39:
            depth = 101;
            frame = 0;
            playAction(11, true, false);
            // Breaks instead of returning, but nothing follows the switch, so the outcome is the
            // same.
            break;
        case 42:
        case 44:
            depth = 101;
            frame = 0;
            playAction(0, true, false);
            playSound(874);
            return;
        case 45:
            depth = -50;
            frame = 0;
            playAction(0, true, true);
            return;
        case 46:
            depth = -1;
            frame = 0;
            playAction(1, true, true);
            return;
        case 47:
            depth = 101;
            frame = 0;
            playSound(865);
            applyEffect(0);
            return;
        case 48:
            depth = 101;
            frame = 0;
            playSound(874);
            timer = 0;
            return;
        case 49:
            depth = 101;
            frame = 0;
            playSound(873);
            return;
        case 50:
            depth = 101;
            frame = 0;
            playSound(874);
            return;
        case 51:
            depth = 120;
            frame = 0;
            playAction(10, true, false);
            return;
        case 52:
            depth = 127;
            frame = 0;
            setFacing(1);
            playAction(0, true, false);
            // The same camera calls repeat every tick in updateState, so the camera keeps
            // following this actor.
            GameScreen.getInstance().camera.setX(this, 120);
            GameScreen.getInstance().camera.setY(this, 160);
            return;
        default:
            break;
        }
    }

    /**
     * Only kind 47 reacts: stage 0 sets a vertical speed of -8000, stage 1 zeroes it, and any
     * other stage does nothing.
     */
    private void applyEffect(int stage) {
        switch (kind) {
            case 47:
                switch (stage) {
                    case 0:
                        velY = -8000;
                        return;
                    case 1:
                        velY = 0;
                        return;
                    case 2:
                    default:
                        return;
                }
            default:
        }
    }

    public final void die() {
        super.die();
        // Runs after super.die so the owner's count is lowered once per removal of a projectile
        // kind.
        if (this.owner != null && isProjectile(kind)) {
            ((Fighter) this.owner).pendingShots--;
        }

    }

    public final int getDamage() {
        // Without an owner a flat 10 is returned.
        return this.owner != null ? ((Fighter)this.owner).getDamage() : 10;
    }

    public final void attachTo(Fighter fighter) {
        this.posX = fighter.posX;
        this.posY = Camera.groundY << 10;
        // An action is only started when it differs from the current animation, so repeated calls
        // don't restart it.
        if (fighter.onGround) {
            if (this.animation != 0) {
                this.playAction(0, true, false);
                return;
            }
        } else if (this.animation != 1) {
            this.playAction(1, true, false);
        }

    }

    /**
     * Walks the loaded actors from the last to the first; each hit calls burst, then the other's
     * onHit, and turns the hitbox off. Returns true if any actor was hit.
     */
    public final boolean hitTestAll() {
        boolean collided = false;
        for (int i = AssetLoader.count - 1; i >= 0; --i) {
            Actor obj;
            // skip self, the owner and siblings fired by the same owner with the same action
            if ((obj = AssetLoader.objects[i]) != this && obj != this.owner
                    && (obj.kind != kind || this.owner != ((Enemy) obj).owner)
                    && GameScreen.checkActorHit(this, obj)) {
                burst();
                obj.onHit(this);
                collided = true;
                this.hitboxActive = false;
            }
        }

        return collided;
    }

    private static void spawnAt(int x, int y) {
        // Coordinates are passed straight through, so they stay in the same fixed-point units as
        // posX and posY.
        Actor obj = AssetLoader.getActor(40);
        obj.posY = y;
        obj.posX = x;
    }

    public final void tick() {
        updateState();
    }

    private void updateState() {
        switch (kind) {
        case 26:
            return;
        case 27:
        case 36:
        case 43:
        case 45:
        case 46:
            return;
        case 37:
            hitTestAll();
            if (this.animationDone) {
                playAction(1, true, true);
                return;
            }
            break;
        case 42:
        case 44:
            hitTestAll();
            if (this.animationDone) {
                die();
                return;
            }
            break;
        case 47:
            hitTestAll();
            switch (this.mode) {
            case 0:
                // Post-decrement compares before decrementing: from 0 the test fails and timer
                // becomes -1, then the next tick calls applyEffect(1).
                if (this.timer-- < 0)
                    applyEffect(1);
                break;
            default:
                break;
            }
            return;
        case 48:
            // Re-armed every tick, so it can hit on each tick of its life.
            this.hitboxActive = true;
            hitTestAll();
            // Post-increment from 0 fails for values 0 through 10 and succeeds at 11, so it dies
            // on its twelfth tick.
            if (this.timer++ > 10) {
                die();
                return;
            }
            break;
        case 49:
            hitTestAll();
            // After a hit turns the hitbox off, it comes back on the next even timer value.
            if (this.timer % 2 == 0)
                this.hitboxActive = true;

            this.timer++;
            return;
        case 50:
            hitTestAll();
            return;
        case 52:
            GameScreen.getInstance().camera.setX(this, 120);
            GameScreen.getInstance().camera.setY(this, 160);
            if (this.animationDone) {
                die();
                return;
            }
            break;
        default:
            // Kinds without their own case just expire when their animation ends.
            onIdle();
            break;
        }

    }

    private void onIdle() {
        if (this.animationDone)
            die();
    }

    public final void burst() {
        // Called from hitTestAll on every hit; other kinds survive the hit.
        switch (kind) {
        case 37:
        case 47:
            spawnAt(this.posX, this.posY);
            die();
            break;
        default:
            break;
        }
    }
}
