/*
 * Request callback that joins a shared static set when it starts and leaves it on success or
 * failure. cancelAll flags every callback in the set and empties it. Subclasses that override
 * these methods must call super to keep the set accurate, and must check isCancelled to drop late
 * results.
 */
package com.welvaren.tempaccount.login.callback;

import com.welvaren.tempaccount.util.Logger;
import com.welvaren.xutils.exception.HttpException;
import com.welvaren.xutils.http.RequestCallBack;
import com.welvaren.xutils.http.ResponseInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * 可整体取消的请求回调：cancelAll 之后到达的结果由子类通过 isCancelled 丢弃
 */
public abstract class HttpCallback extends RequestCallBack {
    /**
     * Every access synchronizes on the set itself.
     */
    private static final Set<HttpCallback> pending = new HashSet<HttpCallback>();

    /**
     * The field is volatile because cancelAll may set it on a different thread from the one
     * calling isCancelled.
     */
    private volatile boolean cancelled;

    public static void cancelAll() {
        synchronized (pending) {
            for (HttpCallback callback : pending) {
                callback.cancelled = true;
            }
            // After clearing, callbacks started later register fresh and are not cancelled.
            pending.clear();
        }
    }

    @Override
    public void onStart() {
        synchronized (pending) {
            pending.add(this);
        }
    }

    @Override
    public void onFailure(HttpException error, String msg) {
        synchronized (pending) {
            pending.remove(this);
        }
    }

    @Override
    public void onSuccess(ResponseInfo rsp) {
        synchronized (pending) {
            pending.remove(this);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getRequestInfo() {
        return getRequestUrl();
    }

    public void reportFailure(String tag, HttpException error, String msg) {
        // A null error is logged with code 0.
        Logger.info("[" + tag + "] request failed, code = " + (error == null ? 0 : error.getExceptionCode())
                + ", url = " + getRequestUrl() + ", msg = " + msg);
    }

    public void reportSuccess(String tag, ResponseInfo rsp) {
        Logger.debug("[" + tag + "] request ok, status = " + rsp.statusCode + ", url = " + getRequestUrl());
    }
}
