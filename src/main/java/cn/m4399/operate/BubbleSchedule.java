/*
 * Wraps a JSON array of bubbles and keeps the array order. thresholds lists their minute values in
 * that order, and bubbleAt finds the bubble for a given minute.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 防沉迷倒计时的气泡时间表：剩余分钟档位 -> 气泡
 */
public class BubbleSchedule {
    private final BubbleInfo[] bubbles;

    public BubbleSchedule(JSONArray array) {
        bubbles = new BubbleInfo[array.length()];
        for (int i = 0; i < bubbles.length; i++) {
            JSONObject o = array.optJSONObject(i);
            // An element that is not an object still takes a slot, as a bubble with empty text and
            // minute 0.
            bubbles[i] = new BubbleInfo(o == null ? new JSONObject() : o);
        }
    }

    public int[] thresholds() {
        int[] minutes = new int[bubbles.length];
        for (int i = 0; i < bubbles.length; i++) {
            minutes[i] = bubbles[i].getMinute();
        }
        return minutes;
    }

    /**
     * Scans in array order, so with duplicate minutes the first bubble wins; no match gives null.
     */
    public BubbleInfo bubbleAt(int minute) {
        for (BubbleInfo b : bubbles) {
            if (b.getMinute() == minute) {
                return b;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(bubbles);
    }
}
