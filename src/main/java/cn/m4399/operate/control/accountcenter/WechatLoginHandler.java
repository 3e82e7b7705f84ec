/*
 * JavaScript bridge for a login web page. It lets the page check whether the game box and the
 * package tested by isWechatInstalled are present, start an OAuth request in the game box, or open
 * the game box download page. doOauthLogin sends client, game, device, game key and channel data
 * in an explicit intent to the game box package and expects the answer on the wrapped activity
 * under request code 0. The install checks and the download page use the session's context rather
 * than the activity.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.GameInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.ui.activity.CustomWebActivity;

public class WechatLoginHandler {
    private final Activity activity;

    public WechatLoginHandler(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void doOauthLogin() {
        GameInfo gameInfo = OperateSession.getInstance().getGameInfo();
        // The local name channel holds the config's game key, which is sent as game_key. The game
        // info's channel is sent as channel.
        String channel = OperateCenter.getInstance().getConfig().getGameKey();
        String packageChannel = OperateSession.getInstance().getGameInfo().getChannel();

        Intent i = new Intent("com.m4399.gamecenter.action.OAUTH");
        // Pinned to the game box package. If no activity in that package handles the action,
        // startActivityForResult throws ActivityNotFoundException, so the page can call
        // isGameBoxInstalled first.
        i.setPackage("com.m4399.gamecenter");

        i.putExtra("client_id", gameInfo.getClientId());
        i.putExtra("game_id", StringUtils.toInt(gameInfo.getGameId(), 0));
        i.putExtra("device_id", OperateSession.getInstance().getDeviceInfo().getDeviceId());
        i.putExtra("game_key", channel);
        i.putExtra("channel", packageChannel);
        // Request code 0 is the value the hosting activity's onActivityResult receives.
        activity.startActivityForResult(i, 0);
    }

    @JavascriptInterface
    public boolean isGameBoxInstalled() {
        PackageManager pm = OperateSession.getInstance().getContext().getPackageManager();
        boolean installed = false;
        try {
            // GET_UNINSTALLED_PACKAGES also matches a package that was removed but kept its data.
            // A missing package throws NameNotFoundException, which maps to false.
            if (pm.getApplicationInfo("com.m4399.gamecenter", PackageManager.GET_UNINSTALLED_PACKAGES) != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @JavascriptInterface
    public boolean isWechatInstalled() {
        PackageManager packageManager = OperateSession.getInstance().getContext().getPackageManager();// 获取packagemanager
        ApplicationInfo applicationInfo;
        try {
            // Same lookup and flag as isGameBoxInstalled. Not finding the package yields a null
            // info and a false result.
            applicationInfo = packageManager.getApplicationInfo("com.tencent.mm", PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        if (applicationInfo != null) {
            return true;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public void startDownloadGameBox() {
        Context context = OperateSession.getInstance().getContext();
        // FLAG_ACTIVITY_NEW_TASK is needed because the session context is not guaranteed to be an
        // activity.
        Intent intent = new Intent(context, CustomWebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("custom.web.url", OperateSession.getInstance().getGameBoxUrl());
        context.startActivity(intent);
    }
}
