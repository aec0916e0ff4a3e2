package com.welranix.piano.util;

public class Utils {
    /**
     * Two upper-case hex digits, e.g. (byte) 0x82 gives "82".
     */
    public static String toHexString(byte b) {
        // & 0xFF formats the unsigned value, so 0x82 gives "82", not "FFFFFF82".
        return String.format("%02X", b & 0xFF);
    }

    /**
     * The bytes as hex pairs separated by spaces, for logs.
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(toHexString(data[i]));
        }
        return sb.toString();
    }

    /**
     * Up to 8 '0'/'1' characters, most significant first, to a byte: "00001111" gives 0x0F.
     */
    public static byte BitToByte(String bits) {
        // Parsed as base 2, then cut to the low 8 bits: "10000000" gives -128. A non-binary digit
        // throws NumberFormatException.
        return (byte) Integer.parseInt(bits, 2);
    }
}
