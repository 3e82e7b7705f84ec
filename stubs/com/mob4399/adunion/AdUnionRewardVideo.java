/* Stand-in for the 4399 ad union reward video (com.mob4399.adunion.AdUnionRewardVideo): loads when created;
 * show() plays the "video" in a dialog for VIDEO_MS, then reports completion; a tap reports a click, closing the
 * dialog reports a close (before the end: no completion) and loads the next video. */
package com.mob4399.adunion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mob4399.adunion.listener.OnAuRewardVideoAdListener;

public class AdUnionRewardVideo {
    static final long VIDEO_MS = 3000;

    private final Activity activity;
    private final String posId;
    private final OnAuRewardVideoAdListener listener;
    private volatile boolean loaded;

    public AdUnionRewardVideo(Activity activity, String posId, OnAuRewardVideoAdListener listener) {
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
                    listener.onVideoAdFailed(error);
                    return;
                }
                loaded = true;
                listener.onVideoAdLoaded();
            }
        });
    }

    public boolean isReady() {
        return loaded;
    }

    public void show() {
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    listener.onVideoAdFailed("video is not ready");
                    return;
                }
                loaded = false;
                play();
            }
        });
    }

    private void play() {
        final Dialog dialog = new Dialog(activity);
        final Runnable complete = new Runnable() {
            @Override
            public void run() {
                listener.onVideoAdComplete();
            }
        };
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView video = new TextView(activity);
        video.setText("激励视频 " + posId);
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVideoAdClicked();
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
        root.addView(video);
        dialog.setContentView(root);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // 未播完就关闭：不发放奖励
                AdUnionSDK.MAIN.removeCallbacks(complete);
                listener.onVideoAdClosed();
                load();
            }
        });
        dialog.show();
        listener.onVideoAdShow();
        AdUnionSDK.MAIN.postDelayed(complete, VIDEO_MS);
    }
}
