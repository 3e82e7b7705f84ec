/* Stand-in for the Cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity): no GL surface;
 * runOnGLThread runs the task on the UI thread, where the engine stand-in receives it. */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    public void runOnGLThread(Runnable task) {
        runOnUiThread(task);
    }
}
