/*
 * Sends a form request through HttpURLConnection: a POST with the encoded body when encodeParams
 * returns bytes, otherwise the connection's default GET. The reply is wrapped in an Apache
 * BasicHttpResponse, so callers handle it the same way as the Apache-based client's result.
 */
package cn.m4399.operate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * 基于 HttpURLConnection 的表单客户端：有参数时 POST 表单，否则 GET
 */
public class ModernFormHttpClient extends FormHttpClient {

    @Override
    public HttpResponse executeRequest(String url, Map<String, String> headers, Map<String, String> params)
            throws IOException {
        this.params = params;
        byte[] body = encodeParams();

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading each time out after 15 seconds.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // Headers must be set before getOutputStream or getResponseCode opens the connection,
        // which is why this loop runs first.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Only a POST writes a body. Without one the request stays a GET.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", getContentType());
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }

        int code = conn.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, conn.getResponseMessage());
        // For status 400 and above the body comes from the error stream, which can be null. In
        // that case the response has no entity.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(in);
            // getContentLength is -1 when the server sends no length.
            entity.setContentLength(conn.getContentLength());
            entity.setContentType(conn.getContentType());
            response.setEntity(entity);
        }
        return response;
    }
}
