/* Stand-in for the 4399 ad union banner (com.mob4399.adunion.AdUnionBanner): loadAd() hands a banner View to the
 * listener; tapping the banner reports a click, tapping its close mark reports a close. */
package com.mob4399.adunion;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.mob4399.adunion.listener.OnAuBannerAdListener;

public class AdUnionBanner {
    private final Activity activity;
    private final String posId;
    private final OnAuBannerAdListener listener;

    public AdUnionBanner(Activity activity, String posId, OnAuBannerAdListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd() {
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                String error = AdUnionSDK.checkLoad(posId);
                if (error != null) {
                    listener.onBannerFailed(error);
                    return;
                }
                listener.onBannerLoaded(buildView());
            }
        });
    }

    private View buildView() {
        LinearLayout banner = new LinearLayout(activity);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.addView(AdUnionSDK.label(activity, "广告 " + posId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBannerClicked();
            }
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        banner.addView(AdUnionSDK.label(activity, "关闭", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBannerClosed();
            }
        }));
        return banner;
    }
}
