/*
 * Moves a rectangle of width by height toward a target point one tick at a time, inside bounds set
 * by setBounds. Speed on each axis grows every tick. Callers set a target with setTargetX or
 * setTargetY, then call step once per tick until it returns true. Each step also advances an
 * optional shake that offsets the reported position. The getters add that shake and Camera's
 * origin, and the anchored getters first scale the position by layer. Positions are stored with
 * offsetX and offsetY already subtracted.
 */
package unnamed;

public final class Motion {
   private int width;
   private int height;
   private int speedX;
   private int speedY;
   private int accelX;
   private int accelY;
   private int targetX;
   private int targetY;
   /**
    * accel counts up by one per moving step and wraps to 0 after 29, so on a long move the
    * distance per step ramps up, drops back to speed, then ramps again.
    */
   private int cycleX = 30;
   private int cycleY = 30;
   private int curX;
   private int curY;
   private int offsetX;
   public int offsetY;
   public int minX;
   public int maxX;
   public int minY;
   public int maxY;
   private boolean shaking = false;
   private int shakeTimer;
   private int shakeIndex;
   private int shakeStep = 2;
   private byte shakeOffX;
   private byte shakeOffY;
   /**
    * Each row is a shake direction {dx, dy} built from shakeStep, whose value is 2 when the
    * constructor builds this table.
    */
   private int[][] shakeTable;

   public Motion(int x, int y, int w, int h, int offX, int offY) {
      this.shakeTable = new int[][]{{0, this.shakeStep}, {this.shakeStep, 0}, {this.shakeStep, -this.shakeStep}};
      this.width = w;
      this.height = h;
      this.offsetX = offX;
      this.offsetY = offY;
      // setBounds has not run yet, so these snapping calls clamp against the default zero bounds.
      this.setTargetX(x, 0, 0, true);
      this.setTargetY(y, 0, 0, true);
   }

    public final void setBounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Stores the target less offsetX, clamped to minX through maxX minus width. When snap is set,
     * curX jumps there at once but is clamped only against minX. Negative speed or accel are kept
     * as their magnitudes.
     */
    public final void setTargetX(int x, int speed, int accel, boolean snap) {
        this.targetX = x - this.offsetX;
        this.speedX = Math.abs(speed);
        this.accelX = Math.abs(accel);
        if (snap) {
            this.curX = x - this.offsetX;
            if (this.curX < this.minX) {
                this.curX = this.minX;
            }
        }

        if (this.targetX < this.minX) {
            this.targetX = this.minX;
        } else if (this.targetX >= this.maxX - this.width) {
            this.targetX = this.maxX - this.width;
        }

        // The test uses the raw arguments. For example, speed 0 and accel 0 fall back to speed 4
        // and accel 1, so step still moves.
        if (speed + accel == 0) {
            this.speedX = 4;
            this.accelX = 1;
        }

    }

    /**
     * Same rules as setTargetX on the Y axis, using offsetY, minY, maxY and height.
     */
    public final void setTargetY(int y, int speed, int accel, boolean snap) {
        this.targetY = y - this.offsetY;
        this.speedY = Math.abs(speed);
        this.accelY = Math.abs(accel);
        if (snap) {
            this.curY = y - this.offsetY;
            if (this.curY < this.minY) {
                this.curY = this.minY;
            }
        }

        if (this.targetY < this.minY) {
            this.targetY = this.minY;
        } else if (this.targetY >= this.maxY - this.height) {
            this.targetY = this.maxY - this.height;
        }

        if (speed + accel == 0) {
            this.speedY = 4;
            this.accelY = 1;
        }

    }

