/*
 * Turns a hex string into bytes two characters at a time, decrypts them with AES/ECB using the
 * class's key, and returns the plaintext as UTF-8. Empty, odd-length or non-hex input gives null,
 * and so does any cipher failure.
 */
package cn.m4399.operate;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 解密十六进制表示的 AES（ECB/PKCS5Padding）密文，得到 UTF-8 文本；密文不合法时返回 null。
 */
public class AesHexCipher {
    private static final byte[] KEY = "m4399OperateSDK!".getBytes();

    public static String decrypt(String hex) {
        if (StringUtils.isEmpty(hex) || hex.length() % 2 != 0) {
            return null;
        }
        // Example: "0aFf" gives two bytes, 0x0A and 0xFF, because Character.digit accepts both
        // letter cases.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            data[i] = (byte) ((hi << 4) | lo);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(data), "UTF-8");
        } catch (GeneralSecurityException e) {
            Logger.warn("AesHexCipher: %s", e);
            return null;
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected; if it is
            // reached, it is rethrown unchecked rather than returned as null.
            throw new IllegalStateException(e);
        }
    }
}
