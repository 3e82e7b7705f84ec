/*
 * Robolectric tests for the user center's index page, its feedback page and its network-error
 * pages, plus package-private helpers that the other fragment tests reuse. current reads the
 * fragment held by the "framelayout" container, and waitFor polls it through Game.until until it
 * has a wanted type. view resolves a view by resource name, and loadedUrl reads the last URL of
 * the browser WebView. The tests seed the fake platform through CenterRoutes and Game.server and
 * open the center, then assert on views, started intents, loaded URLs and the server's recorded
 * requests.
 */
package cn.m4399.operate.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.CenterSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import platform.CenterRoutes;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    /**
     * The center swaps each page into the "framelayout" container, so its current fragment tells
     * which page is shown.
     */
    static Fragment current(UserCenterActivity center) {
        return center.getSupportFragmentManager().findFragmentById(ResourceUtils.getId("framelayout"));
    }

    static View view(Activity a, String id) {
        return a.findViewById(ResourceUtils.getId(id));
    }

    /**
     * Polls through Game.until rather than checking once, because fragment swaps follow
     * asynchronous server answers and pending transactions.
     */
    static void waitFor(final UserCenterActivity center, final Class<? extends Fragment> type) {
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(current(center));
            }
        });
    }

    /**
     * Works on any activity holding a "webview_browser" view, such as the center's web fragment or
     * CustomWebActivity; it returns the URL the shadow recorded.
     */
    static String loadedUrl(Activity a) {
        return shadowOf((WebView) view(a, "webview_browser")).getLastLoadedUrl();
    }

    /** The index page is built from the INDEX_URL answer: name, message dot, entries, grids and circle posts. */
    @Test
    public void indexPageShowsTheServersAnswer() throws Exception {
        Game.start();
        String root = Game.server().root();
        // Each list seeded here has exactly one item, so each adapter checked below is expected to
        // count 1.
        CenterRoutes.setList("vedio_list", new JSONArray().put(new JSONObject().put("title", "新手攻略")
                .put("url", root + "/h5/video/1").put("img", "")));
        CenterRoutes.setList("recommend_list", new JSONArray().put(new JSONObject().put("name", "新游")
                .put("url", root + "/h5/game/2").put("icon", "")));
        CenterRoutes.setList("forums_list", new JSONArray().put(new JSONObject().put("id", 7)
                .put("title", "版本更新").put("url", root + "/h5/post/7").put("is_new", 1)));
        // A message for the just-logged-in user makes the index show its unread dot, which is
        // awaited first as the sign the index answer was applied.
        CenterRoutes.sendMessage(CenterSession.login("centerUser"), "通知", "维护", root);

        final UserCenterActivity center = CenterSession.openIndex();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(center, "index_msg_dot").getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("centerUser", CenterSession.text(view(center, "head_info_view"), "index_user_name"));
        assertEquals(1, ((AdapterView<?>) view(center, "index_video_gv")).getAdapter().getCount());
        assertEquals(1, ((AdapterView<?>) view(center, "index_game_gv")).getAdapter().getCount());
        assertEquals(View.VISIBLE, view(center, "circle_view").getVisibility());
        AdapterView<?> posts = (AdapterView<?>) view(center, "dynamic_lv");
        assertEquals(1, posts.getAdapter().getCount());

        // the gift entry: its page without the game box, the box's gift page with it
        view(center, "index_gift").performClick();
        waitFor(center, CustomWebFragment.class);
        // Without the game box, the gift entry loads the server's gift page; only the prefix is
        // compared because query parameters follow the question mark.
        assertTrue(loadedUrl(center).startsWith(root + "/h5/gift?"));
        center.onBackPressed();
        waitFor(center, IndexFragment.class);
        // Once the box is installed for the GIFT action, the same entry starts the box's activity
        // instead of a web fragment.
        CenterSession.installBox(center, "GIFT");
        view(center, "index_gift").performClick();
        assertEquals("com.m4399.gamecenter.action.GIFT", shadowOf(center).getNextStartedActivity().getAction());

        // a circle post without the game box: its page opens in the center and the click is reported
        Game.server().clearRequests();
        // Position 0 is the single seeded post, whose url is the one expected to load.
        posts.performItemClick(posts, 0, 0);
        waitFor(center, CustomWebFragment.class);
        assertEquals(root + "/h5/post/7", loadedUrl(center));
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Game.server().requests().toString().contains("circle-itemClick.html?");
            }
        });
    }

    /**
     * Reads the tip from the decor view, so it finds the tip wherever in the window the error page
     * is attached.
     */
    static String tip(Activity a) {
        return CenterSession.text(a.getWindow().getDecorView(), "m4399_ope_network_error_tip");
    }

    /** The feedback entry asks the link service for the page, shows it, and closes it once a complaint is sent. */
    @Test
    public void feedbackPageClosesAfterComplaint() {
        Game.start();
        CenterSession.login("feedbackUser");
        UserCenterActivity center = CenterSession.openIndex();
        CenterSession.clickEntry(center, "feedback");
        waitFor(center, CustomWebFragment.class);
        assertTrue(loadedUrl(center).startsWith(Game.server().root() + "/h5/page/complaint?tab=question&sdk_version="));

        WebView web = (WebView) view(center, "webview_browser");
        ((ComplaintsJSHandler) shadowOf(web).getJavascriptInterface("CommitComplaintsSuccess")).commitSuccess();
        waitFor(center, IndexFragment.class);
    }

    /** Offline, the index shows the no-network page; once online, a tap on it brings the index back. */
    @Test
    public void offlineIndexShowsNetworkErrorThenRetries() {
        Activity game = Game.start();
        CenterSession.login("offlineUser");
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing the active network info makes the center see no connection; the original info
        // was saved above so it can be restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Built directly rather than through openIndex, so the center starts while offline.
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        waitFor(center, NetworkFragment.class);
        assertEquals(ResourceUtils.getString("m4399_ope_network_no_network"), tip(center));

        shadowOf(cm).setActiveNetworkInfo(online);
        Game.server().clearRequests();
        // The error view itself is the retry target; with the network restored, a tap should bring
        // back the index and request the index page from the server.
        view(center, "webview_network_error").performClick();
        waitFor(center, IndexFragment.class);
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Game.server().requests().toString().contains("usercenter-index.html");
            }
        });
    }

    /** Error-page types: a web page's load timeout and a refused index answer (code 5) show the no-wifi page
     * (type 2); the type-3 page shows "unavailable" without the settings button and stays on retry. */
    @Test
    public void errorPageTypes() {
        Game.start();
        CenterSession.login("errorUser");
        UserCenterActivity center = CenterSession.openIndex();
        view(center, "index_more_game").performClick();
        waitFor(center, CustomWebFragment.class);
        WebView web = (WebView) view(center, "webview_browser");
        // Only onPageStarted is fired, so the page's load timeout is what brings up the error
        // page.
        shadowOf(web).getWebViewClient().onPageStarted(web, loadedUrl(center), null); // the page starts, never finishes
        // Advancing the main looper by 15 seconds runs any posted timeout due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(center, NetworkFragment.class);
        assertEquals(ResourceUtils.getString("m4399_ope_network_no_wifi"), tip(center));

        // A type-3 error page is built by hand, with an index fragment as the content it would
        // retry into.
        NetworkFragment unavailable = new NetworkFragment();
        Bundle args = new Bundle();
        args.putInt("error_type", 3);
        unavailable.setArguments(args);
        unavailable.setContentFragment(new IndexFragment());
        center.getSupportFragmentManager().beginTransaction().replace(ResourceUtils.getId("framelayout"), unavailable).commit();
        // Runs the commit at once so the tip can be read synchronously.
        center.getSupportFragmentManager().executePendingTransactions();
        assertEquals(ResourceUtils.getString("m4399_ope_network_unavailable"), tip(center));
        assertEquals(View.GONE, view(center, "m4399_ope_network_check_btn").getVisibility());
        // On a type-3 page the tap is expected to leave the same fragment current, which is
        // checked by identity after the looper idles.
        view(center, "webview_network_error").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(center) == unavailable);

        // With the session ended, a newly built center should land on the no-wifi error page
        // rather than the index.
        Game.server().accounts.endSession(OperateSession.getInstance().getUserInfo().getState());
        UserCenterActivity expired = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        waitFor(expired, NetworkFragment.class);
        assertEquals(ResourceUtils.getString("m4399_ope_network_no_wifi"), tip(expired));
    }
}
