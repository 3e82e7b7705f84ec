/*
 * Encrypts and decrypts text for local storage with AES. getKey derives the key string, encrypt
 * turns UTF-8 text into Base64 ciphertext, and decrypt reverses it when given the same key string.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地缓存的加解密：AES，密文为 Base64 文本
 */
public class CryptoUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String KEY_SEED = "m4399OperateSDK.local.store";

    /**
     * 本地存储用的密钥（由固定种子经 MD5 得到 16 字节 AES 密钥，Base64 表示）
     */
    public static String getKey() {
        // The seed is fixed, so every call returns the same key string; a missing MD5 algorithm is
        // rethrown as an unchecked IllegalStateException.
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(KEY_SEED.getBytes(UTF8));
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String key, String plain) throws GeneralSecurityException {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(UTF8));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Expects Base64 made by encrypt under the same key; a different key or altered text usually
     * makes doFinal throw a GeneralSecurityException.
     */
    public static String decrypt(String key, String encrypted) throws GeneralSecurityException {
        byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
        return new String(out, UTF8);
    }

    /**
     * Builds a new Cipher on each call, so no cipher state is shared between calls.
     */
    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"));
        return cipher;
    }
}
