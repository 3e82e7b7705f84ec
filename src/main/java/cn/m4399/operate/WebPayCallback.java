package cn.m4399.operate;

/**
 * 支付网页对话框通知支付实现：捕获到结果地址、直接得出结果、用户离开
 */
public interface WebPayCallback {
    void onResultUrl(String url);

    void onResult(int resultCode, String msg);

    void onCancelled();
}
