/*
 * Robolectric tests for the user center's personal-settings pages: the editable personal info
 * page, how it behaves when its fetch fails, and ID-card binding. Each test starts the game
 * through Game, logs a player in through CenterSession, opens the center's index and taps the
 * avatar to reach PersonalSettingFragment. It then drives a sub-page by view ids resolved through
 * ResourceUtils. Results are checked against the fake server's account JSON, the latest toast or
 * dialog, and the session's user info, with asynchronous screens awaited by polling through
 * Game.until and UserCenterTest.waitFor.
 */
package cn.m4399.operate.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.m4399.operate.CenterSession;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.ui.widget.CommonEditView;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class PersonalSettingTest {

    /**
     * Entry path shared by all three tests: start the game, log in, open the index and tap the
     * avatar. It returns only once the settings fragment is current, so callers can click a
     * settings row straight away.
     */
    private static UserCenterActivity openSettings(String name) {
        Game.start();
        // Login has to come before openIndex, which opens the center for the logged-in session.
        CenterSession.login(name);
        UserCenterActivity center = CenterSession.openIndex();
        UserCenterTest.view(center, "index_head_avater_view").performClick();
        UserCenterTest.waitFor(center, PersonalSettingFragment.class);
        return center;
    }

    /**
     * Reads the shown text of a CommonEditView found by resource name; the cast fails at once if
     * the id names another widget type.
     */
    private static String content(UserCenterActivity center, String id) {
        return ((CommonEditView) UserCenterTest.view(center, id)).getContent();
    }

    /** The avatar opens personal settings; its info page shows the platform's personal info and submits a change. */
    @Test
    public void personalInfoFetchedAndSubmitted() throws Exception {
        // The account must exist before its JSON can be fetched and seeded below; the fields put
        // on it are the values the info page is expected to load.
        CenterSession.player("infoUser");
        JSONObject user = Game.server().accounts.userByName("infoUser");
        user.put("personal_realname", "张三").put("personal_birthday", "1990-01-02")
                .put("personal_qq", "123456").put("personal_phone", "13800000000");
        final UserCenterActivity center = openSettings("infoUser");
        UserCenterTest.view(center, "m4399_ope_setting_info").performClick();
        UserCenterTest.waitFor(center, PerfectInfoFragment.class);
        // The info fetch is asynchronous, so the QQ field filling in is awaited as the sign the
        // answer arrived; the other fields are then checked directly.
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "123456".equals(content(center, "perfect_qq"));
            }
        });
        assertEquals("张三", content(center, "perfect_realname"));
        assertEquals("1990-01-02", content(center, "perfect_birthday"));

        ((CommonEditView) UserCenterTest.view(center, "perfect_phone")).setTextContent("13900000000");
        // The right navigation button submits; waiting for the settings fragment again confirms
        // the info page closed after success.
        UserCenterTest.view(center, "navigation_right_view_group").performClick();
        UserCenterTest.waitFor(center, PersonalSettingFragment.class);
        assertEquals(ResourceUtils.getString("m4399_ope_perfect_info_submit_success"), ShadowToast.getTextOfLatestToast());
        // The server writes into the same JSON object held here, so the submitted phone number can
        // be read from it directly.
        assertEquals("13900000000", user.getString("personal_phone"));
    }

    /** The info fetch fails; typing and leaving the page still work, the change is offered for submission. */
    @Test
    public void personalInfoEditedAfterAFailedFetch() {
        final UserCenterActivity center = openSettings("noInfoUser");
        // Ending the server session for the current state token makes the info request fail, which
        // is announced by the toast awaited below.
        Game.server().accounts.endSession(OperateSession.getInstance().getUserInfo().getState());
        UserCenterTest.view(center, "m4399_ope_setting_info").performClick();
        UserCenterTest.waitFor(center, PerfectInfoFragment.class);
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "登录状态已失效".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        ((CommonEditView) UserCenterTest.view(center, "perfect_qq")).setTextContent("123456");
        // Leaving with an edited field is expected to raise the confirmation dialog instead of
        // closing the page silently.
        UserCenterTest.view(center, "navigation_left").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonAlertDialog);
    }

    /** From personal settings, binding a real name and ID card updates the user and closes the center. */
    @Test
    public void idCardBound() {
        UserCenterActivity center = openSettings("idUser");
        UserCenterTest.view(center, "m4399_ope_setting_id_card").performClick();
        UserCenterTest.waitFor(center, IDBindFragment.class);
        EditText name = (EditText) UserCenterTest.view(center, "id_bind_realname");
        // When a name is pasted together with the ID and phone numbers, only the leading name part
        // is expected to remain in the field.
        name.setText("张三 110101199003071234 13800138000"); // pasted with the ID card and phone numbers
        assertEquals("张三", name.getText().toString());
        name.setText("李四");
        ((EditText) UserCenterTest.view(center, "id_bind_identify")).setText("11010519491231002X");
        UserCenterTest.view(center, "id_bind_submit").performClick();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ResourceUtils.getString("m4399_ope_bind_id_success").equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A successful bind finishes the whole center activity, not just the fragment.
        assertTrue(center.isFinishing());
        assertTrue(OperateSession.getInstance().getUserInfo().isIdCheckedReal());
        // After this bind the test expects the session to report ID-card state 2, alongside
        // isIdCheckedReal.
        assertEquals(2, OperateSession.getInstance().getUserInfo().getIdcardState());
    }
}
