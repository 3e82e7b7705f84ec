/*
 * Exercises FormHttpClient against LoopbackServer's /echo, /missing and /text routes, and PingUtil
 * against the host's own ping and scripted shell output. /echo reflects the method, body, content
 * type and query back as JSON, so each request can be checked field by field. PingUtil is tested
 * end to end and also through waitForPingTime, fed finished processes whose output looks like
 * ping.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {

    @Test
    public void formClientPostsAFormAndReadsTheJsonAnswer() throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("name", "小明");
        form.put("id", "7");
        JSONObject answer = FormHttpClient.create().requestJson(LoopbackServer.url("/echo"), form);
        assertEquals("POST", answer.getString("method"));
        // Fields keep insertion order, values are UTF-8 percent-encoded, and every pair, the last
        // one included, is followed by &.
        assertEquals("name=%E5%B0%8F%E6%98%8E&id=7&", answer.getString("body"));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", answer.getString("type"));
    }

    @Test
    public void clientGetsWithoutParamsAndGivesNullForErrorsOrNonJson() throws Exception {
        FormHttpClient client = FormHttpClient.create();
        JSONObject answer = client.requestJson(LoopbackServer.url("/echo?x=1"));
        assertEquals("GET", answer.getString("method"));
        assertEquals("x=1", answer.getString("query"));
        // A missing route, a non-JSON body and an unreachable port each give null instead of
        // throwing.
        assertNull(client.requestJson(LoopbackServer.url("/missing")));
        assertNull(client.requestJson(LoopbackServer.url("/text")));
        assertNull(client.requestJson("http://127.0.0.1:1/echo"));
    }

    @Test
    public void pingFigureIsTheTimeOfTheReplyOrMinusOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the host's own ping decides what the loopback figure must be
        int expected;
        try {
            // Exit code 0 from one ping to loopback means the host can ping, so PingUtil should
            // report a time. Any other exit code, or no ping binary at all, means -1.
            expected = new ProcessBuilder("ping", "-c", "1", "-w", "100", "127.0.0.1").start().waitFor() == 0 ? 0 : -1;
        } catch (java.io.IOException noPing) {
            expected = -1;
        }
        int cost = PingUtil.ping(context, "127.0.0.1");
        assertTrue("ping gave " + cost, expected == 0 ? cost >= 0 && cost < 1000 : cost == -1);

        // The reply line's time=12.7 ms is cut to whole milliseconds, giving 12.
        assertEquals(12, PingUtil.waitForPingTime(sh("echo 'PING 10.0.0.1 56(84) bytes of data.';"
                + " echo '64 bytes from 10.0.0.1: icmp_seq=1 ttl=64 time=12.7 ms'")));
        assertEquals(-1, PingUtil.waitForPingTime(sh("echo 'From 10.0.0.1 icmp_seq=1 Destination Host Unreachable'")));
        assertEquals(-1, PingUtil.waitForPingTime(new ProcessBuilder("sh", "-c", "sleep 2").start())); // no reply in 1 s

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, PingUtil returns -1 even for loopback.
        assertEquals(-1, PingUtil.ping(context, "127.0.0.1"));
    }

    /** A finished process that printed the script's output (PingUtil reads for 1 s at most). */
    private static Process sh(String script) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", script).start();
        // waitFor lets the script finish writing before PingUtil reads, so the one-second read
        // limit does not cut the output short.
        p.waitFor();
        return p;
    }
}
