/*
 * Reads cached keys from private preferences, with "" as the default. decodeDid splits a decoded
 * key at its first ':' and compares the part before it with SdkConfig's device id.
 */
package com.welvaren.tempaccount.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地缓存（SharedPreferences "user_infos"）："normal" 为上次可用的 sykey，"temp" 为设备绑定的账号。
 * sykey 为 Base64("设备号:sydid")。
 */
public class LocalStore {
    private final SharedPreferences prefs;
    private final SdkConfig config;

    public LocalStore(Context context) {
        prefs = context.getSharedPreferences("user_infos", Context.MODE_PRIVATE);
        config = SdkConfig.getInstance(context);
    }

    public String getKey() {
        return prefs.getString("normal", "");
    }

    public String getBindTemp() {
        return prefs.getString("temp", "");
    }

    /**
     * 用 sykey 解出本设备的 sydid
     *
     * @return null：key 不属于本设备，放弃；"" 或 "null"：解码失败，需重新获取；否则为 sydid
     */
    public String decodeDid(String key) {
        String plain = Crypto.decode(key);
        int sep = plain.indexOf(':');
        // A missing separator counts as a decode failure, which includes the "" that Crypto
        // returns for bad Base64.
        if (sep < 0) {
            return "";
        }
        if (!plain.substring(0, sep).equals(config.deviceId)) {
            return null;
        }
        String did = plain.substring(sep + 1);
        if (did.length() > 0 && !did.equalsIgnoreCase("null")) {
            // The key is saved as "normal" only when the did is non-empty and not "null", so a
            // failed decode never overwrites the last usable key.
            prefs.edit().putString("normal", key).apply();
        }
        return did;
    }
}
