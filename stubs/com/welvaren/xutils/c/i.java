// Stand-in for the obfuscated xUtils-2 library bundled with the guest-account module (ResponseInfo).
package com.welvaren.xutils.c;

/**
 * 响应信息：a 为响应体（String），b 为 HTTP 状态码
 */
public class i {
    public final Object a;
    public final int b;

    public i(Object result, int statusCode) {
        this.a = result;
        this.b = statusCode;
    }
}
