/*
 * Checks that a delayed coupon granted to a logged-in player is fetched and its remaining count is
 * stored and lowered as the player plays. The test reads the stored count directly from the
 * session's string store and finds the banner by scanning the activity's window views. The banner
 * appears only once the count has run out.
 */
package cn.m4399.operate.control.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import cn.m4399.operate.AuthResult;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ui.widget.HintBannerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;

import platform.AntiRoutes;
import testsupport.Game;
import testsupport.Players;

@RunWith(RobolectricTestRunner.class)
public class DelayCouponTest {
    /**
     * The banner is attached as a window view rather than a dialog, so it is found in the views
     * Robolectric's window manager shadow keeps; any HintBannerView counts.
     */
    static boolean bannerShown() {
        Object wm = OperateSession.getInstance().getActivity().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof HintBannerView) {
                return true;
            }
        }
        return false;
    }

    // The player's delayed coupon counts down, saved per player, and the "go get it" banner shows at zero
    @Test
    public void delayedCouponBannerAtZero() throws Exception {
        String uid = Players.login("d5player", Players.ADULT_ID);
        AntiRoutes.grantDelayCoupon(uid, "dc1", 5, 10);
        // The one-element array lets the anonymous callback hand its result back to the test, and
        // Game.until polls until it is set.
        final AuthResult[] result = new AuthResult[1];
        OperateSession.getInstance().getCoupon().delayCoupon(new ResultCallback() {
            @Override
            public void onResult(AuthResult r) {
                result[0] = r;
            }
        });
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        assertTrue(result[0].isSuccess());
        // Counts are stored as one JSON object under uid + "-DELAY-COUPON", each coupon keyed by
        // uid + "-" + its id; the "{}" default makes a missing entry parse as empty, and getInt
        // then throws.
        JSONObject saved = new JSONObject(OperateSession.getInstance().getString(uid + "-DELAY-COUPON", "{}"));
        assertEquals(9, saved.getInt(uid + "-dc1"));

        // Playing 5 lowers the stored count from 9 to 4, which is still above zero, so no banner
        // yet.
        Players.play(5);
        assertEquals(4, new JSONObject(OperateSession.getInstance().getString(uid + "-DELAY-COUPON", "{}")).getInt(uid + "-dc1"));
        assertTrue(!bannerShown());
        // Another 10 runs the count past zero, and the banner must now be on screen.
        Players.play(10);
        assertTrue(bannerShown());
    }
}
