/*
 * Encrypts UTF-8 text with an RSA public key that is given as Base64 X.509 key data, using PKCS#1
 * padding. The text is cut into chunks of the cipher's block size, each chunk is encrypted by its
 * own doFinal call, and the encrypted blocks are joined in order. Any failure returns null.
 */
package cn.m4399.operate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * The class for rsa encrypt.
 */
public final class RsaEncryptor {

    public static byte[] encryptRsa(String plainText, String keyText) {
        ByteArrayOutputStream out = null;
        byte[] bytesRSA = null;
        try {
            byte[] keyBytes = Base64Util.decode(keyText);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] bytes = plainText.getBytes("UTF-8");
            int blockSize = cipher.getBlockSize();
            out = new ByteArrayOutputStream();
            // For example, with a block size of 100 and 250 input bytes, chunks of 100, 100 and 50
            // bytes are encrypted, each giving one output block.
            for (int offset = 0; offset < bytes.length; offset += blockSize) {
                int inputLen = (bytes.length - offset);
                if (inputLen > blockSize) {
                    inputLen = blockSize;
                }
                byte[] encryptedBlock = cipher.doFinal(bytes, offset, inputLen);
                out.write(encryptedBlock);
            }
            // Empty text skips the loop and yields an empty array rather than null.
            bytesRSA = out.toByteArray();
        } catch (Exception e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
        return bytesRSA;
    }
}
