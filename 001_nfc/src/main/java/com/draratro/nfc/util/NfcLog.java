package com.draratro.nfc.util;

import android.util.Log;

/**
 * Logging of the library, over android.util.Log.
 */
public class NfcLog {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Prohibits instantiation.
     */
    private NfcLog() {
    }

    /** Logs a debug message. */
    public static void d(final String tag, final String msg) {
        Log.d(tag, msg);
    }

    /** Logs an error message. */
    public static void e(final String tag, final String msg) {
        Log.e(tag, msg);
    }

    /**
     * Converts bytes to upper-case hex, two digits a byte: {0x01, 0xAB} gives "01AB".
     * @param bytes the bytes
     * @return the hex string
     */
    public static String toHexString(final byte[] bytes) {
        // A null array throws NullPointerException here.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The shift sign-extends a negative byte, so the mask keeps only the high nibble. For
            // example, 0xAB gives indices 10 and 11, which is "AB".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
