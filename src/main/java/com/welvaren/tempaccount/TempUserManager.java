/*
 * Static entry point. init stores the game key in SdkConfig, setDebug switches Logger, and
 * getTempUid lazily creates one provider and delegates to it. init should come first, because
 * SdkConfig.isInit checks that key.
 */
package com.welvaren.tempaccount;

import android.content.Context;

import com.welvaren.tempaccount.login.TempUidProvider;
import com.welvaren.tempaccount.login.TempUserManagerImpl;
import com.welvaren.tempaccount.util.Logger;
import com.welvaren.tempaccount.util.SdkConfig;

/**
 * 临时账号入口
 */
public class TempUserManager {
    private static TempUidProvider manager;

    /**
     * 初始化 gameKey
     */
    public static void init(String gameKey) {
        SdkConfig.gameKey = gameKey;
    }

    /**
     * 开关调试日志
     */
    public static void setDebug(boolean debug) {
        Logger.setEnabled(debug);
    }

    /**
     * 获取临时账号
     */
    public static void getTempUid(Context context, long timeout, OnGetTempUserCallBack callBack) {
        if (manager == null) {
            // The application context is used, and the provider is cached, so later calls reuse it
            // whatever context they pass.
            manager = new TempUserManagerImpl(context.getApplicationContext());
        }
        manager.getTempUid(timeout, callBack);
    }
}
