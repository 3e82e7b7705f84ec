/* Stand-in for the 4399 ad union SDK entry (com.mob4399.adunion.AdUnionSDK): init succeeds with a non-empty
 * app id and fails without one; the ad classes load only after a successful init. Callbacks come on the main thread. */
package com.mob4399.adunion;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mob4399.adunion.listener.OnAuInitListener;

public class AdUnionSDK {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile String appId;

    public static void init(Activity activity, final String id, final OnAuInitListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(id)) {
                    appId = null;
                    listener.onFailed("app id is empty");
                } else {
                    appId = id;
                    listener.onSucceed();
                }
            }
        });
    }

    /** 加载广告前的检查：返回失败原因，可加载时为 null */
    static String checkLoad(String posId) {
        if (appId == null) {
            return "AdUnionSDK is not initialized";
        }
        if (TextUtils.isEmpty(posId)) {
            return "position id is empty";
        }
        return null;
    }

    /** 广告里可点的一段文字 */
    static TextView label(Activity activity, String text, View.OnClickListener click) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setOnClickListener(click);
        return label;
    }
}
