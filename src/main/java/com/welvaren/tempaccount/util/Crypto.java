/*
 * Decodes Base64 and reads the bytes as UTF-8. Invalid input yields "" instead of an exception, so
 * callers must treat "" as a failure.
 */
package com.welvaren.tempaccount.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 模块内混淆串的解码（Base64，UTF-8）
 */
public class Crypto {
    /**
     * @return 解码后的文本；不是合法 Base64 时返回空串
     */
    public static String decode(String encoded) {
        try {
            return new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8");
        } catch (IllegalArgumentException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
