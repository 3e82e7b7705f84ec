/*
 * Display side of the anti-addiction engine: bubble, health-tip dialog, real-name page, and clear
 * to remove whatever is shown.
 */
package cn.m4399.operate.control.anti;

import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.HealthDialogInfo;
import cn.m4399.operate.PageConfig;

import java.util.Map;

/**
 * 防沉迷弹窗展示层：气泡、健康提示对话框、实名认证页
 */
interface PopupView {
    void showBubble(BubbleInfo bubble);

    void showDialog(HealthDialogInfo dialog);

    void showPageDialog(PageConfig config, Map<String, Object> data);

    void clear();
}
