/*
 * Static launchers that start screens by building an Intent for CommonActivity or CaptchaActivity.
 * Each Intent carries a Bundle whose "fragment_type" int selects what the target shows, plus an
 * optional URL or "is_ban_close" flag. The methods hold no state and do not depend on one another.
 * The three Activity-taking methods first ask ActivityGuard.isAlive and quietly return when it
 * says no, while the Context-taking ones always start the activity. LoginController,
 * LoginResultHandler and PhoneBindManager call these after login and phone-binding checks.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.control.foreign.ForeignFragment;
import cn.m4399.operate.ui.activity.CaptchaActivity;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.fragment.CouponListFragment;

public class AccountCenterNavigator {
    /**
     * Opens CommonActivity on the account-center type with "is_ban_close" true; the login code
     * calls it when the logged-in user is not activated.
     */
    public static void openAccountCenter(Context context) {
        Intent intent = new Intent(context, CommonActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_type", CommonActivity.TYPE_ACCOUNT_CENTER);
        bundle.putBoolean("is_ban_close", true);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Same extras as openAccountCenter but with the security type; PhoneBindManager.startPhoneBind
     * opens it when the stored phone-bound state is not 1, 3 or 4.
     */
    public static void openSecurityCenter(Context context) {
        Intent intent = new Intent(context, CommonActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_type", CommonActivity.TYPE_SECURITY);
        bundle.putBoolean("is_ban_close", true);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void openAboutPage(Context context) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, CommonActivity.class);
        bundle.putInt("fragment_type", 4);
        // Unlike the account-center and security pages, this page gets "is_ban_close" set to
        // false.
        bundle.putBoolean("is_ban_close", false);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * A type of 0 is resolved from the URL. A URL containing "click-get.html" becomes 3 and any
     * other URL becomes 2, so type 0 with a plain verify page URL launches type 2. Non-zero types
     * pass through unchanged. url must be non-null when type is 0, since contains is called on it.
     */
    public static void openCaptcha(Context context, int type, String url) {
        if (type == 0) {
            type = url.contains("click-get.html") ? 3 : 2;
        }

        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, CaptchaActivity.class);
        bundle.putInt("fragment_type", type);
        bundle.putString("fragment_url", url);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The URL travels under ForeignFragment's URL_ARG key so that the key and the receiving
     * fragment stay in step.
     */
    public static void openForeignPage(Context context, String url) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, CommonActivity.class);
        bundle.putInt("fragment_type", CommonActivity.TYPE_FOREIGN);
        bundle.putString(ForeignFragment.URL_ARG, url);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Returns without starting anything when ActivityGuard.isAlive rejects the activity. Otherwise
     * it sends the customer-service fragment type with the same extras as openCustomerService.
     */
    public static void openFeedback(Activity activity) {
        if (!ActivityGuard.isAlive(activity)) {
            return;
        }

        Bundle bundle = new Bundle();
        Intent intent = new Intent(activity, CommonActivity.class);
        bundle.putInt("fragment_type", CommonActivity.TYPE_CUSTOMER_SERVICE);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public static void openCustomerService(Activity activity) {
        if (!ActivityGuard.isAlive(activity)) {
            return;
        }

        Bundle bundle = new Bundle();
        Intent intent = new Intent(activity, CommonActivity.class);
        bundle.putInt("fragment_type", CommonActivity.TYPE_CUSTOMER_SERVICE);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * The coupon URL goes under CouponListFragment's URL_ARG key; nothing is started if the
     * activity is not alive.
     */
    public static void openCouponList(Activity activity, String url) {
        if (!ActivityGuard.isAlive(activity)) {
            return;
        }

        Bundle bundle = new Bundle();
        Intent intent = new Intent(activity, CommonActivity.class);
        bundle.putInt("fragment_type", CommonActivity.TYPE_COUPON_LIST);
        bundle.putString(CouponListFragment.URL_ARG, url);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
