/*
 * Quit confirmation dialog built on CommonAlertDialog with its own layout, which adds three
 * shortcut entries: circle, gift and strategy. After the base onCreate, any entry whose app URL
 * and web URL in the session game info are both empty is hidden, and all three entries use this
 * dialog as their click listener. A click reports a statistics event, then openByUrl either
 * launches the installed app through AppLauncher or opens the web URL in CustomWebActivity.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.control.accountcenter.AccountCenterHelper;
import cn.m4399.operate.EventStats;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.fragment.AppLauncher;
import cn.m4399.operate.ToastUtils;

public class QuitAlertDialog extends CommonAlertDialog implements View.OnClickListener {

    private View circleView;
    private View giftView;
    private View strategyView;

    public QuitAlertDialog(Context context, CommonAlertDialog.Params params) {
        super(context, params);
    }

    /**
     * The constructor sets layoutId so the base builder inflates the quit layout, and createDialog
     * returns this subclass instead of the base dialog.
     */
    public static class Builder extends CommonAlertDialog.Builder {
        public Builder(Context context) {
            super(context);
            params.layoutId = ResourceUtils.getLayoutId("m4399_ope_quit_alert_dialog");
        }

        @Override
        protected QuitAlertDialog createDialog() {
            return new QuitAlertDialog(params.context, params);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved through ResourceUtils on each click and compared, not matched with
        // switch constants.
        if (v.getId() == ResourceUtils.getViewId("circle_view")) {
            // 事件统计
            EventStats.reportEvent(30);
            openByUrl(OperateSession.getInstance().getGameInfo().getCircleAppUrl(),
                    OperateSession.getInstance().getGameInfo().getCircleWebUrl(),
                    ResourceUtils.getString("m4399_ope_index_game_circle"));
        } else if (v.getId() == ResourceUtils.getViewId("gift_view")) {
            // 事件统计
            EventStats.reportEvent(32);
            // The tip is shown before opening, so the toast appears and the app is still launched.
            showNoGiftTip(OperateSession.getInstance().getGameInfo().getGiftAppUrl());
            openByUrl(OperateSession.getInstance().getGameInfo().getGiftAppUrl(),
                    OperateSession.getInstance().getGameInfo().getGiftWebUrl(),
                    ResourceUtils.getString("m4399_ope_index_gift"));
        } else if (v.getId() == ResourceUtils.getViewId("strategy_view")) {
            EventStats.reportEvent(31);
            openByUrl(OperateSession.getInstance().getGameInfo().getStrategyAppUrl(),
                    OperateSession.getInstance().getGameInfo().getStrategyWebUrl(),
                    ResourceUtils.getString("m4399_ope_index_strategy"));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        circleView = findViewById(ResourceUtils.getViewId("circle_view"));
        giftView = findViewById(ResourceUtils.getViewId("gift_view"));
        strategyView = findViewById(ResourceUtils.getViewId("strategy_view"));

        // A hidden entry still gets a click listener below but cannot be clicked while it is GONE.
        hideIfEmpty(circleView, OperateSession.getInstance().getGameInfo().getCircleAppUrl(), OperateSession.getInstance().getGameInfo().getCircleWebUrl());
        hideIfEmpty(giftView, OperateSession.getInstance().getGameInfo().getGiftAppUrl(), OperateSession.getInstance().getGameInfo().getGiftWebUrl());
        hideIfEmpty(strategyView, OperateSession.getInstance().getGameInfo().getStrategyAppUrl(), OperateSession.getInstance().getGameInfo().getStrategyWebUrl());

        circleView.setOnClickListener(this);
        giftView.setOnClickListener(this);
        strategyView.setOnClickListener(this);
    }

    private void hideIfEmpty(View view, String appUrl, String webUrl) {
        if (TextUtils.isEmpty(appUrl) && TextUtils.isEmpty(webUrl)) {
            view.setVisibility(View.GONE);
        }
    }

    private void showNoGiftTip(String url) {
        // The toast appears only when isAppInstalled accepts the URL and the URL contains
        // "GAME_DETAILS".
        if (AccountCenterHelper.isAppInstalled(url) && url.contains("GAME_DETAILS")) {
            ToastUtils.show(getContext(), ResourceUtils.getString("m4399_ope_no_gift"));
        }
    }

    /**
     * 打开页面
     */
    private void openByUrl(final String pkgUrl, final String pageUrl, final String name) {
        // The app URL is passed to AppLauncher as the package name. If isAppInstalled rejects it,
        // the web URL is used instead.
        if (AccountCenterHelper.isAppInstalled(pkgUrl)) {
            new AppLauncher.Builder(params.context)
                    .setPackageName(pkgUrl)
                    .build();
        } else {
            openWebPage(pageUrl, name);
        }
    }

    /**
     * 打开网页
     */
    private void openWebPage(String url, String name) {
        // An empty web URL shows a toast and opens nothing.
        if (TextUtils.isEmpty(url)) {
            ToastUtils.show(params.context, ResourceUtils.getString("m4399_ope_null_url"));
            return;
        }
        Context applicationContext = OperateCenter.getInstance().getConfig().getAppContext();
        Intent intent = new Intent(applicationContext, CustomWebActivity.class);
        // The activity is started from the application context rather than an activity, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("custom.web.url", url);
        intent.putExtra("custom.web.title", name);
        applicationContext.startActivity(intent);
    }
}
