package com.draratro.nfc.err;

/** Thrown or reported by the library; see where it is raised for the cause. */
public class NfcTagPermissionException extends NfcTagException {
}
