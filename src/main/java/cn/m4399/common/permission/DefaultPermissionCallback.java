/*
 * Permission callback whose onDenied does nothing; its static type also selects PermissionHelper's
 * requisite overload.
 */
package cn.m4399.common.permission;

public abstract class DefaultPermissionCallback implements PermissionCallback {

    @Override
    public void onDenied() {
    }
}
