/*
 * Plays a splash sequence as a state machine. Each update call advances state by one step and
 * moves the offsets sceneX, scrollX and titleX. paint draws the 240×320 screen for the current
 * state from those same fields. loadImages fills the sprite slots that paint and update index, so
 * it has to run before the drawing states. The sequence ends, or any key skips it, by dropping the
 * images and opening the title through GameScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScene {
    /**
     * Current point of each of six movers; setStep compares each one with the matching
     * targetPositions entry.
     */
    public int[][] positions = new int[][]{
            {327680, 256000},
            {0, 0},
            {226304, 284672},
            {245760, 229376},
            {-80896, 246784},
            {244736, 251904}
    };
    public int[][] targetPositions = new int[][]{
            {222208, 325632},
            {139264, 271360},
            {226304, 284672},
            {183296, 229376},
            {164864, 246784},
            {244736, 251904}
    };
    /**
     * Per-update deltas written by setStep; an entry stays 0 until setStep runs for that index.
     */
    public int[][] steps = new int[][]{
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0}
    };
    private PixelImage[] sprites;
    private int sceneX;
    /**
     * Starts at -60, the x paint uses for sprite 8 in state 5, so state 6 slides it on from there
     * to 0.
     */
    private int titleX = -60;
    /**
     * Requests one full white frame on top of the state's drawing; paint clears it after drawing.
     */
    private boolean flashPending;
    /**
     * Step index shared by update, which only moves it forward, and paint, which picks what to
     * draw from it.
     */
    private int state;
    private int scrollX;
    /**
     * Counts updates in state 5 once either moving image has reached its stop.
     */
    private int counter;
    private PixelImage currentSprite;

    // Per-frame step that moves positions[index] towards target at the given speed.
    private void setStep(int index, int[] target, int speed) {
        int targetX = target[0];
        int targetY = target[1];
        int stepX = 0;
        int stepY = 0;
        // Equal points give a zero step. Along one axis the step is plus or minus speed; otherwise
        // speed is split by dx/dist and dy/dist, negated so the point heads toward the target,
        // with integer division rounding each part toward zero.
        if (this.positions[index][0] != targetX || this.positions[index][1] != targetY) {
            if (this.positions[index][0] == targetX) {
                stepX = 0;
                stepY = this.positions[index][1] < targetY ? speed : -speed;
            } else if (this.positions[index][1] == targetY) {
                stepY = 0;
                stepX = this.positions[index][0] < targetX ? speed : -speed;
            } else {
                int dx = this.positions[index][0] - targetX;
                int dy = this.positions[index][1] - targetY;
                // dx and dy are widened to long before squaring so large offsets cannot overflow
                // int.
                int dist = MathUtil.sqrt((long) dx * dx + (long) dy * dy);
                stepX = -speed * dx / dist;
                stepY = -speed * dy / dist;
            }
        }
        this.steps[index][0] = stepX;
        this.steps[index][1] = stepY;
    }

    public void enter() {
        // Only state and scrollX are reset; sceneX, titleX and counter keep whatever an earlier
        // run left.
        this.state = 0;
        this.scrollX = 0;
        GameScreen.getInstance().switchScene(0, (byte) 22, GameScreen.FLAG_MENU);
        GameScreen.getInstance().clearKeys();
    }

    public void loadImages() {
        // Slot 0 stays null, and files "/Image/01.png" to "/Image/013.png" fill slots 1-13, each
        // adding 4 to the loading progress (52 in all).
        this.sprites = new PixelImage[14];
        // A failed load stops the loop and leaves later slots null, but the main menu is loaded
        // anyway.
        try {
            for (int i = 1; i < 14; i++) {
                this.sprites[i] = PixelImage.load(new StringBuffer().append("/Image/0").append(i).append(".png").toString());
                GameScreen.getInstance().loadProgress += 4;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.flashPending = false;
        GameScreen.getInstance().loadMainMenu();
    }

    public void paint(Graphics g) {
        switch (this.state) {
            case 0:
                // 0 is black and 16777215 (0xFFFFFF) is white; all states but 12 fill the whole
                // 240×320 screen first.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // The minus binds before the shift, so this centres vertically: a 100-pixel-high
                // image goes at (320 - 100) / 2 = 110.
                this.sprites[2].draw(g, this.sceneX, 320 - this.sprites[2].height >> 1);
                this.sprites[1].draw(g, 0, 320 - this.sprites[1].height >> 1);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.sprites[3].draw(g, 240 - this.sprites[3].width >> 1, 20);
                // The clip's right edge is scrollX - width + 230, which is the image's left edge
                // when scrollX is 0. The image is therefore revealed left to right and shown fully
                // once scrollX reaches its width.
                g.setClip(this.scrollX - this.sprites[4].width - 10, 0, 240, 320);
                this.sprites[4].draw(g, 240 - this.sprites[4].width - 10, 233);
                break;
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.sprites[3].draw(g, 240 - this.sprites[3].width >> 1, 20);
                this.sprites[4].draw(g, 240 - this.sprites[4].width >> 1, 233);
                this.sprites[5].draw(g, 240 - this.sprites[5].width >> 1, 233);
                break;
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.sprites[8].draw(g, -60, 320 - this.sprites[8].height >> 1);
                this.sprites[6].draw(g, this.sceneX, 23);
                this.sprites[7].draw(g, this.scrollX, 239);
                break;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.sprites[8].draw(g, this.titleX, 320 - this.sprites[8].height >> 1);
                this.sprites[6].draw(g, 25, 23);
                this.sprites[7].draw(g, 85, 239);
                break;
            case 7:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                break;
            case 8:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.sprites[10].draw(g, this.titleX, 40);
                this.sprites[9].draw(g, 240 - this.sprites[9].width >> 1, 250);
                break;
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.sprites[11].draw(g, 188, 320 - this.sprites[11].height >> 1);
                break;
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.sprites[11].draw(g, this.sceneX, 320 - this.sprites[11].height >> 1);
                break;
            case 11:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                this.sprites[12].draw(g, 240 - this.sprites[12].width >> 1, 0);
                this.sprites[13].draw(g, 240 - this.sprites[13].width >> 1, 30);
                break;
            case 12:
                // This state paints only at scrollX 53 or 54; at any other value nothing is drawn.
                if (this.scrollX == 53 || this.scrollX == 54) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                    break;
                }
                break;
        }
        // Drawn after the state's images so the white covers them, and cleared so it lasts a
        // single paint.
        if (this.flashPending) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            this.flashPending = false;
        }
    }

    public void update() {
        switch (this.state) {
            // States 0, 1, 7 and 9 each hold for one update.
            case 0:
                this.state++;
                break;
            case 1:
                this.state++;
                break;
            case 2:
                // From the initial 0, 31 updates take sceneX to -93, the first value below -90.
                this.sceneX -= 3;
                if (this.sceneX < -90) {
                    this.state++;
                }
                break;
            case 3:
                // After 24 updates scrollX reaches 240, past the widest reveal paint can need on a
                // 240-pixel screen.
                this.scrollX += 10;
                if (this.scrollX >= 240) {
                    this.state++;
                    this.scrollX = 0;
                    this.sprites[4].setAlpha(255);
                    this.sprites[5].setAlpha(0);
                }
                break;
            case 4:
                // Crossfades sprite 4 out and sprite 5 in by 10 alpha per update; the exit test
                // needs sprite 5 at exactly 255.
                this.sprites[4].adjustAlpha(-10);
                this.sprites[5].adjustAlpha(10);
                if (this.sprites[5].alpha == 255) {
                    this.state++;
                    this.scrollX = 240;
                    this.counter = 0;
                }
                break;
            case 5:
                // Both images slide in and clamp at their stops (scrollX 85, sceneX 25), and
                // counter gains one per clamped image per update. From scrollX 240 and the sceneX
                // of -93 left by state 2, sceneX clamps on update 8 and scrollX on update 11.
                // counter is therefore 3 after 10 updates, then grows by 2 and passes 20 on update
                // 19.
                this.scrollX -= 15;
                if (this.scrollX <= 85) {
                    this.counter++;
                    this.scrollX = 85;
                }
                this.sceneX += 15;
                if (this.sceneX >= 25) {
                    this.counter++;
                    this.sceneX = 25;
                }
                if (this.counter > 20) {
                    this.state++;
                }
                break;
            case 6:
                // 20 updates take titleX from -60 to 0.
                this.titleX += 3;
                if (this.titleX >= 0) {
                    this.state++;
                }
                break;
            case 7:
                this.state++;
                break;
            case 8:
                // From 0, 29 updates take titleX to -58.
                this.titleX -= 2;
                if (this.titleX <= -58) {
                    this.state++;
                    this.sprites[9].adjustAlpha(10);
                }
                break;
            case 9:
                this.state++;
                break;
            case 10:
                // From the sceneX of 25 left by state 5, five steps of 188 reach -915, the first
                // value below -772.
                this.sceneX -= 188;
                if (this.sceneX < -772) {
                    this.state++;
                }
                break;
            case 11:
                this.sprites[12].adjustAlpha(-10);
                this.sprites[13].adjustAlpha(10);
                this.state++;
                // Only mover 0 gets a step, at speed 20 toward its target.
                setStep(0, this.targetPositions[0], 20);
                break;
            case 12:
                // Ends the sequence here: the images are dropped and finishAfterDelay opens the
                // title.
                releaseResources();
                finishAfterDelay();
                break;
            case 13:
                this.sprites[11].adjustAlpha(-20);
                this.currentSprite.adjustAlpha(20);
                if (this.currentSprite.alpha == 255) {
                    this.state++;
                    this.sprites[12].setAlpha(255);
                    this.currentSprite = this.sprites[12].copy();
                    this.currentSprite.setAlpha(0);
                    this.currentSprite.resize((this.sprites[12].width * 8) / 4, (this.sprites[12].height * 8) / 4);
                    this.flashPending = true;
                }
                break;
            case 14:
                this.sprites[12].adjustAlpha(-20);
                this.currentSprite.adjustAlpha(20);
                if (this.currentSprite.alpha == 255) {
                    this.state++;
                    this.sprites[13].setAlpha(255);
                    this.currentSprite = this.sprites[13].copy();
                    this.currentSprite.setAlpha(0);
                    this.currentSprite.resize((this.sprites[13].width * 8) / 4, (this.sprites[13].height * 8) / 4);
                    this.flashPending = true;
                }
                break;
            case 15:
                this.sprites[13].adjustAlpha(-20);
                this.currentSprite.adjustAlpha(20);
                if (this.currentSprite.alpha == 255) {
                    this.state++;
                    this.sprites[14].setAlpha(255);
                    this.currentSprite = this.sprites[14].copy();
                    this.currentSprite.setAlpha(0);
                    this.currentSprite.resize((this.sprites[14].width * 8) / 4, (this.sprites[14].height * 8) / 4);
                    this.flashPending = true;
                }
                break;
            case 16:
                this.sprites[14].adjustAlpha(-20);
                this.currentSprite.adjustAlpha(20);
                if (this.currentSprite.alpha == 255) {
                    this.state++;
                    this.sprites[15].setAlpha(255);
                    this.currentSprite = this.sprites[15].copy();
                    this.currentSprite.setAlpha(0);
                    this.currentSprite.resize((this.sprites[15].width * 8) / 4, (this.sprites[15].height * 8) / 4);
                    this.flashPending = true;
                }
                break;
            case 17:
                this.sprites[15].adjustAlpha(-20);
                this.currentSprite.adjustAlpha(20);
                if (this.currentSprite.alpha == 255) {
                    this.state++;
                }
                break;
            case 18:
                this.state++;
                break;
            case 19:
                this.state++;
                break;
            case 20:
                releaseResources();
                GameScreen.getInstance().openTitle(0, GameScreen.FLAG_CLEAR);
                break;
        }
        // Any key skips the splash.
        if (GameScreen.pollKey(0) != 0) {
            // Checked after the state step, so the current update's step has already run.
            releaseResources();
            GameScreen.getInstance().openTitle(0, GameScreen.FLAG_CLEAR);
        }
    }

    private void releaseResources() {
        // Drops the image references, so loadImages has to run again before the drawing states can
        // use sprites.
        this.sprites = null;
        this.currentSprite = null;
    }

    private void finishAfterDelay() {
        try {
            // A 20 ms pause; an interrupt or any other exception just cuts the wait short.
            Thread.sleep(20L);
        } catch (Exception e) {
        }
        releaseResources();
        GameScreen.getInstance().openTitle(0, GameScreen.FLAG_CLEAR);
    }
}
