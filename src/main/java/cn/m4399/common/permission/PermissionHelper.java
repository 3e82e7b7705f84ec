/*
 * Checks permissions and, on Android M and later, starts AuthActivity for one that is missing. The
 * callback is kept in a field that AuthActivity reads back through getCallback. When the
 * permission is already held, onGranted runs at once and no activity starts.
 */
package cn.m4399.common.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checking/requesting for Android M.
 */
public class PermissionHelper {

    /**
     * Only one pending callback is kept; each new request overwrites it.
     */
    private PermissionCallback callback;

    public boolean hasPermissions(Context context, String... permissions) {
        // Below Android M every check passes, and an empty permission list also returns true.
        if (requiresRuntimePermission()) {
            for (String perm : permissions) {
                if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(context, perm)) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean requiresRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public void requestPermission(Context context, PermissionCallback callback, String rationale, String permission) {
        this.callback = callback;
        if (hasPermissions(context, permission)) {
            callback.onGranted();
        } else {
            startAuthActivity(context, rationale, permission, false);
        }
    }

    /**
     * The overload is picked by the argument's compile-time type: a DefaultPermissionCallback
     * makes the request requisite, while the same object passed as a PermissionCallback does not.
     */
    public void requestPermission(Context context, DefaultPermissionCallback callback, String rationale,
                                  String permission) {
        this.callback = callback;
        if (hasPermissions(context, permission)) {
            callback.onGranted();
        } else {
            startAuthActivity(context, rationale, permission, true);
        }
    }

    public PermissionCallback getCallback() {
        return callback;
    }

    private void startAuthActivity(Context context, String rationale, String permission, boolean requisite) {
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra("permission_rationale", rationale);
        intent.putExtra("permission_request", permission);
        intent.putExtra("permission_requisite", requisite);
        // NEW_TASK lets this start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }
}
