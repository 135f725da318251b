/*
 * Picks out the MTN-210 among the dynamic tags returned by the base detector by matching the IDm
 * against PedometerMtn210.IDM_MATCH. A match becomes a PedometerMtn210 that is passed to
 * callTagDetected and then returned.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.util.NfcLog;

/**
 * Detects the MTN-210 pedometer from an NFC dynamic tag.
 */
public class PedometerMtn210Detector extends NfcDynamicTagDetector {
    private static final String TAG = "PedometerMtn210Detector";
    @Override
    protected Class getTagClass() {
        return PedometerMtn210.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        // A null result, or another device's dynamic tag, is returned unchanged.
        if (dynTag == null || !matchIdm(dynTag, PedometerMtn210.IDM_MATCH)) {
            return dynTag;
        }
        PedometerMtn210 deviceTag = new PedometerMtn210(dynTag);
        callTagDetected(deviceTag);
        return deviceTag;
    }
}
