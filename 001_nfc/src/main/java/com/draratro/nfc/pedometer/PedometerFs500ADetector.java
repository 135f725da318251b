/*
 * Picks out the FS-500A among the dynamic tags returned by the base detector by matching the IDm
 * against PedometerFs500A.IDM_MATCH. A match becomes a PedometerFs500A that is passed to
 * callTagDetected and then returned.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.util.NfcLog;

/**
 * Detects the FS-500A pedometer from an NFC dynamic tag.
 */
public class PedometerFs500ADetector extends NfcDynamicTagDetector {
    private static final String TAG = "PedometerFs500ADetector";
    @Override
    protected Class getTagClass() {
        return PedometerFs500A.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        // A null result, or another device's dynamic tag, is returned unchanged.
        if (dynTag == null || !matchIdm(dynTag, PedometerFs500A.IDM_MATCH)) {
            return dynTag;
        }
        PedometerFs500A deviceTag = new PedometerFs500A(dynTag);
        callTagDetected(deviceTag);
        return deviceTag;
    }
}
