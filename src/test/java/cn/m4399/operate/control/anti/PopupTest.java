package cn.m4399.operate.control.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.widget.AntiAuthDialog;
import cn.m4399.operate.ui.widget.PreventAddictionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import testsupport.Game;
import testsupport.Players;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    /**
     * Text of a dialog's TextView, found by its resource id name.
     */
    static String text(Dialog d, String id) {
        return ((TextView) d.findViewById(ResourceUtils.getId(id))).getText().toString();
    }

    // An unverified player first gets the real-name page; the bubble held meanwhile shows once it is closed
    @Test
    public void realNamePageThenBubble() throws Exception {
        // No ID number is given, so the player is unverified.
        Players.login("d2guest", null);
        Dialog page = Players.await(AntiAuthDialog.class);
        assertEquals("实名认证", text(page, "m4399_ope_id_tv_title"));
        assertTrue(text(page, "m4399_ope_id_tv_tip"), text(page, "m4399_ope_id_tv_tip").contains("还可体验59分钟"));
        // The remaining-time bubble is held back while the page is showing.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // Closing the page releases the held bubble as a toast.
        page.findViewById(ResourceUtils.getId("m4399_ope_id_iv_close")).performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertFalse(page.isShowing());
        assertEquals("今日还可游戏 59 分钟", ShadowToast.getTextOfLatestToast());
    }

    // a first-install-only health dialog shows once per player: not again when the game restarts
    @Test
    public void firstInstallDialogOnce() throws Exception {
        Players.login("d2minor", Players.MINOR_ID);
        Dialog tip = Players.await(PreventAddictionDialog.class);
        assertEquals("我知道了", text(tip, "m4399_ope_id_tv_positive"));
        tip.findViewById(ResourceUtils.getId("m4399_ope_id_tv_positive")).performClick();
        assertFalse(tip.isShowing());

        // Clears earlier toasts so the check below sees only those shown after the restart.
        ShadowToast.reset();
        Game.start(); // the saved session is validated: the engine watches the same player again
        Players.play(300);
        // The first-install dialog is not shown again for this player.
        assertEquals(null, Players.showing(PreventAddictionDialog.class));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("今日还可游戏"));
    }

    // the 202 countdown ends in the time-up dialog and one more beat (203); then nothing is sent; "exit" quits
    @Test
    public void countdownEnd() throws Exception {
        // The user exists on the server before login, so its uid can key the saved seconds.
        String uid = Game.server().accounts.createUser("d2late").getString("uid");
        // 4800 s played earlier and not yet reported: added to the first beat after login
        RuntimeEnvironment.getApplication().getSharedPreferences("sdk_anti_module", 0).edit().putInt(uid, 4800).commit();
        Players.login("d2late", Players.MINOR_ID);
        Players.await(PreventAddictionDialog.class).findViewById(ResourceUtils.getId("m4399_ope_id_tv_positive")).performClick();

        // The 4800 s carried over plus 700 s played reach the countdown, whose toast says one
        // minute remains.
        Players.play(700);
        Dialog end = Players.await(PreventAddictionDialog.class);
        // Beats sent so far; 600 more seconds must add none.
        List<String> beats = Players.heartbeats(uid);
        assertEquals("退出游戏", text(end, "m4399_ope_id_tv_positive"));
        assertEquals("距离游戏时间结束还有 1 分钟", ShadowToast.getTextOfLatestToast());
        Players.play(600);
        assertEquals(beats, Players.heartbeats(uid));

        // Taken before the click, which finishes the activity.
        Activity game = OperateSession.getInstance().getActivity();
        end.findViewById(ResourceUtils.getId("m4399_ope_id_tv_positive")).performClick();
        assertTrue(game.isFinishing());
    }
}
