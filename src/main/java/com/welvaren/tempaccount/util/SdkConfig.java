/*
 * Static fields hold the game key and the client credentials. A lazily created singleton holds the
 * device's ANDROID_ID. isInit checks only that the game key is non-empty.
 */
package com.welvaren.tempaccount.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.welvaren.xutils.http.RequestParams;

/**
 * 临时账号模块配置：gameKey 由 TempUserManager 设置，clientId/clientKey 由服务端换取
 */
public class SdkConfig {
    public static String gameKey;
    public static String clientId;
    public static String clientKey;

    private static SdkConfig instance;

    public final String deviceId;

    private SdkConfig(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing id becomes "", so later string comparisons need no null check.
        deviceId = androidId == null ? "" : androidId;
    }

    /**
     * synchronized so two threads cannot create separate instances. The context is used only to
     * read the id in the constructor.
     */
    public static synchronized SdkConfig getInstance(Context context) {
        if (instance == null) {
            instance = new SdkConfig(context.getApplicationContext());
        }
        return instance;
    }

    public static boolean isInit() {
        return !TextUtils.isEmpty(gameKey);
    }

    /**
     * 附加公共参数：client_id 与设备号 did（服务端用它校验 sign）
     */
    public void addCommonParams(RequestParams params) {
        // Reads the static clientId as it stands when this is called.
        params.addQueryStringParameter("client_id", clientId);
        params.addQueryStringParameter("did", deviceId);
    }
}
