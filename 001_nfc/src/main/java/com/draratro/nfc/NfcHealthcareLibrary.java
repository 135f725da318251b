package com.draratro.nfc;

/**
 * Manages the versions of NFC HealthCare Library.
 */
public class NfcHealthcareLibrary {
    /** Version of Healthcare Library (date). */
    public static final String VERSION = "20151016";
}
