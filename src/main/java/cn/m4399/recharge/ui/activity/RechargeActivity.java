/*
 * Runs the recharge flow. start stores the order and the result listener, then launches the
 * activity. A fresh create loads the recharge config, then queries matching coupons if the game
 * supports them, and finally puts the main page into the content container. Later pages are
 * swapped in through the FragmentHost callbacks, each of which records a channel id in state
 * first. Closing the activity for good reports a cancel to the game.
 */
package cn.m4399.recharge.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.AuthResult;
import cn.m4399.operate.HttpTask;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.PayIcoList;
import cn.m4399.operate.PayReporter;
import cn.m4399.operate.PayTypeConstants;
import cn.m4399.operate.RechargeConfigLoader;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ToastUtils;
import cn.m4399.recharge.model.CouponHelper;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardMissFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 充值界面：加载充值配置与可用权益券后显示 MainFragment，并按渠道切换各支付页面（容器 frag_content）。
 * state 为当前页面所属的渠道 id
 */
public class RechargeActivity extends FragmentActivity implements BaseFragment.FragmentHost {
    /**
     * Channel id of the current page, which fragments read back through getState.
     */
    private int state;

    /**
     * 充值入口
     *
     * @param order    订单：token, uname, uid, server, mark, je（金额）, subject
     * @param listener 充值结果
     */
    public static void start(Activity activity, HashMap<String, String> order, PayReporter.Listener listener) {
        // The order and the listener are shared statics and are not passed in the intent, so they
        // must be set before the activity starts.
        Order.getInstance().updateFrom(order);
        PayReporter.setListener(listener);
        activity.startActivity(new Intent(activity, RechargeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("m4399_rec_activity_main"));
        // Runs only on first creation, because after a recreate the fragment manager restores the
        // existing pages and loading again would replace them.
        if (savedInstanceState == null) {
            loadConfig();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells a real close apart from a recreate such as rotation, so no cancel is
        // sent while the flow continues.
        if (isFinishing()) {
            // 未得到支付结果就离开：通知游戏已取消
            PayReporter.Notifier.dispatch(false, 6001, PayResult.messageOf(6001));
        }
    }

    private void loadConfig() {
        RechargeConfigLoader.load(this, new HttpTask.Callback<JSONObject>() {
            @Override
            public void onResult(boolean success, int code, String msg, JSONObject data) {
                // The request can finish after the user has closed the page; returning here avoids
                // a toast or fragment commit on a dying activity.
                if (isFinishing()) {
                    return;
                }
                if (success) {
                    loadCoupons();
                } else {
                    ToastUtils.show(RechargeActivity.this, ResourceUtils.getString("m4399_rec_result_server_communication_error"));
                    finish();
                }
            }
        });
    }

    private void loadCoupons() {
        if (!OperateSession.getInstance().getGameInfo().supportsCoupon()) {
            showMain();
            return;
        }
        // The amount is final so the filter can use it. For example, with an order of 50, a coupon
        // of 10 with limit 30 passes, while a coupon of 50 or one with limit 100 fails.
        final int orderAmount = Order.getInstance().getAmountValue();
        Order.getInstance().getPayInfo().queryCoupons(new ResultCallback() {
            @Override
            public void onResult(AuthResult result) {
                // The main page is shown whether or not the query succeeded, because the result is
                // never inspected.
                if (!isFinishing()) {
                    showMain();
                }
            }
        }, new CouponHelper.CouponFilter() {
            @Override
            public boolean accept(int limit, int amount) {
                // 满足使用门槛（-1 为无门槛），且券额小于订单金额
                return (limit < 0 || orderAmount >= limit) && amount < orderAmount;
            }
        });
    }

    private void showMain() {
        // The main page is not put on the back stack, so it is the bottom page.
        // commitAllowingStateLoss permits the commit from an async callback after state was saved.
        getSupportFragmentManager().beginTransaction()
                .replace(ResourceUtils.getId("frag_content"), new MainFragment())
                .commitAllowingStateLoss();
    }

    private void show(BaseFragment fragment) {
        if (isFinishing()) {
            return; // 界面已关闭：迟到的页面或结果不再显示
        }
        getSupportFragmentManager().beginTransaction()
                .replace(ResourceUtils.getId("frag_content"), fragment)
                .addToBackStack(fragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    @Override
    public int getState() {
        return state;
    }

    /** 进入该渠道的支付页面 */
    @Override
    public void setState(int state) {
        // An id in neither list leaves state unchanged and only shows a toast.
        if (PayTypeConstants.listedTypes.contains(state)) {
            this.state = state;
            show(new MultiCardMissFragment());
        } else if (PayTypeConstants.secondaryListedTypes.contains(state)) {
            this.state = state;
            show(new SingleCardMissFragment());
        } else {
            ToastUtils.show(this, ResourceUtils.getString("m4399_rec_unsupport_money_recharge"));
        }
    }

    @Override
    public void onFragmentResult(BaseFragment fragment, int resultCode) {
        // state is set before the fragment is shown, so the new page sees this code through
        // getState.
        this.state = resultCode;
        show(fragment);
    }

    @Override
    public void setSelectedCard(int cardType) {
        this.state = cardType;
    }

    @Override
    public void onFragmentCancel(BaseFragment fragment, int resultCode) {
        onFragmentResult(fragment, resultCode);
    }

    @Override
    public boolean isPayEnabled() {
        return !PayIcoList.getAll().isEmpty();
    }
}
