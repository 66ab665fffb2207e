// Replacement of the maker's tools library.
package com.youdao.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Replacement of the maker's tools library (not part of this project): string helpers.
 */
public class StringUtils {

    /**
     * The MD5 digest of the UTF-8 text, as 32 lowercase hex digits.
     */
    public static String convertToMD5Format(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
