/*
 * Shows the engine's anti-addiction popups: bubbles as long Toasts, health tips as
 * PreventAddictionDialog and real-name pages as AntiAuthDialog. Every dialog goes through show,
 * which stores it in the engine's dialog map under one of two keys, replaces an older dialog under
 * that key, and on dismiss removes the entry and resumes the heartbeat. Button clicks run through
 * ActionListener, which maps each configured action key to PopupAction. The actions are exit,
 * switch account, open the real-name form, open a web page, or just close. clear dismisses every
 * stored dialog without triggering the resume path.
 */
package cn.m4399.operate.control.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.HealthDialogInfo;
import cn.m4399.operate.NameAuthInfo;
import cn.m4399.operate.NameAuthManager;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.ui.widget.AntiAuthDialog;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.PreventAddictionDialog;
import cn.m4399.operate.ui.widget.WapDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * 防沉迷弹窗：气泡用 Toast，V1 健康提示用 PreventAddictionDialog，V2 实名页用 AntiAuthDialog。
 * 弹窗按键保存在引擎中，关闭后恢复心跳。
 */
class DefaultPopupView implements PopupView {
    /**
     * Map key for the V1 health-tip dialog; at most one dialog per key is kept.
     */
    private static final String KEY_DIALOG = "anti_dialog";
    /**
     * Map key for the V2 real-name page, also used for pages reopened from the same builder.
     */
    private static final String KEY_PAGE = "anti_page_dialog";

    private final AntiBase anti;

    DefaultPopupView(AntiBase anti) {
        this.anti = anti;
    }

    @Override
    public void showBubble(BubbleInfo bubble) {
        Context context = OperateSession.getInstance().getContext();
        // Bubble text is parsed as HTML, so the markup in it is rendered rather than shown.
        Toast.makeText(context, Html.fromHtml(bubble.getText()), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showDialog(final HealthDialogInfo info) {
        PreventAddictionDialog.Builder builder = new PreventAddictionDialog.Builder()
                .setTitle(info.getTitle())
                .setSubTitle(info.getSubTitle())
                .setDetail(info.getDetail())
                .setNegativeText(info.getNegative().getText())
                .setPositiveText(info.getPositive().getText())
                .setController(OperateSession.getInstance().getAntiFraud());
        // The dialog is built before the listeners are set on the builder, because each
        // ActionListener needs the dialog it acts on.
        Dialog dialog = new PreventAddictionDialog(OperateSession.getInstance().getActivity(), builder);
        builder.setNegativeListener(new ActionListener(dialog, info.getNegative().getAction(),
                info.getNegative().getUrl(), info.getNegative().getText()))
                .setPositiveListener(new ActionListener(dialog, info.getPositive().getAction(),
                        info.getPositive().getUrl(), info.getPositive().getText()));
        // The detail text only becomes a link when a detail URL is given; it then opens as a new
        // popup.
        if (!TextUtils.isEmpty(info.getDetailUrl())) {
            builder.setDetailListener(new ActionListener(dialog, "new_popups", info.getDetailUrl(), info.getDetail()));
        }
        show(KEY_DIALOG, dialog);
    }

    @Override
    public void showPageDialog(PageConfig config, Map<String, Object> data) {
        // The server data is attached to the config before the page dialog is built from it.
        config.setData(data);
        AntiAuthDialog.Builder builder = new AntiAuthDialog.Builder()
                .setTouchHandler(OperateSession.getInstance().getAntiFraud());
        Dialog dialog = new AntiAuthDialog(OperateSession.getInstance().getActivity(), config, builder);
        PageConfig.Element close = config.getCloseButton();
        // Only the close button's action comes from the config; the account button always switches
        // account, and the link always opens a new popup.
        builder.setCloseListener(new ActionListener(dialog, close.getAction(), close.getUrl(), close.getText()))
                .setAccountListener(new ActionListener(dialog, "switch_account", "", ""))
                .setLinkListener(new ActionListener(dialog, "new_popups", config.getLink().getUrl(), config.getLink().getText()));
        show(KEY_PAGE, dialog);
    }

    @Override
    public void clear() {
        Map<String, Dialog> dialogs = anti.getDialogs();
        // Dismiss listeners are removed first, so closing here neither edits the map during the
        // loop nor resumes the heartbeat; the values are copied anyway before iterating.
        for (Dialog d : new ArrayList<>(dialogs.values())) {
            d.setOnDismissListener(null);
            if (d.isShowing()) {
                d.dismiss();
            }
        }
        dialogs.clear();
    }

    /**
     * Puts a dialog on screen under a key. Any visible dialog under the same key is dismissed
     * without its listener first, so the replacement does not resume the heartbeat or drop the new
     * entry.
     */
    private void show(final String key, Dialog dialog) {
        Dialog old = anti.getDialogs().get(key);
        if (old != null && old.isShowing()) {
            old.setOnDismissListener(null);
            old.dismiss();
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Each dismiss, including one from a button, removes the entry before resuming, so
                // a closed dialog never stays in the map.
                anti.getDialogs().remove(key);
                anti.resumeHeartbeat();
            }
        });
        // The dialog is registered before show, so the engine already sees it as present while it
        // is showing.
        anti.putDialog(key, dialog);
        dialog.show();
    }

