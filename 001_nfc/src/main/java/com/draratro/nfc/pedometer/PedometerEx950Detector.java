/*
 * Picks out the EX-950 among the dynamic tags returned by the base detector by matching the IDm
 * against PedometerEx950.IDM_MATCH. A match becomes a PedometerEx950 that is passed to
 * callTagDetected and then returned.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.util.NfcLog;

/**
 * Detects the EX-950 pedometer from an NFC dynamic tag.
 */
public class PedometerEx950Detector extends NfcDynamicTagDetector {
    private static final String TAG = "PedometerEx950Detector";
    @Override
    protected Class getTagClass() {
        return PedometerEx950.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        // A null result, or another device's dynamic tag, is returned unchanged.
        if (dynTag == null || !matchIdm(dynTag, PedometerEx950.IDM_MATCH)) {
            return dynTag;
        }
        PedometerEx950 deviceTag = new PedometerEx950(dynTag);
        callTagDetected(deviceTag);
        return deviceTag;
    }
}
