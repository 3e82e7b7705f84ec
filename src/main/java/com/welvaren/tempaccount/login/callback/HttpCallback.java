package com.welvaren.tempaccount.login.callback;

import com.welvaren.tempaccount.util.Logger;
import com.welvaren.xutils.b.b;
import com.welvaren.xutils.c.h;
import com.welvaren.xutils.c.i;

import java.util.HashSet;
import java.util.Set;

/**
 * 可整体取消的请求回调：cancelAll 之后到达的结果由子类通过 isCancelled 丢弃
 */
public abstract class HttpCallback extends h {
    private static final Set<HttpCallback> pending = new HashSet<HttpCallback>();

    private volatile boolean cancelled;

    public static void cancelAll() {
        synchronized (pending) {
            for (HttpCallback callback : pending) {
                callback.cancelled = true;
            }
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
    public void onFailure(b error, String msg) {
        synchronized (pending) {
            pending.remove(this);
        }
    }

    @Override
    public void onSuccess(i rsp) {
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

    public void reportFailure(String tag, b error, String msg) {
        Logger.info("[" + tag + "] request failed, code = " + (error == null ? 0 : error.a())
                + ", url = " + getRequestUrl() + ", msg = " + msg);
    }

    public void reportSuccess(String tag, i rsp) {
        Logger.debug("[" + tag + "] request ok, status = " + rsp.b + ", url = " + getRequestUrl());
    }
}
