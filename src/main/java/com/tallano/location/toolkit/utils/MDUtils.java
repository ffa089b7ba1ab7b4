package com.tallano.location.toolkit.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MDUtils {

    /**
     * @return the MD5 of the string in lower-case hex, or "" when it cannot be computed
     */
    public static String getMD5(String s) {
        if (s == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return AESUtil.toHex(digest);
        } catch (Exception e) {
            LogUtil.e("WzException", e.toString());
        }
        // An empty result means null input or a failed digest; it is never a hash.
        return "";
    }
}
