/*
 * One static helper that hashes a byte array with the platform's MD5 MessageDigest and writes the
 * 16-byte digest as 32 hex characters.
 */
package com.ralverio.magiczither;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /**
     * Lowercase hex of the MD5 digest of the bytes.
     */
    public static String encode(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF keeps a byte such as (byte) 0x9c from printing as ffffff9c.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
