// Stand-in for the obfuscated xUtils-2 library bundled with the guest-account module (HttpUtils),
// doing real HTTP with HttpURLConnection on a worker thread and answering on the main looper.
package com.welvaren.xutils;

import android.os.Handler;
import android.os.Looper;

import com.welvaren.xutils.b.b;
import com.welvaren.xutils.c.g;
import com.welvaren.xutils.c.h;
import com.welvaren.xutils.c.i;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final Map<String, Object[]> cache = new HashMap<String, Object[]>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private long cacheExpiry = 60 * 1000L;
    private int timeout = 15 * 1000;

    /**
     * 设置 GET 结果的缓存时长（毫秒），0 为不缓存
     */
    public a_2 a(long expiry) {
        this.cacheExpiry = expiry;
        return this;
    }

    /**
     * 设置连接与读取超时（毫秒）
     */
    public a_2 a(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * 发送请求
     */
    public void a(final com.welvaren.xutils.c.b.d method, String url, g params, final h callback) {
        String query = params == null ? "" : params.b();
        final String fullUrl = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        callback.a(fullUrl);
        callback.onStart();

        synchronized (cache) {
            Object[] hit = cache.get(fullUrl);
            if (hit != null && System.currentTimeMillis() < (Long) hit[0]) {
                deliver(callback, new i(hit[1], 200), null, null);
                return;
            }
        }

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
                        deliver(callback, null, new b(status, msg), msg);
                        return;
                    }
                    if (cacheExpiry > 0) {
                        synchronized (cache) {
                            cache.put(fullUrl, new Object[]{System.currentTimeMillis() + cacheExpiry, body});
                        }
                    }
                    deliver(callback, new i(body, status), null, null);
                } catch (IOException e) {
                    deliver(callback, null, new b(e), e.toString());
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

    private static void deliver(final h callback, final i rsp, final b error, final String msg) {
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
