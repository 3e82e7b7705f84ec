/*
 * An immutable result value holding a code, a success flag, a message and an optional untyped
 * payload.
 */
package cn.m4399.operate;

/**
 * 一次操作的结果：结果码、是否成功、提示信息，以及可选的数据（String、JSONObject……）。
 */
public class AuthResult {
    private final int code;
    private final boolean success;
    private final String message;
    private final Object data;

    public AuthResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public AuthResult(int code, boolean success, String message, Object data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** 数据按调用处需要的类型取出 */
    @SuppressWarnings("unchecked")
    public <D> D getData() {
        // The cast is unchecked. A caller that asks for the wrong type gets a ClassCastException
        // where the value is assigned or used, not here, and a result with no data returns null.
        return (D) data;
    }

    @Override
    public String toString() {
        return "AuthResult{code=" + code + ", success=" + success + ", message=" + message + ", data=" + data + "}";
    }
}
