/*
 * Runs one of two invisible flows chosen by intent extras: a screenshot-capture request, or a
 * runtime request for a single permission. In the permission flow, a rationale built from the app
 * name and the passed text is shown when Android asks for it; otherwise the permission is
 * requested at once. The result is classified by grant state and by how fast a refusal came back.
 * The outcome goes to the callback held by OperateSession's permission helper, and the activity
 * finishes. The requisite flag picks the negative-button wording and decides whether a slow
 * refusal loops back to the rationale or reports onDenied.
 */
package cn.m4399.common.permission;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.screenshot.ScreenshotController;
import cn.m4399.operate.ui.widget.CommonAlertDialog;

import java.util.Arrays;
import java.util.Locale;

/**
 * Invisible activity that requests a single runtime permission, showing rationale dialogs when needed,
 * or starts a screenshot capture.
 */
public class AuthActivity extends FragmentActivity {
    /**
     * Time of the last permission request, in ms
     */
    private long requestTime;

    /**
     * The permission name, rationale and requisite flag come from the extras that
     * PermissionHelper.startAuthActivity puts in.
     */
    private String permission;
    private String rationale;
    /**
     * Defaults to true when the extra is absent.
     */
    private boolean requisite;
    private boolean screenshot;
    /**
     * Created only on the screenshot path and used later in onActivityResult.
     */
    private ScreenshotController screenshotController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hidden placeholder content
        TextView empty = new TextView(this);
        // Hidden, so the activity itself shows nothing.
        empty.setVisibility(View.GONE);
        setContentView(empty);

        screenshot = getIntent().getBooleanExtra("screenshot_request", false);
        if (screenshot) {
            OperateSession.getInstance().getFloatBall().hide();
            screenshotController = new ScreenshotController(this);
            // Make it invisible
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // A zero alpha and dim amount keep the window from showing or darkening the screen
            // while the capture prompt is up.
            attributes.alpha = 0f;
            attributes.dimAmount = 0f;
            getWindow().setAttributes(attributes);
            screenshotController.getCapture().requestCapturePermission(this);
            screenshot = false;
            // Returning here skips all permission handling.
            return;
        }

        // The app-name sentence is put in front of the caller's rationale text.
        rationale = buildRationaleText() + getIntent().getStringExtra("permission_rationale");
        permission = getIntent().getStringExtra("permission_request");
        requisite = getIntent().getBooleanExtra("permission_requisite", true);
        Logger.i("%s", getIntent().getExtras().toString());

        // A requisite permission offers to quit the game on refusal, while an optional one only
        // reports onDenied.
        if (requisite) {
            handleRationale();
        } else {
            handleOptionalRationale();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Logger.i("%s, %s", Arrays.toString(permissions), Arrays.toString(grantResults));
        // Worked cases: granted gives 16; refused after 2000 ms gives 17; refused after 300 ms
        // gives 18.
        int authorizeResult = resolveAuthorizeResult(grantResults);
        if (authorizeResult == 16) {
            getPermissionCallback().onGranted();
            finish();
        } else if (authorizeResult == 18) {
            // The activity stays open until the user picks a button in the denied dialog.
            showDeniedDialog();
        } else {
            // For a requisite permission a slow refusal restarts the rationale flow, so the
            // request repeats until it is granted or the user picks the quit button.
            if (requisite) {
                handleRationale();
            } else {
                getPermissionCallback().onDenied();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Screenshot capture request
        if (requestCode == 10086) {
            OperateSession.getInstance().getFloatBall().show();
            Logger.d("screenshot resultCode=" + resultCode + ",data=" + data);
            // Without data no capture starts and the activity closes; otherwise it stays open
            // while the controller captures.
            if (data == null) {
                finish();
            } else {
                screenshotController.startCapture(resultCode, data);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private void handleRationale() {
        // Android returns true here after an earlier refusal that did not block further prompts.
        if (shouldShowRequestPermissionRationale(permission)) {
            showRationaleDialog(getResourceString("m4399_rationale_deny_and_quit_game"), (dialog, which) -> {
                dialog.dismiss();
                finish();
                // In the requisite flow, declining the rationale is reported as permanently
                // denied.
                getPermissionCallback().onPermanentlyDenied();
            });
        } else {
            // Must permission
            requestPermission();
        }
    }

    private void handleOptionalRationale() {
        if (shouldShowRequestPermissionRationale(permission)) {
            showRationaleDialog(getResourceString("m4399_rationale_deny_anyway"), (dialog, which) -> {
                dialog.dismiss();
                finish();
                // In the optional flow, declining the rationale only reports onDenied.
                getPermissionCallback().onDenied();
            });
        } else {
            requestPermission();
        }
    }

    private void requestPermission() {
        // The timestamp must be taken just before the request, because resolveAuthorizeResult
        // measures how long the answer took.
        requestTime = System.currentTimeMillis();
        // Request code 0 is not checked in onRequestPermissionsResult.
        requestPermissions(new String[]{permission}, 0);
    }

    /**
     * Read at each use, so a newer request through the helper replaces the callback this activity
     * reports to.
     */
    private PermissionCallback getPermissionCallback() {
        return OperateSession.getInstance().getPermissionHelper().getCallback();
    }

    /**
     * Not cancelable, so the user must pick a button; the positive one repeats the request.
     */
    private void showRationaleDialog(String negatively, DialogInterface.OnClickListener no) {
        new CommonAlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(rationale)
                .setNegativeButton(negatively, no)
                .setPositiveButton(getResourceString("m4399_rationale_goto_request"),
                        (dialog, which) -> {
                            dialog.dismiss();
                            requestPermission();
                        })
                .create().show();
    }

    /**
     * Show a dialog after the request was refused at once, pointing the user to the authorization
     * instructions.
     */
    private void showDeniedDialog() {
        String denyText;
        if (requisite) {
            denyText = getResourceString("m4399_rationale_deny_and_quit_game");
        } else {
            denyText = getResourceString("m4399_rationale_deny_anyway");
        }
        // The positive button shows AuthInstruction without dismissing this dialog or finishing;
        // only the negative button ends the activity.
        new CommonAlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(rationale)
                .setNegativeButton(denyText, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                    getPermissionCallback().onPermanentlyDenied();
                })
                .setPositiveButton(getResourceString("m4399_rationale_refer_auth_instruction"),
                        (dialog, which) -> new AuthInstruction(AuthActivity.this).show())
                .create().show();
    }

    private String buildRationaleText() {
        ApplicationInfo applicationInfo = null;
        PackageManager packageManager = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        // The application label, such as the launcher name, fills the format in the
        // rationale_app_name resource.
        final String appName = (String) packageManager.getApplicationLabel(applicationInfo);

        return String.format(Locale.getDefault(), getResourceString("m4399_rationale_app_name"), appName);
    }

    private boolean allGranted(@NonNull int[] grantResults) {
        // An empty array, which Android delivers when the request is interrupted, counts as not
        // granted.
        if (grantResults.length < 1) return false;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // 16: all granted, 17: refused more than 500 ms after the request, 18: refused within 500 ms
    private int resolveAuthorizeResult(@NonNull int[] grantResults) {
        if (allGranted(grantResults)) {
            return 16;
        }

        // For example, with requestTime at 1000 and a refusal at 1300, waitedMs is 300, which is
        // not above 500, so the result is 18.
        long waitedMs = System.currentTimeMillis() - requestTime;
        if (waitedMs > 500) {
            return 17;
        }
        return 18;
    }

    private String getResourceString(String key) {
        return ResourceUtils.string(key);
    }
}
