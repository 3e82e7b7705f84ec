// Replacement for the obfuscated xUtils-2 library bundled with the guest-account module (ResponseInfo).
package com.welvaren.xutils.http;

/**
 * 响应信息：result 为响应体（String），statusCode 为 HTTP 状态码
 */
public class ResponseInfo {
    /**
     * Only result and statusCode here; xUtils-2's ResponseInfo is generic and also carries headers
     * and the reason phrase.
     */
    public final Object result;
    public final int statusCode;

    public ResponseInfo(Object result, int statusCode) {
        this.result = result;
        this.statusCode = statusCode;
    }
}
