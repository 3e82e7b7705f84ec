/*
 * Checks which coupons the recharge screen offers. It seeds the platform server's coupon store for
 * the logged-in player, then opens recharge for 10 yuan; Payer.open triggers the coupon query. The
 * outcome is read from the Order singleton's pay info and pay detail. The second test swaps the
 * coupon query route for one answering 200 with only an empty coupon_url, and restores the saved
 * route in finally so later tests see the normal handler.
 */
package cn.m4399.recharge.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.OperateSession;
import platform.PayRoutes;
import platform.PlatformServer;
import testsupport.Game;
import testsupport.Payer;

@RunWith(RobolectricTestRunner.class)
public class CouponRulesTest {

    /** Coupons usable for a 10 yuan order: this game's, unlocked, unexpired, threshold met and worth less than the order. */
    @Test
    public void couponUsability() throws Exception {
        Activity game = Payer.login();
        String uid = Payer.uid(), key = OperateSession.getInstance().getGameInfo().getGameKey();
        // Eight coupons are seeded, counting the other game's; only three pass, and the list's
        // first entry is the one granted with 2.
        String two = PayRoutes.grantCoupon(uid, key, 2, 5);
        String three = PayRoutes.grantCoupon(uid, key, 3, 10);
        PayRoutes.grantCoupon(uid, key, 1, -1);
        PayRoutes.grantCoupon(uid, key, 4, 20);
        PayRoutes.grantCoupon(uid, key, 10, -1);
        PayRoutes.grantCoupon(uid, "another-game", 2, -1);
        // The grant returns a serial; the stored record is then changed in place, so this coupon
        // belongs to the game but is locked.
        PayRoutes.coupon(PayRoutes.grantCoupon(uid, key, 5, -1)).put("state", "locked");
        PayRoutes.coupon(PayRoutes.grantCoupon(uid, key, 6, -1)).put("expired", 1);
        Payer.open(game, "10", null);
        List<Coupon> usable = Order.getInstance().getPayInfo().getCouponList();
        assertEquals(3, usable.size());
        assertEquals(two, usable.get(0).getSerial());
        assertEquals(three, Order.getInstance().getPayDetail().getSerial());  // the largest is chosen by default
    }

    /** The platform answers 200 with no coupon list: the recharge screen opens with no coupon. */
    @Test
    public void answerWithoutCouponList() throws Exception {
        Activity game = Payer.login();
        // route returns the handler it replaces, kept here so finally can put it back.
        PlatformServer.Route query = Game.server().route(ApiUrls.couponQueryUrl, new PlatformServer.Route() {
            @Override
            public Object handle(PlatformServer.Call c) throws Exception {
                return PlatformServer.reply(200, "", new JSONObject().put("coupon_url", ""));
            }
        });
        try {
            Payer.open(game, "10", null);
        } finally {
            Game.server().route(ApiUrls.couponQueryUrl, query);
        }
        // A 200 answer without a list leaves the pay info with no coupons and the screen still
        // opens.
        assertFalse(Order.getInstance().getPayInfo().hasCoupons());
    }
}
