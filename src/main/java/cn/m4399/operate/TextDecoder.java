/*
 * Decrypts text with AesHexCipher. decodeTextOrNull also Base64-decodes the decrypted text and
 * returns null when decryption yields nothing or the Base64 is invalid.
 */
package cn.m4399.operate;

public class TextDecoder {
    public String decodeText(String text) {
        return AesHexCipher.decrypt(text);
    }

    public String decodeTextOrNull(String text) {
        String msg = AesHexCipher.decrypt(text);
        String decoded = null;
        if (!StringUtils.isEmpty(msg)) {
            try {
                decoded = new String(Base64Coder.decode(msg, 0));
            } catch (IllegalArgumentException ignored) {
                // When decode error, ignore the case and return null.
            }
        }

        return decoded;
    }
}
