/*
 * Chooses the first fragment from the launch extras: a message web page or the index page. It also
 * relays results from started activities. Request 8888 hands a picked image URI to the open
 * ShareDialog. Request 6666 restarts the anti-fraud timer and, on RESULT_OK, revalidates the
 * account and refreshes the current fragment if it implements SwitchUserListener. The static
 * screenshotPending flag makes finish() start AuthActivity for a screenshot after this activity
 * closes.
 */
package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.AccountValidator;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.ui.fragment.CustomWebCallback;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.IndexFragment;

/**
 * 用户中心：默认显示首页 IndexFragment；FRG_TYPE 为 2 时打开 MSG_URL 消息页。
 * 处理游戏盒切换账号（6666）和选图分享（8888）的返回；首页要截图时关闭后启动截图。
 */
public class UserCenterActivity extends FragmentActivity {
    /**
     * Static, so it is shared by every instance and outlives this activity; finish() reads it and
     * clears it.
     */
    public static boolean screenshotPending;

    /**
     * 切换账号期间的进度和刷新
     */
    public interface SwitchUserListener {
        void showProgress();

        void refresh();
    }

    /**
     * 由调用方指定需要等待的请求数
     */
    public interface Refreshable {
        void showProgressFor(int callerId);

        void hideProgress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("m4399_ope_activity_user_center"));

        Fragment fragment;
        String msgUrl = getIntent().getStringExtra("MSG_URL");
        // Both conditions are needed: FRG_TYPE 2 without MSG_URL falls back to the index page.
        if (getIntent().getIntExtra("FRG_TYPE", 0) == 2 && msgUrl != null) {
            CustomWebFragment web = new CustomWebFragment();
            web.setUrl(msgUrl);
            web.setLeftTitle(ResourceUtils.getString("m4399_ope_usercenter_information_center"));
            web.setContainerId(ResourceUtils.getId("framelayout"));
            // The base CustomWebCallback makes closing the page go back through
            // AccountCenterHelper.
            web.setListener(new CustomWebCallback());
            fragment = web;
        } else {
            fragment = new IndexFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(ResourceUtils.getId("framelayout"), fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void finish() {
        super.finish();
        // The flag is cleared before the launch, so each request starts AuthActivity once. The
        // application context requires FLAG_ACTIVITY_NEW_TASK because it is not an Activity.
        if (screenshotPending) {
            screenshotPending = false;
            Intent intent = new Intent(getApplicationContext(), AuthActivity.class);
            intent.putExtra("screenshot_request", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The image is loaded only when the pick succeeded, returned data, and a share dialog is
        // still open; otherwise the result is ignored.
        if (requestCode == 8888 && resultCode == Activity.RESULT_OK && data != null && ShareDialog.currentDialog != null) {
            ShareDialog.currentDialog.loadImage(data.getData());
        } else if (requestCode == 6666) {
            // The timer restarts for any result code of request 6666, including a cancel.
            OperateSession.getInstance().getAntiFraud().restartTimer();
            // The current fragment is looked up by container id at the moment the result arrives.
            Fragment current = getSupportFragmentManager().findFragmentById(ResourceUtils.getId("framelayout"));
            if (resultCode == Activity.RESULT_OK && current instanceof SwitchUserListener) {
                final SwitchUserListener listener = (SwitchUserListener) current;
                listener.showProgress();
                // Both outcomes only call refresh; the error code and messages are not passed on,
                // so the fragment shows whatever state it reloads.
                new AccountValidator().startValidate(this, true, new AccountValidator.ValidateCallback() {
                    @Override
                    public void invalidated(int code, String message, String error) {
                        listener.refresh();
                    }

                    @Override
                    public void validated(User user) {
                        listener.refresh();
                    }
                });
            }
        }
    }
}
