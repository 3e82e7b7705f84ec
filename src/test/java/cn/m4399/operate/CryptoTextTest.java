/*
 * Round-trips the SDK's text crypto against reference code built here from the Java crypto APIs.
 * RsaEncryptor output is decrypted with the matching private key, and TextDecoder input is
 * produced by aesHex. RequestSigner's sign field is recomputed from the MD5 of the expected
 * signing string. The second test checks that a bad key, non-hex text, undecryptable text and
 * empty input each come back as null.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class CryptoTextTest {

    @Test
    public void cipherTextDecodedTextAndSignedParams() throws Exception {
        Game.server(); // before ApiUrls is first read
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String pub = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        // Non-ASCII text checks that encryptRsa and rsaDecrypt agree on UTF-8.
        assertEquals("订单 42", rsaDecrypt(RsaEncryptor.encryptRsa("订单 42", pub), keys));

        assertEquals("你好", new TextDecoder().decodeText(aesHex("你好")));
        assertEquals("hello", new TextDecoder().decodeTextOrNull(aesHex("aGVsbG8=")));

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("event_id", "3"); // signed in key order: device before event_id
        params.put("device", "{}");
        Map<String, String> sent = parse(RequestSigner.buildSignedParams(params, ApiUrls.STATISTICS_URL).toString());
        assertEquals("3", sent.get("event_id"));
        // The signing string is the path, the sent time, the URL's sign key, then the parameters
        // as key=value joined by &. The sign field is the ten hex digits at positions 10 to 19 of
        // that string's MD5.
        String origin = "/stat-event.html&" + sent.get("time") + "&" + ApiUrls.SIGN_KEYS.get(ApiUrls.STATISTICS_URL)
                + "&device={}&event_id=3";
        assertEquals(md5(origin).substring(10, 20), sent.get("sign"));

        // a request with no parameters of its own is signed too
        sent = parse(RequestSigner.buildSignedParams(new HashMap<String, String>(), ApiUrls.STATISTICS_URL).toString());
        // With no parameters, the string still ends in the & after the sign key.
        origin = "/stat-event.html&" + sent.get("time") + "&" + ApiUrls.SIGN_KEYS.get(ApiUrls.STATISTICS_URL) + "&";
        assertEquals(md5(origin).substring(10, 20), sent.get("sign"));
    }

    @Test
    public void longTextIsChunkedAndBadInputGivesNull() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String pub = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        StringBuilder text = new StringBuilder();
        // Writes 0 to 59 each followed by a comma: ten two-character and fifty three-character
        // pieces, 170 bytes in all. rsaDecrypt reads these back one block at a time.
        for (int i = 0; i < 60; i++) {
            text.append(i).append(',');
        }
        assertEquals(text.toString(), rsaDecrypt(RsaEncryptor.encryptRsa(text.toString(), pub), keys));
        // A key string that does not parse as a public key yields null instead of an exception.
        assertNull(RsaEncryptor.encryptRsa("x", "bm90IGEga2V5"));

        TextDecoder decoder = new TextDecoder();
        assertNull(decoder.decodeText("zz11"));
        // 32 hex digits make one 16-byte block that does not decrypt to valid text; like the
        // non-hex "zz11", it gives null.
        assertNull(decoder.decodeText("00112233445566778899aabbccddeeff"));
        assertNull(decoder.decodeTextOrNull(aesHex("not base64 ?")));
        assertNull(decoder.decodeTextOrNull(""));
    }

    /**
     * Encrypts with AES/ECB/PKCS5 under the fixed key, then writes lower-case hex padded to the
     * full ciphertext length. PKCS5 adds 1 to 16 bytes, so n input bytes become (n/16+1)*16. For
     * "你好", 6 UTF-8 bytes become 16 bytes and 32 hex digits. The zero padding keeps a leading zero
     * byte from shortening the hex.
     */
    static String aesHex(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("m4399OperateSDK!".getBytes("UTF-8"), "AES"));
        return String.format("%0" + 2 * ((text.getBytes("UTF-8").length / 16 + 1) * 16) + "x",
                new BigInteger(1, cipher.doFinal(text.getBytes("UTF-8"))));
    }

    private static String rsaDecrypt(byte[] data, KeyPair keys) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The block size is the modulus length in bytes. Each PKCS1 ciphertext block is exactly
        // that long, so the data is cut at those boundaries and each block is decrypted on its
        // own.
        int block = ((java.security.interfaces.RSAKey) keys.getPublic()).getModulus().bitLength() / 8;
        for (int i = 0; i < data.length; i += block) {
            out.write(cipher.doFinal(data, i, block));
        }
        return out.toString("UTF-8");
    }

    private static String md5(String s) throws Exception {
        // %032x keeps leading zero digits, giving the usual 32-digit hex MD5.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    /**
     * Splits on & and then on the first =, so a value containing = stays whole. No URL decoding is
     * done, so values compare as they appear in the form string.
     */
    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return map;
    }
}
