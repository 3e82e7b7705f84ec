package cn.m4399.operate;

/**
 * 附近的一个 WiFi（DeviceInfo 的设备信息 JSON 中 wifiInfos 的一项）
 */
public class WifiInfoItem {
    private final String ssid;
    private final String bssid;
    private final int level;

    public WifiInfoItem(String ssid, String bssid, int level) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.level = level;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public int getLevel() {
        return level;
    }
}
