package cn.m4399.operate;

/**
 * 文本判空（TextDecoder 使用），同 StringUtils.isEmpty。
 */
public class TextValidator {

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }
}
