/*
 * Robolectric tests for SDK widgets: the update dialog in forced and optional modes, the coupon
 * and screenshot banners, the slide switch, LimitEditText's handling of composing input, and the
 * center header's ping display. Each test starts the game through Game and builds or shows the
 * widget against its activity, then checks texts by resource name, started intents, toasts and the
 * latest dialog. Delayed widgets are driven by idling Robolectric's main looper for set durations.
 * The ping test changes AccountRoutes config only around the login and removes the overrides in
 * finally.
 */
package cn.m4399.operate.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.m4399.operate.CenterSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.UpdateInfo;
import cn.m4399.operate.screenshot.ShareDialog;
import cn.m4399.operate.ui.activity.CommonActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import platform.AccountRoutes;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** A forced update can't be dismissed; the other mode offers "next time" and shows the downloaded size. */
    @Test
    public void updateDialogForcedAndWithProgress() throws Exception {
        Activity game = Game.start();
        // One JSON feeds both dialogs; is_force is later switched to 0 on this same object through
        // put.
        JSONObject json = new JSONObject().put("version", "1.2.0").put("description", "修复问题")
                .put("update_time", "2026-12-01").put("is_force", 1).put("diff_size", "12.5").put("full_size", "40");

        DialogUpdate forced = new DialogUpdate(game);
        // The second UpdateInfo argument is false here; the optional dialog below, built with
        // true, is the one expected to show the download-complete suffix.
        forced.showUpdate(new UpdateInfo(json, false));
        forced.showForced();
        // The root view is taken so the dialog's other views can be looked up by id from it.
        View root = forced.findViewById(ResourceUtils.getId("dialog_title")).getRootView();
        assertTrue(CenterSession.text(root, "dialog_title").contains("1.2.0"));
        assertEquals("12.5M", CenterSession.text(root, "dialog_content_size"));
        CharSequence full = ((TextView) root.findViewById(ResourceUtils.getId("dialog_content_size_original"))).getText();
        // The full size "40" comes out as "(40.0M)", formatted as a decimal number, and is
        // expected to carry exactly one strikethrough span.
        assertEquals("(40.0M)", full.toString());
        assertEquals(1, ((Spanned) full).getSpans(0, full.length(), StrikethroughSpan.class).length);
        assertEquals(View.GONE, root.findViewById(ResourceUtils.getId("dialog_negative")).getVisibility());
        // Back on a forced dialog keeps it showing and only toasts the force hint.
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        assertEquals(ResourceUtils.getString("m4399_ope_update_force_hint"), ShadowToast.getTextOfLatestToast());
        // Dismissed by hand so it is not left showing while the optional dialog is checked.
        forced.dismiss();

        DialogUpdate optional = new DialogUpdate(game);
        optional.showUpdate(new UpdateInfo(json.put("is_force", 0), true));
        optional.showWithProgress();
        root = optional.findViewById(ResourceUtils.getId("dialog_title")).getRootView();
        assertEquals("12.5M(下载完成)", CenterSession.text(root, "dialog_content_size"));
        assertEquals(ResourceUtils.getString("m4399_ope_install_now"), CenterSession.text(root, "dialog_positive"));
        root.findViewById(ResourceUtils.getId("dialog_negative")).performClick();
        assertFalse(optional.isShowing());
    }

    /** The coupon banner appears over the game and opens the coupon list; the screenshot banner opens sharing. */
    @Test
    public void bannersOpenCouponsAndSharing() {
        Activity game = Game.start();
        HintBannerView.show();
        // 1600 ms of looper time lets the banner's delayed show run before its window is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        View get = CenterSession.window(game, HintBannerView.class).findViewById(ResourceUtils.getId("get_tv"));
        assertEquals(ResourceUtils.getString("m4399_ope_coupon_go_get"), ((TextView) get).getText().toString());
        get.performClick();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), started.getComponent().getClassName());
        // The coupon list is reached through CommonActivity with a fragment_type extra; the -1
        // default makes a missing extra fail the assertion.
        assertEquals(CommonActivity.TYPE_COUPON_LIST, started.getIntExtra("fragment_type", -1));

        DialogShareWarn.showIfNeeded();
        // The screenshot warning also shows after a delay; 700 ms of looper time is let pass
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Dialog warn = ShadowDialog.getLatestDialog();
        assertEquals(ResourceUtils.getString("m4399_ope_has_already_screenshot"),
                CenterSession.text(warn.getWindow().getDecorView(), "common_tv"));
        warn.findViewById(ResourceUtils.getId("get_tv")).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // 游戏页已关闭：两个横幅都不弹
        Dialog latest = ShadowDialog.getLatestDialog();
        // With the activity finishing, neither banner may add a dialog, so the latest one saved
        // above must still be the latest after idling.
        game.finish();
        HintBannerView.show();
        DialogShareWarn.showIfNeeded();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertSame(latest, ShadowDialog.getLatestDialog());
    }

    /** A tap on the switch slides it and reports the new state; each switch keeps its own state. */
    @Test
    public void slideSwitchReportsTheNewState() {
        Activity game = Game.start();
        SlideSwitchsButton button = new SlideSwitchsButton(game, null);
        // Starts true so that the false reported by the first tap is visibly a change.
        final boolean[] state = {true};
        button.setOnChangedListener(new SlideSwitchsButton.OnChangedListener() {
            @Override
            public void onStateChanged(boolean open) {
                state[0] = open;
            }
        });
        // The switch is attached to the window so it can receive touch events.
        game.addContentView(button, new android.view.ViewGroup.LayoutParams(-2, -2));
        tap(button);
        assertFalse(state[0]);
        // A second switch is created between taps; the first switch reporting true on its next tap
        // shows the new instance did not touch its state.
        new SlideSwitchsButton(game, null);
        tap(button);
        assertTrue(state[0]);
    }

    /**
     * Sends a down and an up one pixel apart within 50 ms, then pumps the slide animation's frames
     * by hand.
     */
    private static void tap(SlideSwitchsButton button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 11, 10, 0));
        // Robolectric draws nothing: play the renderer's frames of the slide animation
        Animation slide = button.getChildAt(0).getAnimation();
        // initialize must come before getTransformation; the second call, 300 ms later, moves the
        // animation past its end.
        slide.initialize(10, 10, 10, 10);
        slide.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        slide.getTransformation(SystemClock.uptimeMillis() + 300, new Transformation());
    }

    /** The name field counts the text the input method replaces (its composing word) once. */
    @Test
    public void limitEditTextCountsComposingTextOnce() {
        Activity game = Game.start();
        LimitEditText name = new LimitEditText(game);
        // Thirteen characters are already set, and the cursor is placed after them so composing
        // text is appended.
        name.setText("张三李四王五赵六孙七周八吴");
        name.setSelection(name.length());
        InputConnection input = name.onCreateInputConnection(new EditorInfo());
        input.setComposingText("a", 1);
        // Replacing the composing "a" with "ab" must leave only "ab" appended, not "a" plus "ab".
        input.setComposingText("ab", 1);
        assertEquals("张三李四王五赵六孙七周八吴ab", name.getText().toString());
    }

    /** Ping rule of the center's header: no value, fluent, normal and unsmooth by the game's configured limits. */
    @Test
    public void pingLimits() throws Exception {
        // With these limits a delay under 80 ms counts as fluent and one under 200 ms as normal.
        AccountRoutes.configOverrides.put("ping_enabled", true).put("ping_fluent_limit", 80).put("ping_normal_limit", 200);
        try {
            Game.start();
            CenterSession.login("pingUser");
        } finally {
            // configOverrides is static state shared across tests, so the keys are removed even
            // when start or login throws.
            AccountRoutes.configOverrides.remove("ping_enabled");
            AccountRoutes.configOverrides.remove("ping_fluent_limit");
            AccountRoutes.configOverrides.remove("ping_normal_limit");
        }
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        HeadInfoView head = (HeadInfoView) center.findViewById(ResourceUtils.getId("head_info_view"));
        assertEquals(View.VISIBLE, center.findViewById(ResourceUtils.getId("ping_view")).getVisibility());
        // Boundary trace: 0 shows no value, 79 is fluent, 80 and 199 are normal, and 200 is
        // unsmooth, so a delay equal to a limit falls into the slower band.
        int[] delays = {0, 79, 80, 199, 200};
        String[] shown = {"--ms", "流畅 79ms", "一般 80ms", "一般 199ms", "卡顿 200ms"};
        for (int i = 0; i < delays.length; i++) {
            head.onPingChanged(delays[i]);
            assertEquals(shown[i], CenterSession.text(center.getWindow().getDecorView(), "ping_value_tv"));
        }
    }
}
