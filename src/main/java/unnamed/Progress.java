/*
 * Tracks one run. start fixes a shuffled order of the five other heroes, nextEnemy walks through
 * it, and outcome turns the win counts into a verdict for the current match.
 */
package unnamed;

// 一局游戏的进程：对手顺序、当前场次、每场三局两胜的比分
public final class Progress {
    private int battleType;
    // 本次挑战的对手顺序（除自己以外的五位好汉）
    private final int[] ladder = new int[5];
    // 下一个对手在 ladder 中的位置（也是已开始的场数）
    private int index;
    // 生存模式：0 = 第一场（满血开始），之后 != 0（血量延续）
    public int fresh;
    // 当前这一场的局数（从 0 起，BattleScene 递增）
    public int round;
    public int playerWins;
    public int enemyWins;
    // 故事通关（生存模式：本轮结束，记入排行）
    public boolean finished;

    // 开始一轮挑战
    public final void start(int battleType, int general) {
        this.battleType = battleType;
        int n = 0;
        // There are six heroes, 0..5; choosing 2 leaves {0, 1, 3, 4, 5} before the shuffle.
        for (int i = 0; i < 6; i++) {
            if (i != general) {
                this.ladder[n++] = i;
            }
        }
        // 打乱对手顺序
        for (int i = this.ladder.length - 1; i > 0; i--) {
            // Fisher–Yates: each j is drawn from 0..i inclusive, so every order is equally likely.
            int j = MathUtil.randomInt(0, i);
            int t = this.ladder[i];
            this.ladder[i] = this.ladder[j];
            this.ladder[j] = t;
        }
        this.index = 0;
        this.fresh = 0;
        this.round = 0;
        this.playerWins = 0;
        this.enemyWins = 0;
        this.finished = false;
    }

    // 下一个对手；争霸、生存打完一轮从头再来
    public final int nextEnemy() {
        // The modulo restarts the ladder after five opponents; fresh is 0 only before the first
        // call.
        int enemy = this.ladder[this.index % this.ladder.length];
        this.index++;
        this.fresh++;
        return enemy;
    }

    // 0 本场胜、继续；1 本场负；2 最后一场胜（通关）；-1 本场未完
    public final int outcome() {
        // 生存模式一局定胜负
        int need = (this.battleType == 2) ? 1 : 2;
        if (this.playerWins >= need) {
            // Only types 0 and 6 end in a clear, and only once all five opponents have been
            // started.
            if ((this.battleType == 0 || this.battleType == 6) && this.index >= this.ladder.length) {
                this.finished = true;
                return 2;
            }
            return 0;
        }
        if (this.enemyWins >= need) {
            if (this.battleType == 2) {
                this.finished = true;
            }
            return 1;
        }
        return -1;
    }
}
