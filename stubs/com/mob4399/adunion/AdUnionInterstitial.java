/* Stand-in for the 4399 ad union interstitial (com.mob4399.adunion.AdUnionInterstitial): loads when created;
 * show() opens the ad in a dialog, a tap on it reports a click, closing it reports a close and loads the next ad. */
package com.mob4399.adunion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mob4399.adunion.listener.OnAuInterstitialAdListener;

public class AdUnionInterstitial {
    private final Activity activity;
    private final String posId;
    private final OnAuInterstitialAdListener listener;
    private volatile boolean loaded;

    public AdUnionInterstitial(Activity activity, String posId, OnAuInterstitialAdListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
        load();
    }

    private void load() {
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                String error = AdUnionSDK.checkLoad(posId);
                if (error != null) {
                    listener.onInterstitialLoadFailed(error);
                    return;
                }
                loaded = true;
                listener.onInterstitialLoaded();
            }
        });
    }

    public void show() {
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    listener.onInterstitialLoadFailed("ad is not loaded");
                    return;
                }
                loaded = false;
                final Dialog dialog = new Dialog(activity);
                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                TextView content = new TextView(activity);
                content.setText("插屏广告 " + posId);
                content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onInterstitialClicked();
                    }
                });
                TextView close = new TextView(activity);
                close.setText("关闭");
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                root.addView(close);
                root.addView(content);
                dialog.setContentView(root);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        listener.onInterstitialClosed();
                        load();
                    }
                });
                dialog.show();
            }
        });
    }
}
