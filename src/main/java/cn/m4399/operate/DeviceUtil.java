/*
 * Static helpers that query Android system services for network state, installed packages,
 * telephony identifiers, screen metrics, navigation bar presence and the clipboard, plus one
 * preference write. Telephony reads first ask OperateSession's permission helper for
 * READ_PHONE_STATE. getSubscriberId and getDeviceId also skip the query on Android Q and later.
 * The telephony helpers and getNavigationBarHeight therefore need OperateSession to be set up
 * first. getSubscriberId and getLine1Number turn any failure into an empty string.
 */
package cn.m4399.operate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

public class DeviceUtil {

    /**
     * getNetworkType returns this sentinel when there is no connection, and isNetworkConnected
     * compares against the same field.
     */
    public static String noNetwork = "NO NETWORK";

    /**
     * 判断程序是否安装
     */
    private static boolean isPackageInstalled(Context context, String packagename) {
        // A null or empty name is false, and so is a NameNotFoundException; the
        // GET_UNINSTALLED_PACKAGES flag also lets the lookup match packages uninstalled with their
        // data kept.
        if ((packagename == null) || ("".equals(packagename))) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packagename,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return info != null;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Maps the active network to one of three strings: "WIFI" for Wi-Fi, the no-network sentinel
     * when the service or active network is missing, and "3G" for mobile and every other type,
     * such as Ethernet.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return noNetwork;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return noNetwork;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            return "3G";
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else {
            return "3G";
        }
    }

    /**
     * Returns null when the app's own package cannot be found.
     */
    public final static ApplicationInfo getApplicationInfo(Context context) {
        ApplicationInfo info = null;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    @SuppressLint("HardwareIds")
    public final static String getSubscriberId(Context context) {
        String subscriberId = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) &&
                    (OperateSession.getInstance().getPermissionHelper()
                            .hasPermissions(context, Manifest.permission.READ_PHONE_STATE) &&
                            telephonyManager != null)) {
                subscriberId = telephonyManager.getSubscriberId();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        subscriberId = subscriberId == null ? "" : subscriberId;
        return subscriberId;
    }

    /**
     * Starts from the system "navigation_bar_height" dimension only when the resource exists and
     * hasNavigationBar reports a bar; otherwise the height starts at 0.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            if (DeviceUtil.hasNavigationBar(context)) {
                height = resources.getDimensionPixelSize(resourceId);
            }
        }

        // 部分华为机型的导航栏高度补偿
        if (OperateSession.getInstance().getDeviceInfo().getModel().equals("HUAWEI TAG-AL00")) {
            height = height + 22;
        } else if (OperateSession.getInstance().getDeviceInfo().getModel().equals("MHA-AL00")) {
            height = height + 68;
        }
        return height;
    }

    /**
     * Returns null when the app's own package cannot be found.
     */
    public final static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Reads the metrics of the default display from the window service.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        display.getMetrics(dm);
        return dm;
    }

    /**
     * Unlike getSubscriberId, this has no Android version check. It needs only the permission and
     * a telephony service, and a null result or any failure gives "".
     */
    public final static String getLine1Number(Context context) {
        String phoneNumber = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (OperateSession.getInstance().getPermissionHelper()
                    .hasPermissions(context, Manifest.permission.READ_PHONE_STATE)
                    && telephonyManager != null) {
                phoneNumber = telephonyManager.getLine1Number();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        phoneNumber = phoneNumber == null ? "" : phoneNumber;
        return phoneNumber;
    }

    public final static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The MAC and Android ID are read up front because they serve as the fallbacks when no
        // telephony id is available.
        String mac = ((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        // Prefixing "" turns a null Android ID into the text "null", so the last fallback is never
        // null.
        String androidId = "" + android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        String deviceId = null;
        // 优先使用设备号，取不到时依次回退到mac地址、android id
        try {
            // The telephony id is requested only below Android Q and with READ_PHONE_STATE; a
            // thrown exception leaves it null and triggers the fallback.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) &&
                    (OperateSession.getInstance().getPermissionHelper()
                            .hasPermissions(context, Manifest.permission.READ_PHONE_STATE)
                            && tm != null)) {
                deviceId = tm.getDeviceId();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // With no telephony id, an empty or placeholder MAC sends the choice to the Android ID;
        // any other MAC is returned unchanged.
        if (TextUtils.isEmpty(deviceId)) {
            if (TextUtils.isEmpty(mac) || "02:00:00:00:00:00".equals(mac)) { // Android 6+ 的 mac 固定为此值
                deviceId = androidId;
            } else {
                deviceId = mac;
            }
        }
        return deviceId;
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * True for every getNetworkType result except the no-network sentinel, including "3G" for
     * non-mobile types.
     */
    public static boolean isNetworkConnected(Context context) {
        return !getNetworkType(context).equals(noNetwork);
    }

    /**
     * Checks one fixed package name through isPackageInstalled.
     */
    public static boolean isWeChatInstalled(Context context) {
        return isPackageInstalled(context, "com.tencent.mm");
    }

    public static boolean isQqInstalled(Context context) {
        // Scans the whole installed-package list for one fixed package name; a null list gives
        // false.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                if (packageInfo.packageName.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断应用是否安装
     * 
     * @param context 上下文
     * @param strPackage 应用的包名
     * @return 是否安装正常
     */
    public static boolean isAppInstalled(Context context, String strPackage) {
        // Linear scan with an exact name match; a null strPackage never matches, so it returns
        // false.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                if (packageInfo.packageName.equals(strPackage)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查设备是否有导航键
     * 
     * @param context 上下文
     * @return boolean
     */
    public static boolean hasNavigationBar(Context context) {
        // Before Lollipop the method always reports no navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            boolean hasNavigationBar = false;
            if (resourceId > 0) {
                hasNavigationBar = resources.getBoolean(resourceId);
            }
            // A system property read by reflection overrides the resource value: "1" means no bar,
            // "0" means a bar, and any other value or a reflection failure keeps the resource
            // value.
            try {
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method m = systemPropertiesClass.getMethod("get", String.class);
                String navBarOverride = (String) m.invoke(systemPropertiesClass,
                        "qemu.hw.mainkeys");
                if ("1".equals(navBarOverride)) {
                    hasNavigationBar = false;
                } else if ("0".equals(navBarOverride)) {
                    hasNavigationBar = true;
                }
            } catch (Exception ignored) {
            }
            return hasNavigationBar;
        }
        return false;
    }

    /**
     * 复制内容到剪切板
     * 
     * @param content 复制的内容
     */
    public static void copyToClipboard(Context context, String content) {
        // Uses ClipData on Honeycomb and later and the older text clipboard below that; a missing
        // clipboard service is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            ClipData clip = ClipData.newPlainText("", content);
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setText(content);
            }
        }
    }

    /**
     * Stores the flag under "server_env" in the private "sdk_sp" preferences; apply() writes it
     * asynchronously.
     */
    public static void saveServerEnv(Context context, boolean isReleaseServer) {
        context.getSharedPreferences("sdk_sp", Context.MODE_PRIVATE)
                .edit().putBoolean("server_env", isReleaseServer).apply();
    }
}
