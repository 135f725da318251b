package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * The {@link NfcDynamicTagDetector} implementation for {@link PedometerJp700}.
 * <P>
 * Depending on the read type, step data is read right after the tag is detected.
 */
public class PedometerJp700Detector extends NfcDynamicTagDetector {
    private static final String TAG = "PedometerJp700Detector";
    /** Indicates this tag reads nothing after NFC touches */
    public static final int READ_NONE = 0;

    /** Indicates this tag reads step data after NFC touches */
    public static final int READ_STEP_DATA = 1;

    /**
     * Any value other than READ_STEP_DATA, including unknown values, skips the read.
     */
    private int mReadType = READ_STEP_DATA;

    public PedometerJp700Detector() {
        this(READ_STEP_DATA);
    }

    /**
     * Creates {@link PedometerJp700Detector}
     * 
     * @param readType
     *            flag whether to read data or not
     * @see #READ_NONE
     * @see #READ_STEP_DATA
     */
    public PedometerJp700Detector(int readType) {
        super();
        mReadType = readType;
    }

    @Override
    protected Class getTagClass() {
        return PedometerJp700.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        if (dynTag == null)
            return null;

        // Only the three known IDm patterns produce a PedometerJp700. Any other tag is returned as
        // the plain dynamic tag.
        if (matchIdm(dynTag, PedometerJp700.IDM_MATCH_J)
                || matchIdm(dynTag, PedometerJp700.IDM_MATCH_E)
                || matchIdm(dynTag, PedometerJp700.IDM_MATCH_U)) {
            PedometerJp700 pedoTag = new PedometerJp700(dynTag);
            // Listeners are notified before the read, so the tag they receive has no step data
            // yet.
            callTagDetected(pedoTag);
            if (mReadType == READ_STEP_DATA) {
                try {

                    pedoTag.readStepData();
                } catch (NfcTagException e) {
                    NfcLog.d(TAG, "Error:" + e);
                }
            }
            return pedoTag;
        }
        // A non-matching tag is passed on unchanged rather than as null.
        return dynTag;
    }
}
