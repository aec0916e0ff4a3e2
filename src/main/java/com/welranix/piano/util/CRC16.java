package com.welranix.piano.util;

public class CRC16 {
    /**
     * CRC-16/MODBUS over data[start..start+len-1]: low byte to out[0], high byte to out[1].
     */
    public static void get_crc16(byte[] data, int len, byte[] out, int start) {
        // Starts at 0xFFFF, uses the reflected polynomial 0xA001 and applies no final xor. out
        // needs at least two bytes.
        int crc = 0xFFFF;
        for (int i = start; i < start + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        out[0] = (byte) (crc & 0xFF);
        out[1] = (byte) ((crc >>> 8) & 0xFF);
    }
}
