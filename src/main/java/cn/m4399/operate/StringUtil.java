package cn.m4399.operate;

/**
 * StringUtils 的另一个名字（ConfigStore、SecureStore 使用）。
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !StringUtils.isEmpty(s);
    }
}
