/*
 * Forwards to android.util.Base64.decode with the caller's flags; malformed input makes that call
 * throw IllegalArgumentException.
 */
package cn.m4399.operate;

import android.util.Base64;

/**
 * Base64 解码（flags 同 android.util.Base64）。
 */
public class Base64Coder {

    public static byte[] decode(String text, int flags) {
        return Base64.decode(text, flags);
    }
}
