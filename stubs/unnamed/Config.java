/*
 * Stand-in for the publisher's promotion screen (its shared setting), written for this project
 * from the calls in MenuAction.java. It is not the real SDK.
 */
package unnamed;

public final class Config {
    // 推广列表中选中的项，由 PromoScreen 设置
    public static int linkIndex;
}
