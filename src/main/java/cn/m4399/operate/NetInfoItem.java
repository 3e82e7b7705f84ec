/*
 * Immutable pair giving the current network's type and name.
 */
package cn.m4399.operate;

/**
 * 当前网络（DeviceInfo 的设备信息 JSON 中 currentNet）
 */
public class NetInfoItem {
    private final String type;
    private final String name;

    public NetInfoItem(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
