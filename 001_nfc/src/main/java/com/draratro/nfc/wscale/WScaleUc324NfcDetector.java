/*
 * Recognises the UC-324NFC weighing scale on top of the base dynamic-tag detection: a tag whose
 * IDm passes matchIdm against WScaleUc324Nfc.IDM_MATCH is wrapped as that class, while null or any
 * other tag is returned as it came.
 */
package com.draratro.nfc.wscale;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.util.NfcLog;

/**
 * Detects the UC-324NFC weighing scale from an NFC dynamic tag.
 */
public class WScaleUc324NfcDetector extends NfcDynamicTagDetector {
    private static final String TAG = "WScaleUc324NfcDetector";
    @Override
    protected Class getTagClass() {
        return WScaleUc324Nfc.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        if (dynTag == null || !matchIdm(dynTag, WScaleUc324Nfc.IDM_MATCH)) {
            return dynTag;
        }
        WScaleUc324Nfc deviceTag = new WScaleUc324Nfc(dynTag);
        // Only the wrapped tag reaches callTagDetected.
        callTagDetected(deviceTag);
        return deviceTag;
    }
}
