package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the FS-500A pedometer, recognised by its IDm; nothing is read from it.
 */
public class PedometerFs500A extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x01};

    protected PedometerFs500A(NfcDynamicTag tag) {
        super(tag);
    }
}
