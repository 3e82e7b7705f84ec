package cn.m4399.operate;

/**
 * 带类型数据的结果（一键登录使用），消息可以是字符串资源 id，取消息时才解析。
 */
public class Result<T> extends AuthResult {
    public static final Result SUCCESS = new Result(0L, true, "success");

    private final int messageRes;

    public Result(long code, boolean success, int messageRes) {
        this(code, success, messageRes, null);
    }

    public Result(long code, boolean success, int messageRes, T data) {
        super((int) code, success, null, data);
        this.messageRes = messageRes;
    }

    public Result(long code, boolean success, String message) {
        this(code, success, message, null);
    }

    public Result(long code, boolean success, String message, T data) {
        super((int) code, success, message, data);
        this.messageRes = 0;
    }

    public Result(Result<T> other) {
        super(other.getCode(), other.isSuccess(), other.getMessage(), other.getData());
        this.messageRes = 0;
    }

    @Override
    public String getMessage() {
        if (messageRes != 0) {
            return ContextHolder.get().getString(messageRes);
        }
        return super.getMessage();
    }
}
