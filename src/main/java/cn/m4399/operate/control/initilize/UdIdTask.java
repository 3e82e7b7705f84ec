/*
 * Gets a persistent UDID off the main thread: a stored value is reused, or else a new one is
 * generated and saved. On the main thread it fills DeviceInfo only if that has no UDID yet.
 */
package cn.m4399.operate.control.initilize;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.UUID;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSession;

/**
 * 异步取得本机的 UDID（不经游戏盒子的渠道）：首次生成后保存，之后沿用；
 * 完成时填入 DeviceInfo（已由游戏盒子登录带回 UDID 时不覆盖）。
 */
class UdIdTask extends AsyncTask<Void, Void, String> {
    private static final String KEY_UDID = "sdk_udid";

    @Override
    protected String doInBackground(Void... voids) {
        OperateSession session = OperateSession.getInstance();
        // The stored value wins, so the UDID stays stable across launches once saved.
        String udid = session.getString(KEY_UDID, "");
        if (TextUtils.isEmpty(udid)) {
            // A random UUID without dashes gives 32 hex characters.
            udid = UUID.randomUUID().toString().replace("-", "");
            session.saveString(KEY_UDID, udid);
        }
        return udid;
    }

    @Override
    protected void onPostExecute(String udid) {
        DeviceInfo deviceInfo = OperateSession.getInstance().getDeviceInfo();
        // An existing UDID in DeviceInfo is kept; this task only fills an empty one.
        if (TextUtils.isEmpty(deviceInfo.getUdid())) {
            deviceInfo.setUdid(udid);
        }
        Logger.debug("UDID: " + deviceInfo.getUdid());
    }
}
