/*
 * Holder for the outcome of one request, filled through setters and read back by callers. Only
 * getHeaderMap derives anything.
 */
package com.arcsoft.hpay100.net;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * 一次 HTTP 请求的结果：状态码、响应头、Cookie、响应体、请求与重定向地址
 */
public class HttpResult {
    private int statusCode;
    private Header[] headers;
    private String cookieString;
    private Map cookieMap;
    private HttpEntity entity;
    private HttpUriRequest request;
    private String redirectUrl;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }

    /**
     * 响应头，以头名为键、Header 为值；没有响应头时为 null
     */
    public HashMap getHeaderMap() {
        // Returns null rather than an empty map when the headers were never set or were set to
        // null.
        if (headers == null) {
            return null;
        }
        // Keys are header names exactly as received, and HashMap lookups are case-sensitive.
        HashMap<String, Header> map = new HashMap<String, Header>();
        for (Header header : headers) {
            // For a repeated name, such as several Set-Cookie lines, the later header overwrites
            // the earlier one, so only the last one is kept.
            map.put(header.getName(), header);
        }
        return map;
    }

    public String getCookieString() {
        return cookieString;
    }

    public void setCookieString(String cookieString) {
        this.cookieString = cookieString;
    }

    public Map getCookieMap() {
        return cookieMap;
    }

    public void setCookieMap(Map cookieMap) {
        this.cookieMap = cookieMap;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public HttpUriRequest getRequest() {
        return request;
    }

    public void setRequest(HttpUriRequest request) {
        this.request = request;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
