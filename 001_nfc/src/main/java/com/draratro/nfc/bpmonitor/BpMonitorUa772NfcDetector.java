/*
 * Picks out the UA-772NFC among the dynamic tags returned by the base detector by matching the IDm
 * against BpMonitorUa772Nfc.IDM_MATCH. A match is wrapped in a BpMonitorUa772Nfc, passed to
 * callTagDetected and then returned.
 */
package com.draratro.nfc.bpmonitor;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.util.NfcLog;

/**
 * Detects the UA-772NFC blood pressure monitor from an NFC dynamic tag.
 */
public class BpMonitorUa772NfcDetector extends NfcDynamicTagDetector {
    private static final String TAG = "BpMonitorUa772NfcDetector";
    @Override
    protected Class getTagClass() {
        return BpMonitorUa772Nfc.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        // A null result is returned unchanged, and so is a dynamic tag of any other device,
        // instead of being dropped.
        if (dynTag == null || !matchIdm(dynTag, BpMonitorUa772Nfc.IDM_MATCH)) {
            return dynTag;
        }
        BpMonitorUa772Nfc deviceTag = new BpMonitorUa772Nfc(dynTag);
        callTagDetected(deviceTag);
        return deviceTag;
    }
}
