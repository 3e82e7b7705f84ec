/*
 * Drives the customer-service page from the user center's index entry through to its WebView and
 * the JavaScript bridge the page registers as "android". The service URL is injected through the
 * shared AccountRoutes config overrides and removed after the test. The activity is built in two
 * stages: the loaded URL is checked after create and start, and the user agent after it is resumed
 * and visible. The bridge is then used to dial, to send a question from the edit box, and to open
 * feedback in a WapDialog.
 */
package cn.m4399.operate.control.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import cn.m4399.operate.CenterSession;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.TextWatcherAdapter;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.WapDialog;
import platform.AccountRoutes;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceTest {

    @After
    public void restoreConfig() {
        // configOverrides is static state shared by all tests, so the URL must not stay behind for
        // later ones.
        AccountRoutes.configOverrides.remove("customer_service_url");
    }

    /** The index's service entry opens the service page; its JS bridge "android" dials, sends and opens feedback. */
    @Test
    public void servicePageWithItsBridge() throws Exception {
        String page = Game.server().root() + "/h5/service";
        // Pointing the setting at the fake server's page lets the loaded URL be compared exactly.
        AccountRoutes.configOverrides.put("customer_service_url", page);
        Game.start();
        CenterSession.login("serviceUser");
        UserCenterActivity center = CenterSession.openIndex();
        CenterSession.clickEntry(center, "service");
        Intent open = shadowOf(center).getNextStartedActivity();
        assertEquals(CommonActivity.TYPE_CUSTOMER_SERVICE, open.getIntExtra("fragment_type", -1));
        ActivityController<CommonActivity> controller = Robolectric.buildActivity(CommonActivity.class, open).create().start();
        CommonActivity service = controller.get();
        final WebView web = (WebView) service.findViewById(ResourceUtils.getId("m4399_ope_id_wv"));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The user-agent suffix is checked only after the activity is resumed and visible.
        controller.postCreate(null).resume().visible();
        // The user agent must end with " State/<state> GameKey/<key>", both read from the current
        // session.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" State/"
                + OperateSession.getInstance().getUserInfo().getState() + " GameKey/"
                + OperateSession.getInstance().getGameInfo().getGameKey()));

        CustomerServiceWebFragment.CustomerServiceJsInterface android =
                (CustomerServiceWebFragment.CustomerServiceJsInterface) shadowOf(web).getJavascriptInterface("android");
        android.makePhone("4008884399");
        // Idling the main looper runs whatever the bridge call posted before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008884399", dial.getDataString());

        EditText question = (EditText) service.findViewById(ResourceUtils.getId("m4399_ope_id_edt_question"));
        question.setText("充值未到账");
        final String[] sent = new String[1];
        // The watcher is added after setText, so the only change it sees is the box being cleared
        // after sending.
        question.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged runs just before the text is removed, so this captures the URL
                // the send loaded, proving the JS call comes before the clear.
                sent[0] = shadowOf(web).getLastLoadedUrl(); // the page's state when the box is cleared after sending
            }
        });
        service.findViewById(ResourceUtils.getId("m4399_ope_id_tv_send")).performClick();
        // The question text goes to the page quoted inside a window.editorRenderData call.
        assertEquals("javascript:window.editorRenderData(\"充值未到账\");", sent[0]);
        assertEquals("", question.getText().toString());

        android.startFeedback();
        // startFeedback shows its WapDialog asynchronously, so the test waits until it is the
        // latest dialog.
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof WapDialog;
            }
        });
        WebView feedback = (WebView) ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("m4399_ope_wap_webview"));
        // Only the prefix is compared, so more query parameters may follow.
        assertTrue(shadowOf(feedback).getLastLoadedUrl().startsWith(Game.server().root() + "/h5/page/feedback?tab=question"));
    }
}
