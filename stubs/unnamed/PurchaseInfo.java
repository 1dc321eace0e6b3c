/*
 * Stand-in for the operator's SMS billing SDK (its offer settings), written for this project
 * from the calls in GameScreen.java. It is not the real SDK.
 */
package unnamed;

public final class PurchaseInfo {
    // 主菜单第 4 项的文字
    public static String getLabel() {
        return "\u66f4\u591a\u6e38\u620f";
    }

    // 第 4 项的链接（占位地址，不是真实站点）
    public static String getUrl() {
        return "http://example.invalid/more-games";
    }

    // 短信计费方案：0 = 三条短信
    public static int getMode() {
        return 0;
    }
}
