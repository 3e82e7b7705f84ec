package cn.m4399.operate.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.accountcenter.AccountCenterManager;

import com.tallanex.codeworld.m4399.SdkProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Game;
import testsupport.Players;

@RunWith(RobolectricTestRunner.class)
public class UnderAgeTipTest {
    // fills the anti real-name page with a minor's ID and submits it; returns the tip shown
    static AlertDialog submitMinor(String player) throws Exception {
        Players.login(player, null);
        Dialog page = Players.await(AntiAuthDialog.class);
        ((EditText) page.findViewById(ResourceUtils.getId("m4399_ope_id_edt_name"))).setText("张三");
        ((EditText) page.findViewById(ResourceUtils.getId("m4399_ope_id_edt_identify"))).setText(Players.MINOR_ID);
        page.findViewById(ResourceUtils.getId("m4399_ope_id_tv_commit")).performClick();
        assertFalse(page.isShowing());
        AlertDialog tip = Players.await(AlertDialog.class);
        assertEquals("未成年人游戏提示", shadowOf(tip).getTitle().toString());
        return tip;
    }

    // A minor's ID on the anti page brings the under-age tip; "modify" reopens the form (same builder), whose
    // buttons act on it as on the first page: close dismisses it, switch account works
    @Test
    public void underAgeTipRetryReopensForm() throws Exception {
        // Both buttons are checked on the reopened form. Each round logs out first and uses its
        // own player name, so it starts from a fresh login.
        for (String button : new String[]{"m4399_ope_id_iv_close", "m4399_ope_id_ll_account"}) {
            SdkProvider.logout();
            AlertDialog tip = submitMinor("d3" + button);
            // The negative button is "modify". It must hide the tip and bring back the form.
            tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AntiAuthDialog again = Players.await(AntiAuthDialog.class);
            assertFalse(tip.isShowing());
            again.findViewById(ResourceUtils.getId(button)).performClick();
            assertFalse(again.isShowing());
        }
        // Only the switch-account round leaves the login page open, so it is checked once after
        // the loop.
        assertTrue(Game.loginPage() != null); // 切换账号：登出后打开登录页
    }

    // "submit" binds the ID: the platform now treats the player as a minor (health dialog on the next beat)
    @Test
    public void underAgeTipSubmitBindsId() throws Exception {
        AlertDialog tip = submitMinor("d3bind");
        // The positive button submits the ID. The bind request must be sent and the health dialog
        // follows.
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Players.await(PreventAddictionDialog.class) != null);
        assertTrue(Game.server().requests().contains("POST /openapiv2/user-bindIdCard.html"));
    }

    // the unfinished-info tip: cancelling the real-name form shows it; "continue" reopens the form with what was typed;
    // a form built without the tip reports the cancel to its caller at once
    @Test
    public void unfinishedInfoTipReopensForm() throws Exception {
        // An adult ID keeps the anti page from appearing at login, so the real-name form is opened
        // directly.
        Players.login("d3cancel", Players.ADULT_ID);
        Activity game = OperateSession.getInstance().getActivity();
        new AccountCenterManager(game).authenticateName(game, null);
        NameAuthenticationDialog form = Players.await(NameAuthenticationDialog.class);
        ((EditText) form.findViewById(ResourceUtils.getId("id_bind_realname"))).setText("张三");
        form.findViewById(ResourceUtils.getId("id_bind_cancel")).performClick();
        UnPerfectTipDialog tip = Players.await(UnPerfectTipDialog.class);
        assertFalse(form.isShowing());
        tip.findViewById(ResourceUtils.getId("m4399_ope_id_tv_write")).performClick();
        NameAuthenticationDialog again = Players.await(NameAuthenticationDialog.class);
        // The form is rebuilt as a new dialog, but it must keep what was typed.
        assertNotSame(form, again);
        assertEquals("张三", ((EditText) again.findViewById(ResourceUtils.getId("id_bind_realname"))).getText().toString());

        // 不带取消提示的实名弹窗：取消即告知调用方
        final boolean[] cancelled = {false};
        // Passing false builds the form without the unfinished-info tip. It reuses the text config
        // of the form above.
        NameAuthenticationDialog plain = new NameAuthenticationDialog(game, false, new OperateCenter.NameAuthSuccessListener() {
            @Override
            public void onAuthSuccess(int state) {
            }

            @Override
            public void onCancel() {
                cancelled[0] = true;
            }
        }, again.textConfig);
        plain.show();
        plain.findViewById(ResourceUtils.getId("id_bind_cancel")).performClick();
        // The cancel reaches the listener only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(plain.isShowing());
        assertTrue(cancelled[0]);
    }
}
