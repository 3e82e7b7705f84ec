/*
 * Shared steps for user-center tests: logging in through the SDK entry point, opening
 * UserCenterActivity and waiting for its index grid, and clicking an entry by type. Other steps
 * find attached windows, register a fake game box, read a TextView, and get or create a user's uid
 * on the test server. Tests chain them: get a player or log one in, open the index, click an
 * entry, then inspect the windows or texts that resulted. The class has no fields, so all state
 * lives in the test server and the Robolectric environment.
 */
package cn.m4399.operate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.tallanex.codeworld.m4399.SdkProvider;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.Callable;

import cn.m4399.operate.ui.activity.UserCenterActivity;
import testsupport.Game;

/** Area C's test steps; each test logs in its own user (the server's state outlives a test). */
public final class CenterSession {
    private CenterSession() {
    }

    /** SdkProvider.login() → the login page → its redirect, as the named user; returns the uid. */
    public static String login(String name) {
        // Counts the JS bridge messages already received, so Game.js looks only at messages that
        // arrive after this login starts. Without this, a callback from an earlier login in the
        // same test could satisfy the check.
        int from = Cocos2dxJavascriptJavaBridge.received().size();
        SdkProvider.login();
        Game.signIn(Game.loginPage(), name);
        Game.js(from, "C1993_OnLoginCallback(true");
        return Game.server().accounts.userByName(name).optString("uid");
    }

    /** Opens the user center and waits for the index's five entries. */
    public static UserCenterActivity openIndex() {
        final UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        Game.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The grid is polled because it fills later. A null adapter means the index data
                // has not arrived yet, and a count other than five means it is incomplete.
                AdapterView<?> entries = (AdapterView<?>) center.findViewById(ResourceUtils.getId("index_gv"));
                return entries.getAdapter() != null && entries.getAdapter().getCount() == 5;
            }
        });
        return center;
    }

    public static void clickEntry(UserCenterActivity center, String type) {
        AdapterView<?> entries = (AdapterView<?>) center.findViewById(ResourceUtils.getId("index_gv"));
        // Every entry whose type matches is clicked, not just the first one, and the item position
        // is passed as both position and id.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (type.equals(((EntryItem) entries.getAdapter().getItem(i)).getType())) {
                entries.performItemClick(entries, i, i);
            }
        }
    }

    /** The newest attached window of the type, or null. */
    public static <T extends View> T window(Activity activity, Class<T> type) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        T found = null;
        for (View v : wm.getViews()) {
            // found is overwritten while walking the window manager's views in order, so the last
            // matching attached view wins. Detached views and views of other types leave the
            // previous match in place.
            found = type.isInstance(v) && v.isAttachedToWindow() ? type.cast(v) : found;
        }
        return found;
    }

    /** The game box answers com.m4399.gamecenter.action.<action>. */
    public static void installBox(Activity activity, String action) {
        ResolveInfo box = new ResolveInfo();
        box.activityInfo = new ActivityInfo();
        box.activityInfo.packageName = "com.m4399.gamecenter";
        box.activityInfo.name = "com.m4399.gamecenter.Router";
        // Registers a resolvable activity for the action intent, so code that queries the package
        // manager for that action finds the box.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.m4399.gamecenter.action." + action), box);
    }

    public static String text(View root, String id) {
        return ((TextView) root.findViewById(ResourceUtils.getId(id))).getText().toString();
    }

    /** The uid of a user, created ahead of the login. */
    public static String player(String name) {
        // On a hit the name is looked up twice. Creating the user only when absent makes repeated
        // calls with one name return the same uid.
        return Game.server().accounts.userByName(name) != null ? Game.server().accounts.userByName(name).optString("uid")
                : Game.server().accounts.createUser(name).optString("uid");
    }
}
