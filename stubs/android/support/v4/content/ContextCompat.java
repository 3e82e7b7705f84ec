// Stand-in for android.support.v4.content.ContextCompat (support-v4 r7 has no such class):
// only checkSelfPermission, which PermissionHelper calls.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    /**
     * A null permission is passed on here; the support class rejects it.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
