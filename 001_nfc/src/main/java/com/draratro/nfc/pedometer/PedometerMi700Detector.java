/*
 * Picks out the MI-700 among the dynamic tags returned by the base detector by matching the IDm
 * against PedometerMi700.IDM_MATCH. A match becomes a PedometerMi700 that is passed to
 * callTagDetected and then returned.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.util.NfcLog;

/**
 * Detects the MI-700 pedometer from an NFC dynamic tag.
 */
public class PedometerMi700Detector extends NfcDynamicTagDetector {
    private static final String TAG = "PedometerMi700Detector";
    @Override
    protected Class getTagClass() {
        return PedometerMi700.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        // A null result, or another device's dynamic tag, is returned unchanged.
        if (dynTag == null || !matchIdm(dynTag, PedometerMi700.IDM_MATCH)) {
            return dynTag;
        }
        PedometerMi700 deviceTag = new PedometerMi700(dynTag);
        callTagDetected(deviceTag);
        return deviceTag;
    }
}
