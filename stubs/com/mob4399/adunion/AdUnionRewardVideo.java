/* Stand-in for the 4399 ad union reward video (com.mob4399.adunion.AdUnionRewardVideo): loads when created;
 * show() plays the "video" in a dialog for VIDEO_MS, then reports completion; a tap reports a click, closing the
 * dialog reports a close (before the end: no completion) and loads the next video. */
package com.mob4399.adunion;

import android.app.Activity;

import com.mob4399.adunion.listener.OnAuRewardVideoAdListener;

public class AdUnionRewardVideo extends DialogAd {
    static final long VIDEO_MS = 3000;

    private final OnAuRewardVideoAdListener listener;
    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            listener.onVideoAdComplete();
        }
    };

    public AdUnionRewardVideo(Activity activity, String posId, OnAuRewardVideoAdListener listener) {
        super(activity, posId);
        this.listener = listener;
        load();
    }

    public boolean isReady() {
        return isLoaded();
    }

    public void show() {
        show("video is not ready", "激励视频 ", false, new Runnable() {
            @Override
            public void run() {
                listener.onVideoAdShow();
                AdUnionSDK.MAIN.postDelayed(complete, VIDEO_MS);
            }
        });
    }

    @Override
    void failed(String error) {
        listener.onVideoAdFailed(error);
    }

    @Override
    void adLoaded() {
        listener.onVideoAdLoaded();
    }

    @Override
    void clicked() {
        listener.onVideoAdClicked();
    }

    @Override
    void closed() {
        // 未播完就关闭：不发放奖励
        AdUnionSDK.MAIN.removeCallbacks(complete);
        listener.onVideoAdClosed();
    }
}
