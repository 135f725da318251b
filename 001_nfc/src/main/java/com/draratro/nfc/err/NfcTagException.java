package com.draratro.nfc.err;

/**
 * The base of every error of the NFC Healthcare Library.
 */
public class NfcTagException extends Exception {
}
