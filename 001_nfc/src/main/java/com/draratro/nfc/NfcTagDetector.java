package com.draratro.nfc;

import com.draratro.nfc.util.NfcLog;

/**
 * A class that searches for tags detected by NfcTagManager.
 */
public class NfcTagDetector {
    private static final String TAG = "NfcTagDetector";

    /**
     * Constructs an NfcTagDetector.
     */
    protected NfcTagDetector() {
    }

    /**
     * Returns the class of the tag to be detected.
     * @return by default, returns NfcTag.class
     */
    protected Class getTagClass() {
        // The manager offers a tag to a detector only if the current tag class is the same as, or
        // a superclass of, this class.
        return NfcTag.class;
    }

    /**
     * This method is called when the tag is detected by getTagClass. It tries
     * to convert the detected tag to a device tag (e.g. converted to subclass
     * of Type3Tag).
     * @param tag Unspecified tag type to be specified (detected)
     * @return Device tag type generated using NfcTag subclass information
     */
    protected NfcTag detect(final NfcTag tag) {
        NfcLog.d(TAG, "detect");
        // The default detection accepts any tag unchanged.
        return tag;
    }

    /**
     * Returns whether or not the tag that has been detected by the specified
     * tag detector is detectable as the NFC tag detector.
     * @param tag Unspecified tag type to be specified (detected)
     * @param detector An NfcTagDetector class
     * @return Default return value <b>true</b>
     */
    protected boolean isDetectableAfterFailed(final NfcTag tag, final NfcTagDetector detector) {
        // By default, a failure of an earlier detector never excludes this one.
        return true;
    }

    /** calls TagListener.tagDetected. */
    protected void callTagDetected(final NfcTag tag) {
        tag.callTagDetected();
    }
}
