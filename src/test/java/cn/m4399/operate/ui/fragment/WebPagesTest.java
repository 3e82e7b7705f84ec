/*
 * Robolectric tests for how the center opens outside content: a video entry launching
 * CustomWebActivity, and the launcher choosing between the game box's app, a web page, an install
 * prompt and a toast. Both tests start the game, log in and open the index through CenterSession,
 * seed index lists through CenterRoutes, and read started intents and loaded URLs from Robolectric
 * shadows. The launcher test depends on order: its web-page cases run before
 * CenterSession.installBox adds the box's activities.
 */
package cn.m4399.operate.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.CenterSession;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import platform.CenterRoutes;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    /**
     * Finds the right button inside the index navigation bar and asserts it is visible before
     * returning it, so a hidden button fails here rather than as a click that does nothing.
     */
    private static View switchButton(UserCenterActivity center) {
        View right = UserCenterTest.view(center, "index_nav").findViewById(ResourceUtils.getId("m4399_ope_nav_right"));
        assertEquals(View.VISIBLE, right.getVisibility());
        return right;
    }

    /** A video of the index opens in CustomWebActivity: the page loads with the SDK's UA and bridge; back closes it. */
    @Test
    public void videoOpensWebActivity() throws Exception {
        Game.start();
        String video = Game.server().root() + "/h5/video/9";
        CenterRoutes.setList("vedio_list", new JSONArray().put(new JSONObject().put("title", "通关视频")
                .put("url", video).put("img", "")));
        CenterSession.login("webUser");
        UserCenterActivity center = CenterSession.openIndex();
        AdapterView<?> videos = (AdapterView<?>) UserCenterTest.view(center, "index_video_gv");
        videos.performItemClick(videos, 0, 0);
        // The video does not load inside the center; the intent it starts is taken and replayed
        // into a separately built CustomWebActivity.
        Intent open = shadowOf(center).getNextStartedActivity();

        // setup drives create, start and resume, so the page has loaded by the time it is read.
        ActivityController<CustomWebActivity> controller = Robolectric.buildActivity(CustomWebActivity.class, open).setup();
        CustomWebActivity page = controller.get();
        WebView web = (WebView) UserCenterTest.view(page, "webview_browser");
        assertEquals(video, shadowOf(web).getLastLoadedUrl());
        // contains is used because the SDK appends its marker to a base user agent that is not
        // fixed here.
        assertTrue(web.getSettings().getUserAgentString().contains(" 4399android 4399OperateSDK"));
        assertNotNull(shadowOf(web).getJavascriptInterface("javaWechatLoginSupport"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // Tears the activity down after the back press so it does not linger into later tests.
        controller.pause().stop().destroy();
    }

    /** Launcher rules: the game box's app when its intent resolves, else the web page, else the install prompt
     * leading to the game store page, else a toast. */
    @Test
    public void launcherFallbacks() throws Exception {
        Game.start();
        CenterSession.login("launchUser");
        UserCenterActivity center = CenterSession.openIndex();
        String root = Game.server().root();

        // With no box installed, the circle entry opens a web page whose URL carries the game key.
        CenterSession.clickEntry(center, "circle");
        UserCenterTest.waitFor(center, CustomWebFragment.class);
        assertTrue(UserCenterTest.loadedUrl(center).startsWith(root + "/h5/circle?game_key="));
        // Popping at once returns to the index so the next entry can be clicked.
        center.getSupportFragmentManager().popBackStackImmediate();

        switchButton(center).performClick();
        // Without the box, the switch button shows an install prompt whose positive button loads
        // the session's game-box URL.
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("m4399_ope_alert_positive")).performClick();
        UserCenterTest.waitFor(center, CustomWebFragment.class);
        assertEquals(OperateSession.getInstance().getGameBoxUrl(), UserCenterTest.loadedUrl(center));
        center.getSupportFragmentManager().popBackStackImmediate();

        CenterSession.installBox(center, "ZONE_TOPIC");
        CenterSession.installBox(center, "SWITCH_USER");
        // A second app resolving the same action checks that the launcher still targets the box's
        // package explicitly.
        ResolveInfo other = new ResolveInfo(); // another app answers the same action
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.example.other";
        other.activityInfo.name = "com.example.other.Main";
        shadowOf(center.getPackageManager()).addResolveInfoForIntent(new Intent("com.m4399.gamecenter.action.ZONE_TOPIC"), other);
        CenterSession.clickEntry(center, "circle");
        Intent app = shadowOf(center).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ZONE_TOPIC", app.getAction());
        assertEquals("com.m4399.gamecenter", app.getPackage());
        assertEquals(OperateSession.getInstance().getUserInfo().getUid(), app.getStringExtra("uid"));
        switchButton(center).performClick();
        // Switching user is started for a result, and the test expects request code 6666.
        ShadowActivity.IntentForResult switchUser = shadowOf(center).getNextStartedActivityForResult();
        assertEquals("com.m4399.gamecenter.action.SWITCH_USER", switchUser.intent.getAction());
        assertEquals(6666, switchUser.requestCode);

        // A launcher built with nothing set on it falls through every rule and ends in the install
        // warning toast.
        new AppLauncher.Builder(center).build();
        assertEquals(ResourceUtils.getString("m4399_ope_install_gamebox_worn"), ShadowToast.getTextOfLatestToast());
    }
}
