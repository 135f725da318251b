package com.draratro.nfc;

import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * Detects an NFC Forum Type 3 Tag with NDEF, which answers system code 0x12FC.
 */
public class NdefType3TagDetector extends Type3TagDetector {
    private static final String TAG = "NdefType3TagDetector";

    @Override
    protected Class getTagClass() {
        return NdefType3Tag.class;
    }

    @Override
    protected NfcTag detect(final NfcTag tag) {
        NfcLog.d(TAG, "detect");
        // Only a Type3Tag can be selected by system code; any other tag is passed over.
        if (!(tag instanceof Type3Tag)) {
            return null;
        }

        // A tag that does not answer the NDEF system code is left to the detectors that follow.
        NdefType3Tag ndefTag;
        try {
            ndefTag = new NdefType3Tag(((Type3Tag) tag).select(NdefType3Tag.SYSTEM_CODE));
        } catch (NfcTagException e) {
            return null;
        }
        // Listeners hear of the tag only after the select succeeded.
        callTagDetected(ndefTag);
        return ndefTag;
    }
}
