package cn.m4399.operate;

import com.loopj.android.http.AsyncHttpClient;

/**
 * SDK 访问平台服务器的异步 HTTP 客户端：带上 SDK 的 User-Agent 标识和统一超时。
 */
public class ApiHttpClient extends AsyncHttpClient {
    /**
     * 20 seconds, applied to connecting and to waiting for a response.
     */
    private static final int TIMEOUT_MILLIS = 20000;

    public ApiHttpClient() {
        super();
        setUserAgent("4399android 4399OperateSDK");
        setTimeout(TIMEOUT_MILLIS);
    }
}
