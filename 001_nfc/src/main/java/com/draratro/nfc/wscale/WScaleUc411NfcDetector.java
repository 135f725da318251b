package com.draratro.nfc.wscale;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.util.NfcLog;

/**
 * Detects the UC-411NFC weighing scale from an NFC dynamic tag.
 */
public class WScaleUc411NfcDetector extends NfcDynamicTagDetector {
    private static final String TAG = "WScaleUc411NfcDetector";

    /**
     * Creates the detector with the values that NfcTagDetectorUtil passes; nothing is read from
     * the scale, so they are not used.
     */
    public WScaleUc411NfcDetector(int readType, int sequenceNum, int height, int age, boolean isMale) {
    }
    @Override
    protected Class getTagClass() {
        return WScaleUc411Nfc.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        // Without an IDm match, the base detector's result goes back unchanged and no detection is
        // reported. Only a match becomes the device tag, whatever values the constructor was
        // given.
        if (dynTag == null || !matchIdm(dynTag, WScaleUc411Nfc.IDM_MATCH)) {
            return dynTag;
        }
        WScaleUc411Nfc deviceTag = new WScaleUc411Nfc(dynTag);
        callTagDetected(deviceTag);
        return deviceTag;
    }
}
