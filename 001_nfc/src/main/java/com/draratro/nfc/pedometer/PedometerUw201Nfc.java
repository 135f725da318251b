package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the UW-201NFC pedometer, recognised by its IDm; nothing is read from it.
 */
public class PedometerUw201Nfc extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x0A};

    protected PedometerUw201Nfc(NfcDynamicTag tag) {
        super(tag);
    }
}
