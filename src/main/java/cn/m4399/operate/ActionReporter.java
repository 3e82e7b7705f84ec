/*
 * Sends an action, the device JSON and an optional state string to the state-report endpoint as a
 * UTF-8 form POST, and blocks until the reply arrives. report() covers the fixed "entered
 * background" action with no state. Failures are only logged, so callers get no result either way.
 */
package cn.m4399.operate;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用行为上报（同步请求，在采集线程调用），与状态上报同一接口：进程转入后台时上报一次
 */
public class ActionReporter {

    public void report() {
        post("APP_DID_ENTER_BACKGROUND", null);
    }

    /**
     * 上报一个动作，state 非空时附带最近的应用状态
     */
    public static void post(String action, String state) {
        // A fresh client is made for each call; the finally block shuts its connection manager
        // down whether or not the request succeeded.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("action", action));
            params.add(new BasicNameValuePair("device", OperateSession.getInstance().buildJsonWithUserUid()));
            if (state != null) {
                params.add(new BasicNameValuePair("state", state));
            }
            HttpPost httpPost = new HttpPost(ApiUrls.STATE_REPORT_URL);
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(httpPost);
            // Reading the entity here consumes the body before the connection manager is shut
            // down.
            Logger.debug("report %s: %s %s", action, response.getStatusLine().getStatusCode(),
                    EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            // Catches every exception, including network and encoding errors, so a failed report
            // never reaches the caller.
            Logger.warn("report %s failed: %s", action, e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
