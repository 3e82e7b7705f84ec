// Replacement for the obfuscated xUtils-2 library bundled with the guest-account module (HttpUtils),
// doing real HTTP with HttpURLConnection on a worker thread and answering on the main looper.
package com.welvaren.xutils;

import android.os.Handler;
import android.os.Looper;

import com.welvaren.xutils.exception.HttpException;
import com.welvaren.xutils.http.HttpMethod;
import com.welvaren.xutils.http.RequestCallBack;
import com.welvaren.xutils.http.RequestParams;
import com.welvaren.xutils.http.ResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {
    private static final Map<String, Object[]> cache = new HashMap<String, Object[]>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private long cacheExpiry = 60 * 1000L;
    private int timeout = 15 * 1000;

    /**
     * 设置 GET 结果的缓存时长（毫秒），0 为不缓存
     */
    public HttpUtils configCurrentHttpCacheExpiry(long expiry) {
        this.cacheExpiry = expiry;
        return this;
    }

    /**
     * 设置连接与读取超时（毫秒）
     */
    public HttpUtils configTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * 发送请求
     */
    public void send(final HttpMethod method, String url, RequestParams params, final RequestCallBack callback) {
        String query = params == null ? "" : params.toQueryString();
        final String fullUrl = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        callback.setRequestUrl(fullUrl);
        callback.onStart();

        synchronized (cache) {
            Object[] hit = cache.get(fullUrl);
            if (hit != null && System.currentTimeMillis() < (Long) hit[0]) {
                deliver(callback, new ResponseInfo(hit[1], 200), null, null);
                return;
            }
        }

        // A new thread is started for every request here, and send returns nothing. xUtils 2's
        // HttpUtils instead runs requests on a shared thread pool, and its send returns an
        // HttpHandler through which the caller can cancel the request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(fullUrl).openConnection();
                    conn.setRequestMethod(method.name());
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    int status = conn.getResponseCode();
                    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    String body = in == null ? "" : readAll(in);
                    if (status >= 300) {
                        String msg = status + " " + conn.getResponseMessage() + (body.length() > 0 ? "\n" + body : "");
                        deliver(callback, null, new HttpException(status, msg), msg);
                        return;
                    }
                    if (cacheExpiry > 0) {
                        synchronized (cache) {
                            cache.put(fullUrl, new Object[]{System.currentTimeMillis() + cacheExpiry, body});
                        }
                    }
                    deliver(callback, new ResponseInfo(body, status), null, null);
                } catch (IOException e) {
                    deliver(callback, null, new HttpException(e), e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static void deliver(final RequestCallBack callback, final ResponseInfo rsp, final HttpException error, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (rsp != null) {
                    callback.onSuccess(rsp);
                } else {
                    callback.onFailure(error, msg);
                }
            }
        });
    }
}
