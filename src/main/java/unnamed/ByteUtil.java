package unnamed;

public final class ByteUtil {
    /**
     * 将字节数组中的一段按小端序转换成 int
     *
     * @param data   字节数组
     * @param offset 数组起始位置
     * @param count  读取的字节数
     * @return 转换结果
     */
    public static int readInt(byte[] data, int offset, int count) {
        // 读出的整数
        int value;
        // 最高字节的符号位作为 int 值的符号位
        value = 0;
        // 从高字节到低字节
        for (int i = count - 1; i >= 0; i--) {
            value = value << 8;
            // 最高字节按有符号值并入
            if (i == count - 1) {
                value = value | data[i + offset];
            }
            // 其他字节按无符号值并入
            else {
                value = value | (data[i + offset] & 0xff);
            }
        }
        return value;
    }


}
