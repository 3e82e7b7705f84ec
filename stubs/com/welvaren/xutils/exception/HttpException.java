// Replacement for the obfuscated xUtils-2 library bundled with the guest-account module (HttpException).
package com.welvaren.xutils.exception;

/**
 * 请求失败的异常，带 HTTP 状态码（网络异常时为 0）
 */
public class HttpException extends Exception {
    private final int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public HttpException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    /**
     * @return HTTP 状态码
     */
    public int getExceptionCode() {
        return code;
    }
}
