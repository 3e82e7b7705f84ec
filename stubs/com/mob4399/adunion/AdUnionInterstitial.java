/* Stand-in for the 4399 ad union interstitial (com.mob4399.adunion.AdUnionInterstitial): loads when created;
 * show() opens the ad in a dialog, a tap on it reports a click, closing it reports a close and loads the next ad. */
package com.mob4399.adunion;

import android.app.Activity;

import com.mob4399.adunion.listener.OnAuInterstitialAdListener;

public class AdUnionInterstitial extends DialogAd {
    private final OnAuInterstitialAdListener listener;

    public AdUnionInterstitial(Activity activity, String posId, OnAuInterstitialAdListener listener) {
        super(activity, posId);
        this.listener = listener;
        load();
    }

    public void show() {
        show("ad is not loaded", "插屏广告 ", true, null);
    }

    @Override
    void failed(String error) {
        listener.onInterstitialLoadFailed(error);
    }

    @Override
    void adLoaded() {
        listener.onInterstitialLoaded();
    }

    @Override
    void clicked() {
        listener.onInterstitialClicked();
    }

    @Override
    void closed() {
        listener.onInterstitialClosed();
    }
}
