package cn.m4399.recharge.thirdparty.http;

/** The bundled name of loopj's request parameters; the served package does the work. */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
