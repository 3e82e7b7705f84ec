/*
 * Measures the round-trip time to a host by running the system ping command once and parsing its
 * output. ping returns whole milliseconds, or -1 when there is no network, the command fails, or
 * no time is found.
 */
package cn.m4399.operate;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PingUtil {
    // return the ping cost in ms, or -1, while internet not reachable.
    public static int ping(Context context, String netAddr) {
        int cost = -1;
        Process p = null;
        try {
            if (DeviceUtil.isNetworkConnected(context)) {
                p = Runtime.getRuntime().exec("ping -c 1 -w 100 " + netAddr,
                        null, null);
                cost = waitForPingTime(p);
            } else {
                Logger.verbose("[Ping] sdk has not active network");
            }
        } catch (IOException e) {
            Logger.verbose("[Ping]Fail: IOException:" + e.getMessage());
        } finally {
            // Destroys the ping process on every path, including when parsing gave up after its
            // one-second window.
            if (p != null) {
                p.destroy();
            }
        }
        return cost;
    }

    /**
     * Polls the process output for up to 1000 ms without sleeping between checks. Once any bytes
     * are available, it reads lines until the stream ends and then stops, whether or not a time
     * was found. The text between "time=" and the first "ms" is parsed and truncated: "time=23.7
     * ms" yields "23.7 ", which parseDouble trims to 23.7, giving 23. With no output inside the
     * window, -1 is returned.
     */
    public static int waitForPingTime(Process p) {
        StringBuffer buffer = new StringBuffer();
        boolean finished = false;
        int pingTime = -1;
        try {
            InputStream stdinStream = p.getInputStream();
            long start = System.currentTimeMillis();
            while (!finished && System.currentTimeMillis() - start <= 1000) {
                if (stdinStream.available() > 0) {
                    String partialOutput;
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            stdinStream));
                    while ((partialOutput = br.readLine()) != null) {
                        buffer.append(partialOutput);
                    }
                    if (buffer.toString().contains("time=")) {
                        pingTime = (int) Double.parseDouble(buffer.substring(
                                buffer.indexOf("time=") + 5,
                                buffer.indexOf("ms")));
                    }
                    finished = true;
                }
            }
        } catch (IllegalThreadStateException e) {
            Logger.verbose("[Ping]Fail: InterruptedException:" + e.getMessage());
        } catch (Exception e) { // Unexpected error
            Logger.verbose("[Ping]doWaitFor(): unexpected exception - "
                    + e.getMessage());
        }
        return pingTime;
    }
}
