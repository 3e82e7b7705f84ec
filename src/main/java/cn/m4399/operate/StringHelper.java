package cn.m4399.operate;

/**
 * StringUtils 的另一个名字（LimitEditText、HeadInfoView 使用）。
 */
public class StringHelper {

    /** null 或只含空白 */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean matches(String regex, String s) {
        return StringUtils.matches(regex, s);
    }
}
