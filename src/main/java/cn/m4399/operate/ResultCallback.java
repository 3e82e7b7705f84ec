package cn.m4399.operate;

/**
 * 结果回调。不带类型时收 AuthResult；带类型 T 时收到的是 Result&lt;T&gt;（AuthResult 的子类），
 * 数据用 getData() 取出。
 */
public interface ResultCallback<T> {
    void onResult(AuthResult result);
}
