/*
 * Drives HttpRequestHelper against a local loopback server whose /echo route sends back, as JSON,
 * the method, body, query, content type and accept value it received. Each assertion therefore
 * checks what actually went over the wire. The helper returns an HttpResult carrying status,
 * entity, cookies and redirect target, and body parses that entity as the echo JSON. The tests
 * cover form posts, GETs whose query merges with common parameters, JSON posts, redirects with and
 * without following, and the null result for a 404 or a refused connection.
 */
package com.arcsoft.hpay100.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the whole entity as a string and parses it as JSON; it throws on a null result, so
     * only call it for requests expected to succeed.
     */
    private static JSONObject body(HttpResult result) throws Exception {
        return new JSONObject(EntityUtils.toString(result.getEntity()));
    }

    @Test
    public void postFormGivesTheStatusTheUnzippedAnswerAndTheCookies() throws Exception {
        // The space in "A 1" checks form encoding, where a space becomes '+' (order=A+1), unlike
        // the %20 the GET test below expects for query values.
        HttpResult result = HttpRequestHelper.postForm(context, LoopbackServer.url("/echo"), null,
                Collections.singletonMap("order", "A 1"));
        assertEquals(200, result.getStatusCode());
        JSONObject echo = body(result);
        assertEquals("POST", echo.getString("method"));
        assertEquals("order=A+1", echo.getString("body"));
        assertEquals("gzip", echo.getString("accept"));
        // The echo route sets a cookie named via to the request method, so both the raw cookie
        // string and the parsed map must show POST.
        assertEquals("via=POST", result.getCookieString());
        assertEquals("POST", result.getCookieMap().get("via"));
    }

    @Test
    public void commonParamsQueryStringsJsonAndFailures() throws Exception {
        String pkg = context.getPackageName();
        Map<String, String> params = new HashMap<String, String>();
        params.put("k", "v");
        // The overload with a charset still adds package and os parameters beside k=v, so common
        // parameters are appended to the caller's map rather than replacing it.
        JSONObject echo = body(HttpRequestHelper.postForm(context, LoopbackServer.url("/echo"), null, params, "UTF-8"));
        assertTrue(echo.getString("body"), echo.getString("body").contains("package=" + pkg));
        assertTrue(echo.getString("body").contains("os=android") && echo.getString("body").contains("k=v"));

        // An empty map still gets the common parameters, and they follow the URL's own query, so
        // the query starts with "a=1&".
        echo = body(HttpRequestHelper.get(context, LoopbackServer.url("/echo?a=1"), null, new HashMap()));
        assertEquals("GET", echo.getString("method"));
        assertTrue(echo.getString("query"), echo.getString("query").startsWith("a=1&") && echo.getString("query").contains("package=" + pkg));

        // A JSON body goes out verbatim with an application/json type, not form-encoded.
        echo = body(HttpRequestHelper.postJson(context, LoopbackServer.url("/echo"), null, "{\"n\":1}"));
        assertEquals("{\"n\":1}", echo.getString("body"));
        assertEquals("application/json", echo.getString("type"));

        // With redirects off the 302 itself comes back and getRedirectUrl exposes its target; the
        // default client in the next call follows it to /echo and gets the GET echo.
        DefaultHttpClient noRedirects = new DefaultHttpClient();
        HttpClientParams.setRedirecting(noRedirects.getParams(), false);
        HttpResult moved = HttpRequestHelper.get(context, LoopbackServer.url("/moved"), null, null, "UTF-8", noRedirects);
        assertEquals(302, moved.getStatusCode());
        assertEquals("/echo", moved.getRedirectUrl());
        assertEquals("GET", body(HttpRequestHelper.get(context, LoopbackServer.url("/moved"), null, null)).getString("method"));

        // A 404 and a refused connection on port 1 both yield null instead of an HttpResult, so
        // callers must null-check.
        assertNull(HttpRequestHelper.get(context, LoopbackServer.url("/missing"), null, null));
        assertNull(HttpRequestHelper.postForm(context, "http://127.0.0.1:1/echo", null, null));
    }

    // a value with a space, & and = and Chinese text (a device name) reaches the server as one encoded value
    @Test
    public void getEncodesTheQueryParameters() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device_name", "Redmi Note 8&a=1 小米");
        JSONObject echo = body(HttpRequestHelper.get(context, LoopbackServer.url("/echo"), null, params));
        // A space becomes %20, and & and = are escaped (%26, %3D), so the value cannot split into
        // a second a=1 parameter; the non-ASCII text arrives as UTF-8 percent escapes.
        assertTrue(echo.getString("query"), echo.getString("query").contains("device_name=Redmi%20Note%208%26a%3D1%20%E5%B0%8F%E7%B1%B3"));
    }
}
