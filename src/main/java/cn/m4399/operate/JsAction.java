package cn.m4399.operate;

import android.text.TextUtils;

public enum JsAction {
    None("none"),
    WapPay("js://wappay"),
    Update("js://update");

    private String scheme;

    JsAction(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Prefix match in declaration order. Null, empty or unmatched URLs give None, and so does a
     * URL starting with "none".
     */
    public static JsAction fromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return None;
        }

        JsAction action = None;
        for (JsAction item : JsAction.values()) {
            if (url.startsWith(item.scheme)) {
                action = item;
                break;
            }
        }

        return action;
    }
}
