/*
 * Puts four entries into a parameter map: the package name, the literal "android", the OS release
 * string and the device model. Any existing values under those keys are replaced.
 */
package com.arcsoft.hpay100.utils;

import android.content.Context;
import android.os.Build;

import java.util.Map;

/**
 * 每个请求都附带的公共参数：应用包名、系统版本与机型
 */
public class CommonParams {
    public static void addCommonParams(Context context, Map params) {
        params.put("package", context.getPackageName());
        params.put("os", "android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("model", Build.MODEL);
    }
}
