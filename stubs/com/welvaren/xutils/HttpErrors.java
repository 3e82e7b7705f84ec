// Replacement for the obfuscated xUtils-2 library bundled with the guest-account module (error-code helper).
package com.welvaren.xutils;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpErrors {
    private static final Pattern CODE = Pattern.compile("\\b([1-5]\\d\\d)\\b");

    /**
     * 从失败信息或错误页中取出 HTTP 状态码，没有则返回 -1
     */
    public static int statusCodeOf(String text) {
        if (text == null) {
            return -1;
        }
        Matcher m = CODE.matcher(text);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /**
     * 状态码对应的提示语
     */
    public static String describe(Context context, int code) {
        String reason;
        if (code == 404) {
            reason = "请求的地址不存在";
        } else if (code == 403) {
            reason = "没有访问权限";
        } else if (code >= 500) {
            reason = "服务器繁忙，请稍后再试";
        } else {
            reason = "请求失败";
        }
        return reason + "(" + code + ")";
    }
}
