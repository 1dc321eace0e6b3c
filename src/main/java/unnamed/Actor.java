/*
 * Holds the runtime state of one fighter, summon or effect: position and velocity in fixed point,
 * an animation player over the frame tables that setFrames loads, and per-frame body and attack
 * boxes. update runs updateMotion and then updateAnimation. Both stop while hitStop is above zero,
 * and updateAnimation spends one hitStop tick on each call. hitboxActive is set again by
 * playAction, setAttackFlags, reset and every frame change, and checkHit hands a landed hit to the
 * opponent's onHit. The static fields are shared by every actor, and drawing turns the fixed-point
 * position into screen pixels through Camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
    // 全局控制（BattleScene 设置）
    public static int inputLock;
    public static int freezeMode;
    public static boolean playerControl;
    public static boolean aiControl;

    // 坐标与速度为定点数，>> 10 转为像素
    public int posX;
    public int posY;
    public int posZ;
    public int velX;
    public int velY;
    /**
     * Added to velY on every tick in updateMotion, so it acts as an acceleration in fixed-point
     * units.
     */
    public int gravity;
    public boolean onGround = true;
    /**
     * Either 1 or -1. Only -1 mirrors the horizontal box edges in box(), and setFacing keeps
     * flipped matching it.
     */
    public int facing = 1;
    public boolean flipped;

    public int kind;        // 类型编号
    public int entityType;  // 1 人物, 2 召唤物
    public int state;
    public int index;
    public int layer;
    public int depth;    // 绘制层次，小的先画
    public int drift;
    public int mode;
    public int width;
    public int height;
    public int drawOffsetX;
    public boolean hidden;
    public boolean alive;

    // 动画
    public int animation = -1;
    public int frame;
    public boolean animationDone;
    private boolean looping;
    /**
     * frameTicks counts ticks on the current frame. actionTicks counts ticks since the action
     * started and is what getFrameCounter reports.
     */
    private int frameTicks;
    private int actionTicks;
    /**
     * frames[action][frame] holds the 12 ints described on setFrames, and images is indexed by the
     * frame's image number minus one.
     */
    private int[][][] frames;
    private Image[] images;

    // 攻击与受击
    public boolean hitboxActive;
    public boolean noHit;
    public boolean attackExpired;
    public boolean clashed;
    public boolean knockedDown;
    public boolean critFlag;
    public int attackFlags;
    public int invulnTimer;
    public int hitStop;
    public int comboHits;

    /**
     * 读取动画数据：ids[0] 为 /Anim/ids[0].bin，ids[1..] 为各帧引用的图片 /Res/id.png。
     * 数据布局（小端 int，ByteUtil.readInt）：动作数，然后每个动作：帧数，
     * 每帧 12 个 int：图片序号(1 起), 图片左上角相对坐标 x, y, 持续 tick 数,
     * 身体框 左 上 右 下, 攻击框 左 上 右 下（均为朝右时相对于脚下位置的像素）。
     */
    public void setFrames(int[] ids) {
        // The first id is read as raw data, because AssetLoader.loadImage falls back to the .bin
        // file only when no .png exists for that id.
        byte[] data = (byte[]) AssetLoader.getImage(ids[0], true);
        images = new Image[ids.length - 1];
        for (int i = 1; i < ids.length; i++) {
            images[i - 1] = (Image) AssetLoader.getImage(ids[i], true);
        }
        int pos = 0;
        int actions = ByteUtil.readInt(data, pos, 4);
        pos += 4;
        frames = new int[actions][][];
        for (int a = 0; a < actions; a++) {
            int count = ByteUtil.readInt(data, pos, 4);
            pos += 4;
            frames[a] = new int[count][12];
            for (int f = 0; f < count; f++) {
                for (int k = 0; k < 12; k++) {
                    frames[a][f][k] = ByteUtil.readInt(data, pos, 4);
                    pos += 4;
                }
            }
        }
        // The size comes from the body box of action 0, frame 0. Left -15, top -60 and right 15
        // give width 30 and height 60, since top is negative above the feet.
        width = frames[0][0][6] - frames[0][0][4];
        height = -frames[0][0][5];
        // Starts action 0 looping from its first frame, so a freshly loaded actor has an animation
        // to step and draw.
        playAction(0, true, true);
    }

    public void dispose() {
        frames = null;
        images = null;
    }

    /**
     * An action index past the table falls back to 0. If reset is false and the same action is
     * already playing, the frame and tick counters keep running and only the flags are refreshed.
     */
    public void playAction(int action, boolean loop, boolean reset) {
        if (action >= frames.length) {
            action = 0;
        }
        looping = loop;
        animationDone = false;
        hitboxActive = true;
        attackExpired = false;
        if (reset || action != animation) {
            animation = action;
            frame = 0;
            frameTicks = 0;
            actionTicks = 0;
        }
    }

    /**
     * Advances one tick: hitStop takes the tick first, then the current frame is held for f[3]
     * ticks. For durations {3, 2}, the third call moves to frame 1 and the fifth reaches the end,
     * and a duration of 0 or 1 changes frame every tick. A looping action then restarts at frame
     * 0, while a non-looping one stays on its last frame with animationDone left true until the
     * next playAction.
     */
    public void updateAnimation() {
        if (hitStop > 0) {
            hitStop--;
            return;
        }
        if (frames == null || animation < 0) {
            return;
        }
        int[][] action = frames[animation];
        actionTicks++;
        if (++frameTicks < action[frame][3]) {
            return;
        }
        frameTicks = 0;
        if (frame < action.length - 1) {
            frame++;
            hitboxActive = true;
            return;
        }
        // An attack whose last frame has run out is marked expired, whether the action loops or
        // not.
        if (attackFlags != 0) {
            attackExpired = true;
        }
        animationDone = true;
        if (looping) {
            frame = 0;
            hitboxActive = true;
        }
    }

    public int getFrameCounter() {
        return actionTicks;
    }

    // 身体框与攻击框：i 为 0 左 1 上 2 右 3 下，按朝向镜像
    public int bodyBox(int i, int frameIndex) {
        return box(4, i, frameIndex);
    }

    public int attackBox(int i, int frameIndex) {
        return box(8, i, frameIndex);
    }

    /**
     * i picks left, top, right or bottom at offset base. Facing -1 swaps and negates the
     * horizontal edges, so left -10 and right 20 become left -20 and right 10. A missing table or
     * an out-of-range frameIndex gives 0.
     */
    private int box(int base, int i, int frameIndex) {
        if (frames == null || animation < 0 || frameIndex >= frames[animation].length) {
            return 0;
        }
        int[] f = frames[animation][frameIndex];
        if (facing == -1 && (i == 0 || i == 2)) {
            return -f[base + 2 - i];
        }
        return f[base + i];
    }

    public void update() {
        updateMotion();
        updateAnimation();
    }

    public void updateMotion() {
        if (hitStop > 0) {
            return;
        }
        // velY takes gravity before the vertical move, so a fall speeds up within the same tick.
        posX += velX;
        velY += gravity;
        posY += velY;
        // Only entityType 1 lands on Camera.groundY and is kept between the walls; other actors
        // move freely.
        if (entityType != 1) {
            return;
        }
        // Landing needs velY >= 0, so an actor that is still rising is not snapped to the ground.
        if (posY >= Camera.groundY << 10 && velY >= 0) {
            posY = Camera.groundY << 10;
            velY = 0;
            onGround = true;
        } else {
            onGround = false;
        }
        // 墙只挡住向外的移动
        if (velX < 0 && wallDistance(true) < 0 || velX > 0 && wallDistance(false) < 0) {
            syncPosition();
        }
    }

    // 到左墙（true）或右墙的像素距离
    public int wallDistance(boolean left) {
        // Measured from the body's edge, not its centre: x 10 with width 30 gives 10 - 15 = -5 on
        // the left.
        int x = posX >> 10;
        if (left) {
            return x - (width >> 1);
        }
        return Camera.stageWidth - x - (width >> 1);
    }

    // 把位置收回到舞台的两墙之间
    public void syncPosition() {
        // With width 30 on a 240 px stage, x is clamped to 15 on the left or 225 on the right. The
        // shift applies to the whole pixel value in both branches.
        if (wallDistance(true) < 0) {
            posX = width >> 1 << 10;
        } else if (wallDistance(false) < 0) {
            posX = Camera.stageWidth - (width >> 1) << 10;
        }
    }

    /**
     * Adds to the current position and velocity in fixed-point units instead of replacing them.
     */
    public void push(int dx, int dy, int vx, int vy) {
        posX += dx;
        posY += dy;
        velX += vx;
        velY += vy;
    }

    public void setFacing(int facing) {
        this.facing = facing;
        flipped = facing == -1;
    }

    public void setAttackFlags(int flags) {
        attackFlags = flags;
        hitboxActive = true;
        attackExpired = false;
    }

    public boolean hasAttackFlag(int flag) {
        return (attackFlags & flag) != 0;
    }

    // 用攻击框检测对手，命中时由对手处理
    public boolean checkHit() {
        // The target is fighters[1] when this is fighters[0], and fighters[0] otherwise. A hit
        // clears hitboxActive before the target's onHit runs.
        Fighter[] fighters = GameScreen.gameState.fighters;
        Actor target = fighters[0] == this ? fighters[1] : fighters[0];
        if (!GameScreen.checkActorHit(this, target)) {
            return false;
        }
        hitboxActive = false;
        target.onHit(this);
        return true;
    }

    public void registerHit() {
        comboHits++;
    }

    /**
     * Does nothing here; subclasses react to being hit.
     */
    public void onHit(Actor attacker) {
    }

    public int getDamage() {
        return 10;
    }

    /**
     * getActor calls reset and then onStateChange every time it hands out an actor. Position,
     * facing and animation carry over from the actor's last use.
     */
    public void reset() {
        velX = 0;
        velY = 0;
        posZ = 0;
        hitStop = 0;
        invulnTimer = 0;
        comboHits = 0;
        attackFlags = 0;
        hitboxActive = true;
        hidden = false;
        noHit = false;
    }

    public void onStateChange() {
        frame = 0;
        hidden = false;
        depth = 0;
        drift = 0;
        mode = 0;
    }

    public void die() {
        alive = false;
    }

    public void playSound(int id) {
        AssetLoader.play(id);
    }

    public boolean isCulled() {
        // 240 is the screen width in pixels. The actor is culled only when its feet lie more than
        // its width beyond either edge.
        int x = (posX >> 10) - Camera.getCameraX() + Camera.screenX;
        return x + width < 0 || x - width > 240;
    }

    public void draw(Sprite sprite) {
        draw(sprite, sprite.graphics);
    }

    public void draw(RenderContext renderContext, Graphics graphics) {
        if (hidden) {
            return;
        }
        // The feet go from stage pixels to screen pixels by subtracting the camera and adding the
        // screen offset; posZ adds to the height.
        drawSprite(renderContext, (posX >> 10) - Camera.getCameraX() + Camera.screenX,
                (posY >> 10) + (posZ >> 10) - Camera.getCameraY() + Camera.screenY, flipped, false);
    }

    // 画当前帧，(x, y) 为屏幕上的脚下位置
    public void drawSprite(RenderContext renderContext, int x, int y, boolean mirrorX, boolean mirrorY) {
        if (frames == null || animation < 0) {
            return;
        }
        int[] f = frames[animation][frame];
        Image image = images[f[0] - 1];
        if (image == null) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int left = mirrorX ? x - f[1] - w : x + f[1];
        int top = mirrorY ? y - f[2] - h : y + f[2];
        int transform = (mirrorX ? 2 : 0) ^ (mirrorY ? 1 : 0);
        renderContext.paint(image, 0, 0, w, h, transform, left, top, 20);
    }
}
