/*
 * Hosts one captcha fragment chosen from the launch extras and implements CaptchaView, so
 * fragments can finish it, close it, or stack a block captcha on top. finishCaptcha first unwinds
 * the back stack one overlay at a time. Only when the stack is empty does it run the post-login
 * steps, once, guarded by the finished flag, which closeCaptcha also sets. url is kept from
 * onCreate so an overlay can reuse the same address.
 */
package cn.m4399.operate.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.CaptchaView;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.control.accountcenter.LoginController;
import cn.m4399.operate.ui.fragment.captcha.EasyBlockCaptchaFragment;
import cn.m4399.operate.ui.fragment.captcha.EasyClickCaptchaFragment;
import cn.m4399.operate.ui.fragment.captcha.SMSCaptchaFragment;

/**
 * 登录验证页：fragment_type 2 滑块、3 点选、其他为短信验证；验证地址为 fragment_url
 */
public class CaptchaActivity extends FragmentActivity implements CaptchaView {
    private String url;
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("m4399_ope_activity_captcha"));
        url = getIntent().getStringExtra("fragment_url");
        // A missing type defaults to 2, the block captcha.
        int type = getIntent().getIntExtra("fragment_type", 2);
        Fragment fragment = type == 2 ? new EasyBlockCaptchaFragment()
                : type == 3 ? new EasyClickCaptchaFragment() : new SMSCaptchaFragment();
        Bundle args = new Bundle();
        args.putString("fragment_url", url);
        // The fragment receives the address under the same "fragment_url" key that this activity
        // was started with.
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(ResourceUtils.getId("framelayout"), fragment)
                .commitAllowingStateLoss();
    }

    /**
     * 验证结束：叠加的图形验证结束时回到短信验证；否则补上登录后被验证打断的问候语、账号中心与悬浮球，关闭页面
     */
    @Override
    public void finishCaptcha() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        // finished stops the greeting and navigation from running twice. Because closeCaptcha sets
        // it, a finishCaptcha that arrives after a close does nothing.
        if (finished) {
            return;
        }
        finished = true;
        UserInfo userInfo = OperateSession.getInstance().getUserInfo();
        LoginController.showGreeting(userInfo.getGreeting());
        // Unactivated accounts go to the account center. Activated accounts with getVipState() of
        // 2 get the session marked ready and the float ball shown. Other activated accounts only
        // get the greeting.
        if (!userInfo.isActivated()) {
            AccountCenterNavigator.openAccountCenter(this);
        } else if (userInfo.getVipState() == 2) {
            OperateSession.getInstance().setReady(true);
            OperateSession.getInstance().getFloatBall().show();
        }
        finish();
    }

    @Override
    public void closeCaptcha() {
        // Setting finished before finish() stops a late finishCaptcha from showing the greeting or
        // opening screens.
        finished = true;
        // The isFinishing check keeps finish from being called a second time.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * 短信验证要求先过图形验证：在短信验证之上叠加滑块验证
     */
    @Override
    public void showCaptcha() {
        Fragment fragment = new EasyBlockCaptchaFragment();
        Bundle args = new Bundle();
        args.putString("fragment_url", url);
        fragment.setArguments(args);
        // add with addToBackStack keeps the SMS fragment underneath, so the popBackStack in
        // finishCaptcha reveals it again.
        getSupportFragmentManager().beginTransaction()
                .add(ResourceUtils.getId("framelayout"), fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
