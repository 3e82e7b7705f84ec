/*
 * Collects identifiers and environment details for one device and renders them as a JSON-like
 * string. The constructor fills the device id, Android ID, subscriber id, model and OS release
 * from DeviceUtil, Settings and Build. The user id, game key, MAC, current network, Wi-Fi list and
 * app list are only filled through setters. toString builds the text by plain string concatenation
 * and adds the network, Wi-Fi and app sections only when they are set.
 */
package cn.m4399.operate;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

public class DeviceInfo {
    
    private String uid;// 登录用户ID
    private String udid;// 用户设备ID
    private String gameKey;// 游戏标识
    private String mac;// mac地址
    private String imsi;// 移动运营商标识
    private String androidId;// android id
    private String model;// 设备型号
    private String systemVersion;// 系统版本
    
    private List<WifiInfoItem> wifiInfos;
    private NetInfoItem currentNet;
    private List<AppInfoItem> applications;

    /**
     * Not written by toString; read only through getDeviceId.
     */
    private String deviceId;// 设备号（取不到时为 mac / android id）
    /**
     * Also left out of toString.
     */
    private String gameBoxUdid;// 游戏盒子的 UDID，未读取时为 null

    public DeviceInfo(Context context) {
        // DeviceUtil.getDeviceId falls back to the MAC address or Android ID when no telephony id
        // can be read.
        deviceId = DeviceUtil.getDeviceId(context);
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        imsi = DeviceUtil.getSubscriberId(context);
        model = Build.MODEL;
        systemVersion = Build.VERSION.RELEASE;
        // Starts as an empty string so toString prints "" rather than "null" until setUdid is
        // called.
        udid = "";
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getModel() {
        return model;
    }

    public String getGameBoxUdid() {
        return gameBoxUdid;
    }

    public void setGameBoxUdid(String gameBoxUdid) {
        this.gameBoxUdid = gameBoxUdid;
    }

    public String getUdid() {
        return udid;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setWifiInfos(List<WifiInfoItem> wifiInfos) {
        this.wifiInfos = wifiInfos;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // A null string field is printed as the text null inside quotes, because concatenation
        // turns null into "null".
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"uid\":" + "\"" + uid + "\",");
        builder.append("\"udid\":" + "\"" + udid + "\",");
        builder.append("\"gameKey\":" + "\"" + gameKey + "\",");
        builder.append("\"mac\":" + "\"" + mac + "\",");
        builder.append("\"imsi\":" + "\"" + imsi + "\",");
        builder.append("\"androidId\":" + "\"" + androidId + "\",");
        builder.append("\"model\":" + "\"" + model + "\",");
        builder.append("\"systemVersion\":" + "\"" + systemVersion + "\"");
        // The currentNet object is added only when a network has been set.
        if (currentNet != null) {
            builder.append(",\"currentNet\":{\"type\":\"" + currentNet.getType()
                    + "\",\"name\":\"" + currentNet.getName() + "\"}");
        }

        // Every Wi-Fi entry except the last is followed by a comma, so two entries give
        // [{...},{...}]; the level is written as a quoted string.
        if (wifiInfos != null && wifiInfos.size() > 0) {
            builder.append(",\"wifiInfos\":[");
            for (int i = 0; i < wifiInfos.size(); i++) {
                builder.append("{\"ssid\":\"" + wifiInfos.get(i).getSsid() + "\",");
                builder.append("\"bssid\":\"" + wifiInfos.get(i).getBssid() + "\",");
                builder.append("\"level\":\""
                        + wifiInfos.get(i).getLevel()
                        + (i < wifiInfos.size() - 1 ? "\"}," : "\"}"));
            }
            builder.append("]");
        }
        // Uses the same comma rule as the Wi-Fi list, and the section is skipped when the list is
        // null or empty.
        if (applications != null && applications.size() > 0) {
            builder.append(",\"applications\":[");
            for (int i = 0; i < applications.size(); i++) {
                builder.append("{\"appName\":\"" + applications.get(i).getAppName()
                        + "\",");
                builder.append("\"appPkg\":\""
                        + applications.get(i)
                        + (i < applications.size() - 1 ? "\"}," : "\"}"));
            }
            builder.append("]");
        }
        builder.append("}");
        return builder.toString();
        
    }

    public void setApplications(List<AppInfoItem> applications) {
        this.applications = applications;
    }
    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }
    public void setCurrentNet(NetInfoItem currentNet) {
        this.currentNet = currentNet;
    }
}
