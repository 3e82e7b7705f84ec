// Replacement for the obfuscated xUtils-2 library bundled with the guest-account module (RequestParams).
package com.welvaren.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 请求参数，按添加顺序编码为查询串
 */
public class RequestParams {
    /**
     * Only query parameters in this stub; xUtils-2's RequestParams also holds headers and body
     * parameters.
     */
    private final List<String[]> params = new ArrayList<String[]>();

    public void addQueryStringParameter(String name, String value) {
        params.add(new String[]{name, value});
    }

    /**
     * @return URL 编码后的 name=value&... 串
     */
    public String toQueryString() {
        StringBuilder sb = new StringBuilder();
        for (String[] pair : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            try {
                sb.append(URLEncoder.encode(pair[0], "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair[1] == null ? "" : pair[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }
}
