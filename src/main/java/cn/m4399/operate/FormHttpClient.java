/*
 * Base for form-posting HTTP clients. create() picks a subclass by Android API level, and
 * subclasses perform the request in executeRequest. This class turns a 200 response body into a
 * JSONObject and URL-encodes form parameters as UTF-8. requestJson reports every failure by
 * returning null rather than throwing.
 */
package cn.m4399.operate;

import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表单提交的抽象类，用于屏蔽新旧版本android的http客户端API的不兼容问题
 *
 */
public abstract class FormHttpClient {

    /**
     * encodeParams reads this field, not the map passed to requestJson or executeRequest, so
     * whatever sets the field decides what is encoded.
     */
    protected Map<String, String> params;

    private Map<String, String> getParams() {
        return params;
    }

    public abstract HttpResponse executeRequest(String url,
                                                Map<String, String> headers, Map<String, String> params)
            throws IOException;

    public JSONObject requestJson(String url) {
        return requestJson(url, null);
    }

    protected String getContentType() {
        return "application/x-www-form-urlencoded; charset=" + getCharset();
    }

    /**
     * Returns null when no response comes back, when the status is anything other than 200 (that
     * case is logged), or when reading or parsing the body throws. Only a 200 with a parseable
     * JSON object yields a value. An empty header map is always sent.
     */
    public JSONObject requestJson(String url, Map<String, String> params) {
        JSONObject json = null;
        try {
            HttpResponse response = executeRequest(url, new HashMap<String, String>(), params);
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) { // OK
                    HttpEntity entity = response.getEntity();
                    json = new JSONObject(EntityUtils.toString(entity));
                } else {
                    Logger.warn("Http request error with statusCode: " + statusCode);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null for a null or empty map, so callers must handle a missing body.
     */
    protected byte[] encodeParams() {
        Map<String, String> params = getParams();
        if (params != null && params.size() > 0) {
            return encodeForm(params, getCharset());
        }
        return null;
    }

    /**
     * 组装POST表单请求数据
     *
     * @param params  需要发送的数据以键值对形式放入该参数中
     * @param charset 使用的编码格式
     */
    private byte[] encodeForm(Map<String, String> params, String charset) {
        // Each pair is written as key=value followed by '&', which leaves a trailing '&'. For
        // example, {a: "1 2"} becomes a=1+2&, because URLEncoder turns spaces into '+'. Pair order
        // follows the map's iteration order, and a null value fails inside URLEncoder.
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), charset));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(),
                        charset));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(charset);
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 is a charset every Java platform must support, so with getCharset this branch
            // is not reached in practice.
            throw new RuntimeException("Encoding not supported: " + charset,
                    uee);
        }
    }

    public static FormHttpClient create() {
        FormHttpClient client = null;
        // GINGERBREAD is API level 9; older devices get LegacyFormHttpClient.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            client = new ModernFormHttpClient();
        } else {
            client = new LegacyFormHttpClient();
        }
        return client;
    }

    private String getCharset() {
        return "UTF-8";
    }
}
