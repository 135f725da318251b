package com.draratro.nfc.wscale;

import com.draratro.nfc.NfcDynamicTag;

/**
 * The device tag of the UC-324NFC weighing scale, recognised by its IDm; nothing is read from it.
 */
public class WScaleUc324Nfc extends NfcDynamicTag {
    /** The IDm having a fixed value of the device. */
    protected static final byte[] IDM_MATCH = {0x00, 0x30, 0x01, 0x10, 0x01, 0x01};

    protected WScaleUc324Nfc(NfcDynamicTag tag) {
        super(tag);
    }
}
