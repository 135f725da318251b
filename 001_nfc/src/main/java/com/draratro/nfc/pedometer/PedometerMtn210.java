package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the MTN-210 pedometer, recognised by its IDm; nothing is read from it.
 */
public class PedometerMtn210 extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x07};

    protected PedometerMtn210(NfcDynamicTag tag) {
        super(tag);
    }
}
