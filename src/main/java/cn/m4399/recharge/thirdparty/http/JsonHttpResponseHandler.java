package cn.m4399.recharge.thirdparty.http;

/** The bundled name of loopj's JSON response handler; the served package does the work. */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}
