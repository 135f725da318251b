package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the MTN-200 pedometer, recognised by its IDm; nothing is read from it.
 */
public class PedometerMtn200 extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x06};

    protected PedometerMtn200(NfcDynamicTag tag) {
        super(tag);
    }
}
