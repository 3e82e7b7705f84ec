/*
 * Checks that the account-center navigator opens a foreign page as CommonActivity with the URL it
 * was given, and that the page's "android" JavaScript bridge closes it. After closing, the session
 * must be validated again, which shows up as a request to oauth-validate.html on the fake server.
 * Recorded requests are cleared first, so only a validation sent after the bridge call counts.
 */
package cn.m4399.operate.control.foreign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import cn.m4399.operate.CenterSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.accountcenter.AccountCenterNavigator;
import cn.m4399.operate.ui.activity.CommonActivity;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class ForeignPageTest {

    /** The foreign page (CommonActivity type 7) loads its URL with the "android" bridge; finishActivity() closes
     * it and has the session validated again. */
    @Test
    public void foreignPageClosesThroughItsBridge() {
        Activity game = Game.start();
        CenterSession.login("foreignUser");
        String url = Game.server().root() + "/h5/foreign/auth";
        AccountCenterNavigator.openForeignPage(game, url);
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(7, open.getIntExtra("fragment_type", -1));
        // setup() runs the whole lifecycle, so the WebView has loaded its URL and registered its
        // bridge before either is read.
        final CommonActivity page = Robolectric.buildActivity(CommonActivity.class, open).setup().get();
        WebView web = (WebView) page.findViewById(ResourceUtils.getId("webview_browser"));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // Without this, a validation request sent during login would satisfy the wait below.
        Game.server().clearRequests();
        ((ForeignFragment.ForeignJsInterface) shadowOf(web).getJavascriptInterface("android")).finishActivity("ok");
        // Finishing happens synchronously in the bridge call, while the validation request is sent
        // later and has to be polled for.
        assertTrue(page.isFinishing());
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Game.server().requests().toString().contains("oauth-validate.html");
            }
        });
    }
}
