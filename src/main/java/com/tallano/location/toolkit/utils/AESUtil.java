/*
 * Encrypts text with AES and hex-encodes the cipher bytes.
 */
package com.tallano.location.toolkit.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /**
     * AES (ECB, PKCS5 padding) of the content with a 16-byte key, as lower-case hex; "" on failure.
     */
    public static String encryptIntoHexString(String content, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes must be 16, 24 or 32 long; any other length throws, and the
            // method returns "".
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return toHex(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogUtil.e("WzException", e.toString());
        }
        return "";
    }

    static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking stops sign extension: byte -1 becomes 255 and prints "ff", not "ffffffff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
