// Replacement for the obfuscated xUtils-2 library bundled with the guest-account module (RequestCallBack).
package com.welvaren.xutils.http;

import com.welvaren.xutils.exception.HttpException;

/**
 * 请求回调；所有回调都在主线程执行
 */
public abstract class RequestCallBack {
    private String requestUrl;

    /**
     * 由 HttpUtils 在发送前设置请求地址
     */
    public void setRequestUrl(String url) {
        this.requestUrl = url;
    }

    /**
     * @return 本次请求的完整地址（含查询串）
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * Abstract in this stub; in xUtils-2 onStart has an empty default body.
     */
    public abstract void onStart();

    public abstract void onSuccess(ResponseInfo rsp);

    public abstract void onFailure(HttpException error, String msg);
}
