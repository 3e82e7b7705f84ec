package cn.m4399.operate;

/**
 * 接管宿主 Activity 的返回键
 */
public interface BackHandler {
    /**
     * Called in place of the host activity's own back action.
     */
    void back();
}
