// Stand-in for the obfuscated xUtils-2 library bundled with the guest-account module (RequestCallBack).
package com.welvaren.xutils.c;

import com.welvaren.xutils.b.b;

/**
 * 请求回调；所有回调都在主线程执行
 */
public abstract class h {
    private String requestUrl;

    /**
     * 由 HttpUtils 在发送前设置请求地址
     */
    public void a(String url) {
        this.requestUrl = url;
    }

    /**
     * @return 本次请求的完整地址（含查询串）
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    public abstract void onStart();

    public abstract void onSuccess(i rsp);

    public abstract void onFailure(b error, String msg);
}
