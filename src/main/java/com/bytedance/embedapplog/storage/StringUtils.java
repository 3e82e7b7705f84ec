/*
 * Validity check for cached identifiers. For example, "00-00" and "" fail, while "0a-1" passes.
 */
package com.bytedance.embedapplog.storage;

import android.text.TextUtils;

class StringUtils {
    /**
     * 缓存的设备标识是否有效：非空，且不全由 '0' 与 '-' 组成
     */
    static boolean isValid(String value) {
        return !TextUtils.isEmpty(value) && !value.matches("[0\\-]+");
    }
}
