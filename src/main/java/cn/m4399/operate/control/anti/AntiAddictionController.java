package cn.m4399.operate.control.anti;

import android.app.Dialog;
import android.view.MotionEvent;

/**
 * 防沉迷模块对外的外观（OperateSession.getAntiFraud()）：把 SDK 生命周期事件映射到 AntiManager
 */
public class AntiAddictionController {
    private final AntiManager manager = new AntiManager();

    public AntiAddictionController() {
        // 还没有用户时不计时、不发心跳，等待 onUserValidated / refresh
        manager.pause();
    }

    // 启动时已有有效会话：开始监控当前用户
    public void onUserValidated() {
        manager.startWatch();
    }

    // 登录成功或实名信息变化后：重新开始计时和心跳，用户变化时切换到新用户
    public void refresh() {
        manager.start();
        manager.startWatch();
    }

    // 登录态被替换或注销：停止并清空当前用户的心跳状态
    public void reset() {
        manager.destroy();
    }

    // 注销时收起弹窗，并让下个用户重新检查公告
    public void hide() {
        manager.clearLastUid();
    }

    public void stop() {
        manager.stop();
    }

    public void pauseTimer() {
        manager.pause();
    }

    public void restartTimer() {
        manager.restart();
    }

    public void addDialog(String key, Dialog dialog) {
        manager.putDialog(key, dialog);
    }

    // 防沉迷弹窗外的触摸（弹窗不可取消），记入防沉迷日志
    public void handleTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AntiLog.log("touch on anti popup (%s,%s), showing=%s", event.getX(), event.getY(), manager.isPopupShowing());
        }
    }
}
