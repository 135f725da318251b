package com.draratro.nfc;

import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * A class that searches for an NFC Dynamic Tag.
 */
public class NfcDynamicTagDetector extends Type3TagDetector {
    private static final String TAG = "NfcDynamicTagDetector";

    @Override
    protected Class getTagClass() {
        return NfcDynamicTag.class;
    }

    @Override
    protected NfcTag detect(final NfcTag tag) {
        NfcLog.d(TAG, "detect");

        // Do nothing if the detected tag class is a subclass of
        // the NfcDynamicTag class
        if (NfcDynamicTag.class.isAssignableFrom(tag.getClass())) {
            return tag;
        }

        // Return null if the detected tag class is not
        // a Type3Tag class or Type3Tag subclass
        if (!Type3Tag.class.isAssignableFrom(tag.getClass())) {
            return null;
        }

        // Cast to Type3Tag
        Type3Tag type3Tag = (Type3Tag) tag;

        // Specify a system code
        try {
            // A select failure means the tag does not answer this system code; returning null lets
            // the manager try the remaining detectors.
            type3Tag = type3Tag.select(NfcDynamicTag.SYSTEM_CODE);
        } catch (NfcTagException e) {
            return null;
        }

        NfcDynamicTag dynTag = new NfcDynamicTag(type3Tag);
        // The listener is told about the tag as soon as the system code matches, before any
        // subclass detector narrows it further.
        callTagDetected(dynTag);
        return dynTag;
    }

    /**
     * Uses an IDm included in the specified byte array to determine if there is
     * a matching IDm included in the device tag information.
     * @param tag Device tag information
     * @param data IDm included in the byte array picked up from the tag
     * @return True if there is a matching IDm or false if otherwise
     */
    protected static boolean matchIdm(final NfcTag tag, final byte[] data) {
        byte[] id = tag.getId();
        // data is compared with the tag id from offset 2, so data longer than id.length - 2 throws
        // ArrayIndexOutOfBoundsException; empty data always matches.
        for (int i = 0; i < data.length; i++) {
            if (id[2 + i] != data[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isDetectableAfterFailed(final NfcTag tag, final NfcTagDetector detector) {
        // After this detector fails, a later detector stays eligible only if the tag is already a
        // Dynamic Tag or the failed detector did not target Dynamic Tags.
        return NfcDynamicTag.class.isAssignableFrom(tag.getClass())
                || !NfcDynamicTag.class.isAssignableFrom(detector.getTagClass());
    }

}
