package com.draratro.nfc.bpmonitor;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the UA-772NFC blood pressure monitor, recognised by its IDm; nothing is read from it.
 */
public class BpMonitorUa772Nfc extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x20, 0x01, 0x10, 0x01, 0x01};

    protected BpMonitorUa772Nfc(NfcDynamicTag tag) {
        super(tag);
    }
}
