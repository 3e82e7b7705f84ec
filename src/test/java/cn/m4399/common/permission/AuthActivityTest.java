/*
 * Checks under Robolectric how a runtime permission request flows. The session's permission helper
 * starts AuthActivity from the game, and the test builds that activity from the started intent. It
 * then feeds the activity a permission result and reads which callback the caller heard. Every
 * callback writes a string to one shared list, so each assertion checks the whole sequence of
 * answers so far, not only the latest one.
 */
package cn.m4399.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testsupport.Game;

// AuthActivity times the answer with System.currentTimeMillis(): instrumented, it reads the looper's clock
@Config(instrumentedPackages = "cn.m4399.common.permission")
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    /**
     * Every recorder, and the anonymous callback in the second test, appends here. The list
     * belongs to the test instance, and JUnit creates a new instance for each test method, so each
     * test starts with an empty list.
     */
    final List<String> calls = new ArrayList<>();

    // asks through the session's helper and opens the AuthActivity it starts; returns it with its request made
    AuthActivity request(Activity game, PermissionCallback callback) {
        OperateSession.getInstance().getPermissionHelper().requestPermission(game, callback, "发送短信", Manifest.permission.SEND_SMS);
        // The helper does not answer by itself: it starts an activity, and Robolectric keeps that
        // as the game's next started intent instead of launching it.
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        // setup() drives create, start and resume; by the time it returns, AuthActivity has made
        // the request that answer() reads back.
        return Robolectric.buildActivity(AuthActivity.class, next).setup().get();
    }

    /**
     * Replies to AuthActivity's last request with that request's own code, so the activity matches
     * the result to its request. grant is PERMISSION_GRANTED or PERMISSION_DENIED for the single
     * SEND_SMS entry.
     */
    static void answer(AuthActivity auth, int grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(auth).getLastRequestedPermission();
        assertEquals(Manifest.permission.SEND_SMS, asked.requestedPermissions[0]);
        auth.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant});
    }

    PermissionCallback recorder() {
        return new PermissionCallback() {
            @Override
            public void onGranted() {
                calls.add("granted");
            }

            @Override
            public void onDenied() {
                calls.add("denied");
            }
        };
    }

    // A runtime permission is asked through AuthActivity; granted, the caller hears onGranted
    @Test
    public void grantedThroughAuthActivity() {
        AuthActivity auth = request(Game.start(), recorder());
        answer(auth, PackageManager.PERMISSION_GRANTED);
        assertEquals("[granted]", calls.toString());
        // Finishing is checked as well, so AuthActivity does not linger after it delivers the
        // result.
        assertTrue(auth.isFinishing());
    }

    // refused after a while: an optional permission reports onDenied; refused at once, a requisite one shows the
    // denied dialog whose "quit" reports onPermanentlyDenied
    @Test
    public void deniedAndRequisiteDenied() {
        Activity game = Game.start();
        AuthActivity auth = request(game, recorder());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the player takes a while
        answer(auth, PackageManager.PERMISSION_DENIED);
        assertEquals("[denied]", calls.toString());
        assertTrue(auth.isFinishing());

        // onPermanentlyDenied is overridden but onDenied is not, so the "denied" in the final list
        // can only come from the first request.
        auth = request(game, new DefaultPermissionCallback() {
            @Override
            public void onGranted() {
                calls.add("granted");
            }

            @Override
            public void onPermanentlyDenied() {
                calls.add("requisite denied");
            }
        });
        answer(auth, PackageManager.PERMISSION_DENIED);
        // Clicking the dialog's negative button makes the callback record "requisite denied" and
        // makes AuthActivity finish.
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getId("m4399_ope_id_alert_negative")).performClick();
        assertEquals("[denied, requisite denied]", calls.toString());
        assertTrue(auth.isFinishing());
    }
}
