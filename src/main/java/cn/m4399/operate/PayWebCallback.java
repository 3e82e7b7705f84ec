package cn.m4399.operate;

/**
 * 支付实现一侧的 {@link WebPayCallback} 名称：onCaptureUrl 即 onResultUrl，onLeave 即 onCancelled
 */
public interface PayWebCallback extends WebPayCallback {
    void onCaptureUrl(String url);

    void onLeave();

    /**
     * Implementers override only the two new names; these defaults route the WebPayCallback calls
     * to them.
     */
    @Override
    default void onResultUrl(String url) {
        onCaptureUrl(url);
    }

    @Override
    default void onCancelled() {
        onLeave();
    }
}
