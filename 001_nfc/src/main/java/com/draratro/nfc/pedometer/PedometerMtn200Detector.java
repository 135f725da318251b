/*
 * Picks out the MTN-200 among the dynamic tags returned by the base detector by matching the IDm
 * against PedometerMtn200.IDM_MATCH. A match becomes a PedometerMtn200 that is passed to
 * callTagDetected and then returned.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.util.NfcLog;

/**
 * Detects the MTN-200 pedometer from an NFC dynamic tag.
 */
public class PedometerMtn200Detector extends NfcDynamicTagDetector {
    private static final String TAG = "PedometerMtn200Detector";
    @Override
    protected Class getTagClass() {
        return PedometerMtn200.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        // A null result, or another device's dynamic tag, is returned unchanged.
        if (dynTag == null || !matchIdm(dynTag, PedometerMtn200.IDM_MATCH)) {
            return dynTag;
        }
        PedometerMtn200 deviceTag = new PedometerMtn200(dynTag);
        callTagDetected(deviceTag);
        return deviceTag;
    }
}
