package unnamed;

// 战前对话进行中（GameScreen.startDialog 置位，练习中 Fighter 清除）
public final class DialogState {
    public static boolean active;
}