    /**
     * Each axis moves by speed plus accel toward its target, then accel increments modulo its
     * cycle. Example with speed 4, accel 1, cur 0 and target 12: cur goes to 5, then 11, then
     * would reach 18, so it stops at 12 and that axis is done.
     */
    public final boolean step() {
        boolean doneX = false;
        if (this.curX < this.targetX) {
            this.curX += this.speedX + this.accelX;
            this.accelX = (this.accelX + 1) % this.cycleX;
            if (this.curX > this.targetX) {
                this.curX = this.targetX;
                this.accelX = 0;
            }
        } else if (this.curX > this.targetX) {
            this.curX -= this.speedX + this.accelX;
            this.accelX = (this.accelX + 1) % this.cycleX;
            if (this.curX < this.targetX) {
                this.curX = this.targetX;
                this.accelX = 0;
                this.speedX = 0;
            }
        } else {
            this.curX = this.targetX;
            this.accelX = 0;
            this.speedX = 0;
        }

        // The bounds clamp runs after the move. If it leaves curX short of the target, this axis
        // is not reported done this tick.
        if (this.curX <= this.minX) {
            this.curX = this.minX;
        } else if (this.curX >= this.maxX - this.width) {
            this.curX = this.maxX - this.width;
        }

        if (this.curX == this.targetX) {
            this.accelX = 0;
            this.speedX = 0;
            doneX = true;
        }

        boolean doneY = false;
        if (this.curY < this.targetY) {
            this.curY += this.speedY + this.accelY;
            this.accelY = (this.accelY + 1) % this.cycleY;
            if (this.curY > this.targetY) {
                this.curY = this.targetY;
                this.accelY = 0;
            }
        } else if (this.curY > this.targetY) {
            this.curY -= this.speedY + this.accelY;
            this.accelY = (this.accelY + 1) % this.cycleY;
            if (this.curY < this.targetY) {
                this.curY = this.targetY;
                this.accelY = 0;
                this.speedY = 0;
            }
        } else {
            this.curY = this.targetY;
            this.accelY = 0;
            this.speedY = 0;
        }

        if (this.curY <= this.minY) {
            this.curY = this.minY;
        } else if (this.curY >= this.maxY - this.height) {
            this.curY = this.maxY - this.height;
        }

        if (this.curY == this.targetY) {
            this.accelY = 0;
            this.speedY = 0;
            doneY = true;
        }

        // The sign of the table direction flips with timer parity. Shaking ends once the timer
        // drops below zero. Example with time 3 and row {0, 2}: the Y offset goes 2, 0, 2, 0.
        if (this.shaking) {
            --this.shakeTimer;
            this.shakeOffX = (byte)(this.shakeOffX + (this.shakeTimer % 2 == 0 ? this.shakeTable[this.shakeIndex][0] : -this.shakeTable[this.shakeIndex][0]));
            this.shakeOffY = (byte)(this.shakeOffY + (this.shakeTimer % 2 == 0 ? this.shakeTable[this.shakeIndex][1] : -this.shakeTable[this.shakeIndex][1]));
            if (this.shakeTimer < 0) {
                this.shakeTimer = 0;
                this.shaking = false;
            }
        }

        return doneX && doneY;
    }

    // 开始震动：time 次（取奇数，抖完正好回到原位），index 选 shakeTable 的方向
    public final void shake(int time, int index) {
        this.shaking = true;
        this.shakeTimer = time;
        this.shakeIndex = index;
        this.shakeOffX = 0;
        this.shakeOffY = 0;
    }

   /**
    * offsetX is not added back, so this is the stored position plus shake plus Camera.originX.
    */
   public final int getX() {
      return this.curX + this.shakeOffX + Camera.originX;
   }

   public final int getY() {
      return this.curY + this.shakeOffY + Camera.originY;
   }

    /**
     * For example, x of 100 on layer 0 gives 25 plus 60, so 85 before Camera.originX. The right
     * shifts round negative values down.
     */
    public final int getAnchoredX(int layer) {
        int x = this.curX + this.shakeOffX;
        switch (layer) {
            case 0:
                x >>= 2;
                x += 60;
                break;
            case 1:
                x >>= 1;
                x += 40;
                break;
            case 3:
                x *= 2;
                break;
            default:
                break;
        }

        return x + Camera.originX;
    }

   /**
    * Y uses the same layer scaling as getAnchoredX, but adds 15 on layer 0 and nothing on layer 1.
    */
   public final int getAnchoredY(int layer) {
      int y = this.curY + this.shakeOffY;
      switch(layer) {
      case 0:
         y >>= 2;
         y += 15;
         break;
      case 1:
         y >>= 1;
         break;
      case 3:
         y *= 2;
         break;
      default:
         break;
      }

      return y + Camera.originY;
   }
}
