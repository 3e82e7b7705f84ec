/*
 * Checks that after a player logs in, moving the app's process between background and foreground
 * importance makes the client post state-change reports. importance() rewrites the process list
 * that Robolectric's ActivityManager shadow returns, so the code under test sees the new
 * importance on its next check. reported() polls through Game.until until the exact "uid EVENT"
 * string is among the reports AntiRoutes has recorded. The test relies on order: both background
 * reports are awaited before the foreground importance is set.
 */
package cn.m4399.operate.control.collect;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;

import platform.AntiRoutes;
import testsupport.Game;
import testsupport.Players;

@RunWith(RobolectricTestRunner.class)
public class StateReportTest {
    static void importance(int importance) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        p.importance = importance;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(p));
    }

    static void reported(final String report) {
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AntiRoutes.reports().contains(report);
            }
        });
    }

    // After login the collector posts the app's state changes: to the background and back
    @Test
    public void stateChangesPosted() throws Exception {
        String uid = Players.login("d6player", Players.ADULT_ID);
        // IMPORTANCE_CACHED is taken as background, and two reports must follow, each awaited
        // separately because they arrive asynchronously.
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        reported(uid + " APP_WILL_RESIGN_ACTIVE");
        reported(uid + " APP_DID_ENTER_BACKGROUND");
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        reported(uid + " APP_DID_BECOME_ACTIVE");
    }
}
