/*
 * Turns a config JSON object into an immutable SyncConfig of dialog texts and a page URL. Because
 * optString is used for every key, a missing key gives an empty string, never null, so callers
 * test for emptiness.
 */
package cn.m4399.operate.control.syncuser;

import org.json.JSONObject;

/**
 * 解析登录返回的 result.config：同步游戏账号提示框的文字与同步页地址
 */
public class SyncConfigParser {

    /**
     * Every field is final and the constructor is package-private, so within this code only parse
     * creates instances.
     */
    public static class SyncConfig {
        public final String title;
        public final String message;
        public final String confirmText;
        public final String cancelText;
        public final String url;

        SyncConfig(String title, String message, String confirmText, String cancelText, String url) {
            this.title = title;
            this.message = message;
            this.confirmText = confirmText;
            this.cancelText = cancelText;
            this.url = url;
        }
    }

    public SyncConfig parse(JSONObject config) {
        // "confirm" wins over "btn_confirm" and "cancel" over "btn_cancel", because the second key
        // is read only as the default value; for example {"btn_confirm":"OK"} yields confirmText
        // "OK".
        return new SyncConfig(config.optString("title"), config.optString("message"),
                config.optString("confirm", config.optString("btn_confirm")),
                config.optString("cancel", config.optString("btn_cancel")),
                config.optString("url"));
    }
}
