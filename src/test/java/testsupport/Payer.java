package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.tallanex.codeworld.m4399.SdkProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.concurrent.Callable;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.PayReporter;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.other.MainFragment;

/** A recharge as a game makes it (area E tests): a new player logs in, then RechargeActivity.start with the game's order. */
public final class Payer {
    private Payer() {
    }

    /** Starts the game and logs a new player in through the login page; returns the game's activity. */
    public static Activity login() {
        Activity game = Game.start();
        SdkProvider.login();
        // A new name each call, so each login creates a new player: a nanoTime of 123456789012
        // gives "payer56789012", at most 8 digits.
        Game.signIn(Game.loginPage(), "payer" + System.nanoTime() % 100000000);
        Game.js("C1993_OnLoginCallback(true, 16");
        return game;
    }

    public static String uid() {
        return OperateSession.getInstance().getUserInfo().getUid();
    }

    /** The game asks to recharge `je` yuan for the logged-in player; returns the recharge screen once MainFragment shows. */
    public static ActivityController<RechargeActivity> open(Activity game, String je, PayReporter.Listener listener) {
        UserInfo user = OperateSession.getInstance().getUserInfo();
        HashMap<String, String> order = new HashMap<>();
        order.put("token", user.getState());
        order.put("uname", user.getUsername());
        order.put("uid", user.getUid());
        order.put("server", "1");
        // A different mark on every call, so no two orders share one.
        order.put("mark", "m" + System.nanoTime());
        order.put("je", je);
        order.put("subject", "");
        RechargeActivity.start(game, order, listener);
        ActivityController<RechargeActivity> c = Robolectric.buildActivity(RechargeActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        await(c.get(), MainFragment.class);
        return c;
    }

    public static Fragment page(RechargeActivity act) {
        // The fragment in frag_content, or null while none is there.
        return act.getSupportFragmentManager().findFragmentById(ResourceUtils.getId("frag_content"));
    }

    /**
     * Waits, for 10 s at most, until the content fragment is of the given class.
     */
    public static void await(final RechargeActivity act, final Class<?> pageClass) {
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pageClass.isInstance(page(act));
            }
        });
    }
}
