/*
 * Turns the result of one heartbeat reply into fields: the next interval and token, an optional
 * dialog, a page config with its data map, a bubble, and a countdown block with its own dialog and
 * bubble schedule. Each optional part becomes null when its object is absent from the reply.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 防沉迷心跳接口 result 的解析结果
 */
public class HeartbeatResult {
    private int interval;
    private String token = "";
    private HealthDialogInfo dialog;
    private PageConfig pageConfig;
    /**
     * Final and never cleared: parse only adds keys, so calling parse twice on one object keeps
     * keys from the first reply that the second reply lacks.
     */
    private final Map<String, Object> pageData = new HashMap<>();
    private BubbleInfo bubble;
    private HealthDialogInfo countdownDialog;
    private BubbleSchedule countdownBubbles;
    private int countdownSeconds;

    public void parse(JSONObject result) {
        // A reply without interval yields 0, and one without token yields an empty string.
        interval = result.optInt("interval", 0);
        token = result.optString("token", "");

        JSONObject o = result.optJSONObject("dialog");
        dialog = o == null ? null : new HealthDialogInfo(o);

        o = result.optJSONObject("page");
        pageConfig = o == null ? null : new PageConfig(o);
        JSONObject data = result.optJSONObject("page_data");
        if (data != null) {
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are stored as org.json parsed them, so nested objects and arrays stay
                // JSONObject or JSONArray.
                pageData.put(key, data.opt(key));
            }
        }

        o = result.optJSONObject("bubble");
        bubble = o == null ? null : new BubbleInfo(o);

        JSONObject countdown = result.optJSONObject("countdown");
        // Without a countdown object, the countdown fields keep their earlier values, which are 0
        // and null on a fresh object.
        if (countdown != null) {
            countdownSeconds = countdown.optInt("seconds", 0);
            o = countdown.optJSONObject("dialog");
            countdownDialog = o == null ? null : new HealthDialogInfo(o);
            JSONArray bubbles = countdown.optJSONArray("bubbles");
            countdownBubbles = bubbles == null ? null : new BubbleSchedule(bubbles);
        }
    }

    public int getInterval() {
        return interval;
    }

    public String getToken() {
        return token;
    }

    public HealthDialogInfo getDialog() {
        return dialog;
    }

    public PageConfig getPageConfig() {
        return pageConfig;
    }

    public Map<String, Object> getPageData() {
        return pageData;
    }

    public BubbleInfo getBubble() {
        return bubble;
    }

    public HealthDialogInfo getCountdownDialog() {
        return countdownDialog;
    }

    public BubbleSchedule getCountdownBubbles() {
        return countdownBubbles;
    }

    public int getCountdownSeconds() {
        return countdownSeconds;
    }

    @Override
    public String toString() {
        // Omits the page data and the countdown dialog.
        return "HeartbeatResult{interval=" + interval + ", token='" + token + "', dialog=" + dialog
                + ", page=" + pageConfig + ", bubble=" + bubble + ", countdown=" + countdownSeconds
                + "s " + countdownBubbles + "}";
    }
}
