package cn.m4399.recharge.thirdparty.http;

/** The bundled name of loopj's response handler; the served package does the work. */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
