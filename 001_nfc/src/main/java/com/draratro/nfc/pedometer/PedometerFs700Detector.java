/*
 * Picks out the FS-700 among the dynamic tags returned by the base detector by matching the IDm
 * against PedometerFs700.IDM_MATCH. A match becomes a PedometerFs700 that is passed to
 * callTagDetected and then returned.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.util.NfcLog;

/**
 * Detects the FS-700 pedometer from an NFC dynamic tag.
 */
public class PedometerFs700Detector extends NfcDynamicTagDetector {
    private static final String TAG = "PedometerFs700Detector";
    @Override
    protected Class getTagClass() {
        return PedometerFs700.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        // A null result, or another device's dynamic tag, is returned unchanged.
        if (dynTag == null || !matchIdm(dynTag, PedometerFs700.IDM_MATCH)) {
            return dynTag;
        }
        PedometerFs700 deviceTag = new PedometerFs700(dynTag);
        callTagDetected(deviceTag);
        return deviceTag;
    }
}
