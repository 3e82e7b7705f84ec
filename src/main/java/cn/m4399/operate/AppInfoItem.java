package cn.m4399.operate;

/**
 * 已安装应用（DeviceInfo 的设备信息 JSON 中 applications 的一项；DeviceInfo 以 toString() 取包名）
 */
public class AppInfoItem {
    private final String appName;
    private final String packageName;

    public AppInfoItem(String appName, String packageName) {
        this.appName = appName;
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Only the package name is returned, and DeviceInfo reads exactly this value, so changing it
     * changes the reported data.
     */
    @Override
    public String toString() {
        return packageName;
    }
}