    // 弹窗按钮按 PopupAction 执行
    private class ActionListener implements View.OnClickListener {
        /**
         * Not final: it is switched to the reopened page when a click comes from a window other
         * than the original dialog's.
         */
        private Dialog dialog;
        private final String action;
        private final String url;
        private final String title;

        ActionListener(Dialog dialog, String action, String url, String title) {
            this.dialog = dialog;
            this.action = action;
            this.url = url;
            this.title = title;
        }

        @Override
        public void onClick(View v) {
            final Activity activity = OperateSession.getInstance().getActivity();
            // The root view differs from this dialog's decor view only when the button sits in
            // another window that shares this builder.
            if (v.getRootView() != dialog.getWindow().getDecorView()) {
                // 按钮属于用同一 builder 重新打开的实名页（未成年提示后“返回修改”）：作用于该页，并像首页一样管理它
                dialog = pageOf(v);
                // Registering under KEY_PAGE dismisses any other stored page and gives this one
                // the dismiss handling.
                show(KEY_PAGE, dialog);
            }
            switch (PopupAction.fromKey(action)) {
                case EXIT_GAME:
                    // The dismiss listener is dropped so closing the dialog does not resume the
                    // heartbeat just before the engine is destroyed.
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    anti.destroy();
                    activity.finish();
                    break;
                case SWITCH_ACCOUNT:
                    // This plain dismiss fires the stored listener, so the heartbeat resumes while
                    // the account switch runs.
                    dialog.dismiss();
                    OperateCenter.getInstance().switchAccount(activity, new OperateCenter.OnLoginFinishedListener() {
                        @Override
                        public void onLoginFinished(boolean success, int code, User user) {
                            OperateCenter.OnInitGloabListener l = OperateCenter.getInstance().getOnInitGloabListener();
                            // The game's global listener is told only about successful switches,
                            // and only when one is registered.
                            if (success && l != null) {
                                l.onSwitchUserAccountFinished(false, user);
                            }
                        }
                    });
                    break;
                case IMPROVE_INFO:
                    dialog.dismiss();
                    improveInfo(activity);
                    break;
                case NEW_POPUPS:
                    // The popup stays open; the web page is shown in a separate dialog over it.
                    new WapDialog(activity, url, title).show();
                    break;
                default:
                    dialog.dismiss();
                    break;
            }
        }
    }

    // 视图所在窗口的 Dialog（Dialog 是其窗口的回调）
    private static Dialog pageOf(View v) {
        // The root view's private mWindow field gives the Window, and that window's callback is
        // the owning Dialog. Reflection failures are rethrown as IllegalStateException.
        try {
            Field window = v.getRootView().getClass().getDeclaredField("mWindow");
            window.setAccessible(true);
            return (Dialog) ((Window) window.get(v.getRootView())).getCallback();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // 完善实名信息：取得实名弹窗文案后打开二级实名认证弹窗，认证成功后刷新防沉迷规则
    private void improveInfo(final Activity activity) {
        // Success refreshes the anti-addiction rules so the new identity applies; cancelling only
        // logs.
        final OperateCenter.NameAuthSuccessListener listener = new OperateCenter.NameAuthSuccessListener() {
            @Override
            public void onAuthSuccess(int age) {
                OperateSession.getInstance().getAntiFraud().refresh();
            }

            @Override
            public void onCancel() {
                AntiLog.log("improve info cancelled");
            }
        };
        // The form opens only after the real-name texts arrive in onInfo; the listener is shared
        // between the request and the dialog.
        NameAuthManager.requestAuth(listener, new NameAuthManager.NameAuthCallback() {
            @Override
            public void onInfo(NameAuthInfo info) {
                new NameAuthenticationDialog(activity, true, true, listener, info).show();
            }
        });
    }
}
