/*
 * Part of the stand-in for the platform's servers (see PlatformServer): the statistics records the library part
 * StatisticClient posts (form package, record) to ApiUrls.STATISTICS_URL; that route (AntiRoutes) hands such posts here.
 * The service keeps each record it takes; while a test has switched it down it answers 503 and keeps nothing.
 */
package platform;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class LibRoutes {
    /** A test's own switch: the statistics service is down. */
    public static volatile boolean statisticsDown;
    private static final List<String> records = new ArrayList<>();

    static Object statisticRecord(PlatformServer.Call c) throws JSONException {
        if (statisticsDown) {
            c.status = 503;
            c.contentType = "text/plain";
            return "statistics service unavailable";
        }
        synchronized (records) {
            records.add(c.param("package") + " " + c.param("record"));
        }
        return PlatformServer.reply(200, "", null);
    }

    /** "package record" of every record taken so far, oldest first. */
    public static List<String> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }
}
