/* Shared part of the ad-union stand-ins AdUnionInterstitial and AdUnionRewardVideo (com.mob4399.adunion): an ad that
 * loads after the SDK's check, shows once in a dialog (close mark on top, the ad under it; a tap on the ad is a click),
 * and loads the next ad when the dialog closes. */
package com.mob4399.adunion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

abstract class DialogAd {
    private final Activity activity;
    private final String posId;
    private volatile boolean loaded;

    DialogAd(Activity activity, String posId) {
        this.activity = activity;
        this.posId = posId;
    }

    abstract void failed(String error);

    abstract void adLoaded();

    abstract void clicked();

    abstract void closed();

    final void load() {
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                String error = AdUnionSDK.checkLoad(posId);
                if (error != null) {
                    failed(error);
                    return;
                }
                loaded = true;
                adLoaded();
            }
        });
    }

    final boolean isLoaded() {
        return loaded;
    }

    /** 未加载时以 notLoaded 报告失败；否则显示标题为 title + 广告位的广告，显示后执行 onShown（可为 null） */
    final void show(final String notLoaded, final String title, final boolean cancelable, final Runnable onShown) {
        AdUnionSDK.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    failed(notLoaded);
                    return;
                }
                loaded = false;
                final Dialog dialog = new Dialog(activity);
                LinearLayout root = new LinearLayout(activity);
                root.setOrientation(LinearLayout.VERTICAL);
                root.addView(AdUnionSDK.label(activity, "关闭", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }));
                root.addView(AdUnionSDK.label(activity, title + posId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicked();
                    }
                }));
                dialog.setContentView(root);
                dialog.setCancelable(cancelable);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        closed();
                        load();
                    }
                });
                dialog.show();
                if (onShown != null) {
                    onShown.run();
                }
            }
        });
    }
}
