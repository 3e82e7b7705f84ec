/*
 * Checks the order of the start-up dialogs for a player: the notice comes first, and the new-user
 * coupon follows once it is closed. Closing the notice with its option box ticked is reported to
 * the server, and such a player is not shown the notice again. Each dialog is awaited through
 * Players.await, and server traffic is checked through the fake server's recorded requests. The
 * second test restarts the game twice to show that the notice and the coupon behave differently
 * across starts.
 */
package cn.m4399.operate.control.initilize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.coupon.GetCouponDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Callable;

import testsupport.Game;
import testsupport.Players;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    static void click(Dialog d, String id) {
        d.findViewById(ResourceUtils.getId(id)).performClick();
    }

    /**
     * Collections.frequency compares whole strings with equals, so the argument must match a
     * recorded request such as "POST /path" exactly.
     */
    static int count(String request) {
        return Collections.frequency(Game.server().requests(), request);
    }

    // A player's first beat brings the notice; closed with "don't show again" it is reported, then the coupon shows
    @Test
    public void noticeThenNewUserCoupon() throws Exception {
        Players.login("d4player", Players.ADULT_ID);
        Dialog notice = Players.await(AnnouncementDialog.class);
        assertEquals("游戏公告", ((TextView) notice.findViewById(ResourceUtils.getId("m4399_ope_id_base_dialog_tv_title"))).getText().toString());
        ((CheckBox) notice.findViewById(ResourceUtils.getId("m4399_ope_id_cb_option"))).setChecked(true);
        click(notice, "m4399_ope_id_base_dialog_iv_close");
        assertFalse(notice.isShowing());
        Dialog coupon = Players.await(GetCouponDialog.class);
        Game.until(new Callable<Boolean>() { // reported in parallel with the coupon's request
            @Override
            public Boolean call() {
                // The pattern needs the close-notice GET with nid=1 in its query; [^,]* stops the
                // match at the comma between recorded requests, so nid=1 cannot be picked up from
                // another request.
                return Game.server().requests().toString().matches(".*GET /openapiv2/complaint-closeNotice.html\\?[^,]*nid=1.*");
            }
        });
        assertEquals("5", ((TextView) coupon.findViewById(ResourceUtils.getId("m4399_ope_id_tv_quota"))).getText().toString());
        click(coupon, "m4399_ope_id_tv_confirm");
        assertFalse(coupon.isShowing());
        assertEquals(ResourceUtils.getString("m4399_ope_coupon_dialog_get_success"), ShadowToast.getTextOfLatestToast());
    }

    // the notice returns on each start until closed for good (then 10605 asks for the coupon at once); the coupon comes once
    @Test
    public void noticeUntilClosedCouponOnce() throws Exception {
        Players.login("d4again", Players.ADULT_ID);
        // Closed without the option ticked, the notice stays active, so the next start brings it
        // back.
        click(Players.await(AnnouncementDialog.class), "m4399_ope_id_base_dialog_iv_close");
        click(Players.await(GetCouponDialog.class), "m4399_ope_id_base_dialog_iv_close");

        Game.start(); // the saved session is validated; the notice comes with a beat
        Players.play(300);
        Dialog notice = Players.await(AnnouncementDialog.class);
        ((CheckBox) notice.findViewById(ResourceUtils.getId("m4399_ope_id_cb_option"))).setChecked(true);
        click(notice, "m4399_ope_id_base_dialog_iv_close");
        // Settling lets pending work finish, so the null below means the coupon, already offered
        // once, is really not shown again.
        Players.settle();
        assertNull(Players.showing(GetCouponDialog.class));

        // The count is taken before restarting, so the wait below needs exactly one new coupon
        // request from this start.
        final int asked = count("POST /openapiv2/gbcoupon-getNew.html");
        Game.start();
        Players.play(300);
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count("POST /openapiv2/gbcoupon-getNew.html") == asked + 1;
            }
        });
        // The notice closed with the option ticked does not come back on this start.
        assertNull(Players.showing(AnnouncementDialog.class));
    }
}
