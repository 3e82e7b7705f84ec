// Replacement for the obfuscated xUtils-2 library bundled with the guest-account module (text checks).
package com.welvaren.xutils;

public class TextChecks {
    /**
     * @return 文本为空（null、空串或仅空白）
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * @return 文本非空
     */
    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * @return 文本是一张错误网页（HTML）而不是接口数据
     */
    public static boolean isHtmlPage(String text) {
        if (isBlank(text)) {
            return false;
        }
        String head = text.trim().toLowerCase();
        return head.startsWith("<!doctype html") || head.startsWith("<html") || head.contains("<title>");
    }
}
