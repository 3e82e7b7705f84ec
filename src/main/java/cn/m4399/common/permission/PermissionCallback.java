/*
 * Receives the outcome of a runtime permission request; a permanent denial falls back to onDenied
 * unless it is overridden.
 */
package cn.m4399.common.permission;

/**
 * 运行时权限申请结果回调
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();

    /**
     * 权限被永久拒绝；未实现时按普通拒绝处理
     */
    default void onPermanentlyDenied() {
        onDenied();
    }
}
