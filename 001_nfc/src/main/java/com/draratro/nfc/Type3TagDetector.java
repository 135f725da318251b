package com.draratro.nfc;

import com.draratro.nfc.util.NfcLog;

/**
 * A class used for searching for Type3Tag instances detected by an NFC Tag Manager.
 */
public class Type3TagDetector extends NfcTagDetector {
    private static final String TAG = "Type3TagDetector";

    @Override
    protected Class getTagClass() {
        return Type3Tag.class;
    }

    @Override
    protected NfcTag detect(final NfcTag tag) {
        NfcLog.d(TAG, "detect");

        // Any Type3Tag or subclass passes unchanged; other tag types are rejected.
        if (Type3Tag.class.isAssignableFrom(tag.getClass())) {
            return tag;

        } else {
            return null;
        }
    }

    @Override
    protected boolean isDetectableAfterFailed(final NfcTag tag, final NfcTagDetector detector) {
        // A failure of another detector never excludes this one.
        return true;
    }
}
