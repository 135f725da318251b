/*
 * Recognises the UW-101NFC pedometer on top of the base dynamic-tag detection: a tag whose IDm
 * passes matchIdm against PedometerUw101Nfc.IDM_MATCH is wrapped as that class, while null or any
 * other tag is returned as it came.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.util.NfcLog;

/**
 * Detects the UW-101NFC pedometer from an NFC dynamic tag.
 */
public class PedometerUw101NfcDetector extends NfcDynamicTagDetector {
    private static final String TAG = "PedometerUw101NfcDetector";
    @Override
    protected Class getTagClass() {
        return PedometerUw101Nfc.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        if (dynTag == null || !matchIdm(dynTag, PedometerUw101Nfc.IDM_MATCH)) {
            return dynTag;
        }
        PedometerUw101Nfc deviceTag = new PedometerUw101Nfc(dynTag);
        // Only the wrapped tag reaches callTagDetected.
        callTagDetected(deviceTag);
        return deviceTag;
    }
}
