/*
 * Sends a form request through Apache DefaultHttpClient: a POST carrying the encoded form body
 * when encodeParams returns bytes, otherwise a GET to the bare URL. The raw HttpResponse goes back
 * to the caller.
 */
package cn.m4399.operate;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 基于 Apache HttpClient 的表单客户端（旧版 Android）：有参数时 POST 表单，否则 GET
 */
public class LegacyFormHttpClient extends FormHttpClient {

    @Override
    public HttpResponse executeRequest(String url, Map<String, String> headers, Map<String, String> params)
            throws IOException {
        // encodeParams reads the params field, so the field has to be set before the call.
        this.params = params;
        byte[] body = encodeParams();

        HttpRequestBase request;
        // A null body means there is nothing to send, which makes this a GET.
        if (body != null) {
            HttpPost post = new HttpPost(url);
            ByteArrayEntity entity = new ByteArrayEntity(body);
            entity.setContentType(getContentType());
            post.setEntity(entity);
            request = post;
        } else {
            request = new HttpGet(url);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        // Each call builds a new DefaultHttpClient.
        return new DefaultHttpClient().execute(request);
    }
}
