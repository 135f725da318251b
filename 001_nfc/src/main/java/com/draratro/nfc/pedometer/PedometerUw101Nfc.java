package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the UW-101NFC pedometer, recognised by its IDm; nothing is read from it.
 */
public class PedometerUw101Nfc extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x09};

    protected PedometerUw101Nfc(NfcDynamicTag tag) {
        super(tag);
    }
}
