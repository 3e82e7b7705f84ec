/*
 * Base for dialogs shown over the game activity that counts as showing only while that activity is
 * still the session's current one.
 */
package cn.m4399.operate.control.initilize;

import android.app.Activity;

import cn.m4399.operate.OperateSession;

/**
 * 开在游戏界面上的弹窗（通告、新人券）：重新初始化后，旧游戏界面上的弹窗不再算作正在显示
 */
public abstract class GameDialog extends AbsBaseDialog {
    private final Activity activity;

    public GameDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public boolean isShowing() {
        // Both checks must hold: a dialog still open on an old activity after reinitialisation
        // reports false.
        return super.isShowing() && activity == OperateSession.getInstance().getActivity();
    }
}
