/*
 * Decodes Base64 text with the DEFAULT flags by delegating to Base64Coder.
 */
package cn.m4399.operate;

import android.util.Base64;

/**
 * Base64 解码（默认格式），同 Base64Coder。
 */
public class Base64Util {

    public static byte[] decode(String text) {
        return Base64Coder.decode(text, Base64.DEFAULT);
    }
}
