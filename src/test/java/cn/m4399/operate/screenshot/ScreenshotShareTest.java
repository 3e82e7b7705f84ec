/*
 * Walks the screenshot-share flow: the index's share button, the capture consent in AuthActivity,
 * the saved PNG with its media-scan broadcast, then the share dialog's channels. The share setting
 * is enabled through the shared config overrides and removed after the test. Because Robolectric's
 * projection yields no frame, the test calls ScreenshotSaver.saveBitmap itself and then reads the
 * saved file. ScreenshotSaver's last path is static state the share dialog reads, so the test sets
 * it before each channel click to control what is shared.
 */
package cn.m4399.operate.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.AdapterView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.common.permission.AuthActivity;
import cn.m4399.operate.CenterSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import platform.AccountRoutes;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotShareTest {

    @After
    public void restoreConfig() {
        // The override map is static, so the share setting must not stay on for later tests.
        AccountRoutes.configOverrides.remove("share_enabled");
    }

    /** The index's share button leaves the center for the capture request; the saved PNG is shared to the box. */
    @Test
    public void shareButtonCapturesAndShares() throws Exception {
        AccountRoutes.configOverrides.put("share_enabled", true);
        Game.start();
        CenterSession.login("shareUser");
        final UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // The index fills its grid asynchronously; the share button is pressed only after all five
        // entries are present.
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AdapterView<?> entries = (AdapterView<?>) center.findViewById(ResourceUtils.getId("index_gv"));
                return entries.getAdapter() != null && entries.getAdapter().getCount() == 5;
            }
        });
        center.findViewById(ResourceUtils.getId("index_share")).performClick();
        // The center finishes itself, so the capture request is started from the application and
        // read from there rather than from the center.
        assertTrue(center.isFinishing());
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(request.getBooleanExtra("screenshot_request", false));

        Activity auth = Robolectric.buildActivity(AuthActivity.class, request).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(10086, consent.requestCode);
        // Feeding back RESULT_OK for the consent lets the flow go on to capturing, which it
        // signals with the in-progress toast.
        shadowOf(auth).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        assertEquals(ResourceUtils.getString("m4399_ope_screenshot_ing"), ShadowToast.getTextOfLatestToast());

        // Robolectric's projection delivers no frame: hand the saver a captured bitmap as the image listener does
        final boolean[] saved = new boolean[1];
        ScreenshotSaver.saveBitmap(auth, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
                new ScreenshotController.ScreenshotCallback() {
                    @Override
                    public void onSuccess() {
                        saved[0] = true;
                    }

                    @Override
                    public void onFailure() {
                    }
                });
        // The flag is checked right after the call, so saveBitmap must report success before it
        // returns.
        assertTrue(saved[0]);
        File png = new File(ScreenshotSaver.getLastPath());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(head));
        }
        // A PNG file starts with a signature whose bytes 1 to 3 are the ASCII letters "PNG", so
        // this checks that a real PNG was written.
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The scan request must be the latest broadcast and carry the file URI of the saved PNG.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(png), scan.getData());

        // the share dialog the controller shows once saved; QQ installed, no game box yet
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Installing this package is what makes a second channel appear beside the box.
        shadowOf(auth.getPackageManager()).installPackage(qq);
        // the preview's decode needs java.io opened to Robolectric on JDK 17: give the dialog a path without preview
        String shared = png.getAbsolutePath() + ".shared";
        ScreenshotSaver.setLastPath(shared);
        ShareDialog.showShareDialog(auth, false);
        AdapterView<?> channels = (AdapterView<?>) ShareDialog.currentDialog.findViewById(ResourceUtils.getId("share_channel_gv"));
        // QQ is offered (its intent needs a MediaStore _data row Robolectric refuses)
        assertEquals(2, channels.getAdapter().getCount());
        // With the box not installed, picking it opens another dialog instead of starting an
        // activity; that dialog is dismissed before the box is installed.
        channels.performItemClick(channels, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() != ShareDialog.currentDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // Once the box is installed, the same click starts the box's ZONE_PUBLISH action with the
        // saved path.
        CenterSession.installBox(auth, "ZONE_PUBLISH");
        channels.performItemClick(channels, 0, 0);
        Intent toBox = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter.action.ZONE_PUBLISH", toBox.getAction());
        assertEquals(shared, toBox.getStringExtra("share_img_path"));
        // no screenshot path saved: QQ still opens, without an image
        ScreenshotSaver.setLastPath(null);
        channels.performItemClick(channels, 1, 1);
        Intent toQq = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", toQq.getComponent().getPackageName());
        ShareDialog.currentDialog.dismiss();
    }
}
