/*
 * Generic host: onCreate maps an int extra to one fragment, passes the whole extras bundle as its
 * arguments, and finishes the activity when the type is unknown. Back presses go first to a
 * BackHandler that a fragment may register. Without one, they fall to the default behavior unless
 * closing is banned. After recreation the FragmentManager restores the fragment itself, so only
 * the ban flag is read again.
 */
package cn.m4399.operate.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.BackHandler;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.cs.CustomerServiceWebFragment;
import cn.m4399.operate.control.foreign.ForeignFragment;
import cn.m4399.operate.ui.fragment.CouponListFragment;
import cn.m4399.operate.ui.fragment.PersonalSettingFragment;
import cn.m4399.operate.ui.fragment.PhoneBindFragment;
import cn.m4399.recharge.coupon.CouponSelectFragment;
import cn.m4399.recharge.ui.fragment.other.ChannelSelectFragment;

/**
 * 通用 Fragment 宿主：按 extra "fragment_type" 选择页面，其余 extras 作为页面参数；
 * "is_ban_close" 为 true 时返回键不能关闭页面。
 */
public class CommonActivity extends FragmentActivity {
    /**
     * These are the type codes createFragment accepts. Values without a constant here, such as 1,
     * 3, 4 or the default -1, make the activity finish.
     */
    public static final int TYPE_SECURITY = 0;
    public static final int TYPE_ACCOUNT_CENTER = 2;
    public static final int TYPE_COUPON_SELECT = 5;
    public static final int TYPE_CHANNEL_SELECT = 6;
    public static final int TYPE_FOREIGN = 7;
    public static final int TYPE_CUSTOMER_SERVICE = 8;
    public static final int TYPE_COUPON_LIST = 9;

    /**
     * A simpler form of BackHandler; setBackListener wraps it into one.
     */
    public interface BackListener {
        void onBack();
    }

    private BackHandler backHandler;
    private boolean banClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("m4399_ope_activity_common"));

        // Null extras become an empty bundle, so a launch without extras reaches the unknown-type
        // path with -1.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        // This is read before the savedInstanceState check so the ban still applies after
        // recreation.
        banClose = extras.getBoolean("is_ban_close", false);
        // On recreation the fragment is already restored, and adding another would place a second
        // copy in the container.
        if (savedInstanceState != null) {
            return;
        }

        int type = extras.getInt("fragment_type", -1);
        Fragment fragment = createFragment(type);
        if (fragment == null) {
            Logger.warn("CommonActivity: unknown fragment_type %d", type);
            finish();
            return;
        }
        // The fragment receives every extra, including fragment_type and is_ban_close.
        fragment.setArguments(extras);
        getSupportFragmentManager().beginTransaction()
                .replace(ResourceUtils.getId("framelayout"), fragment)
                .commit();
    }

    private Fragment createFragment(int type) {
        switch (type) {
            case TYPE_SECURITY:
                return new PhoneBindFragment();
            case TYPE_ACCOUNT_CENTER:
                return new PersonalSettingFragment();
            case TYPE_COUPON_SELECT:
                return new CouponSelectFragment();
            case TYPE_CHANNEL_SELECT:
                return new ChannelSelectFragment();
            case TYPE_FOREIGN:
                return new ForeignFragment();
            case TYPE_CUSTOMER_SERVICE:
                return new CustomerServiceWebFragment();
            case TYPE_COUPON_LIST:
                return new CouponListFragment();
            default:
                return null;
        }
    }

    /**
     * Only one handler is kept: a later call replaces the earlier one, and null restores the
     * default back behavior.
     */
    public void setBackHandler(BackHandler handler) {
        backHandler = handler;
    }

    /**
     * listener must be non-null; a null listener fails only when back is pressed.
     */
    public void setBackListener(final BackListener listener) {
        setBackHandler(new BackHandler() {
            @Override
            public void back() {
                listener.onBack();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A registered handler takes precedence even over banClose, so the handler alone decides
        // whether back closes anything.
        if (backHandler != null) {
            backHandler.back();
        } else if (!banClose) {
            super.onBackPressed();
        }
    }
}
