package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * PedometerAm500NDetector allows you to detect an AM500N pedometer from an NFC tag.
 */
public class PedometerAm500NDetector extends NfcDynamicTagDetector {
    private static final String TAG = "PedometerAm500NDetector";

    /** No data is read from a pedometer when it is detected. */
    public static final int READ_NONE = 0;
    /** The step data for the 15-day is read from a pedometer when it is detected. */
    public static final int READ_STEP_DATA = 1;

    /** Any value other than READ_STEP_DATA causes no read on detection. */
    private int mReadType = READ_STEP_DATA;

    /**
     * Construct a PedometerAm500NDetector that reads the step data on detection.
     */
    public PedometerAm500NDetector() {
        this(READ_STEP_DATA);
    }

    /**
     * Construct a PedometerAm500NDetector with readType.
     * @param readType {@link #READ_STEP_DATA} or {@link #READ_NONE}
     */
    public PedometerAm500NDetector(int readType) {
        // No check is made, so any value other than READ_STEP_DATA behaves like READ_NONE.
        mReadType = readType;
    }

    @Override
    protected Class getTagClass() {
        return PedometerAm500N.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        if (dynTag == null) {
            return null;
        }
        // Another dynamic tag is returned unchanged rather than dropped.
        if (!matchIdm(dynTag, PedometerAm500N.IDM_MATCH)) {
            return dynTag;
        }
        PedometerAm500N pedoTag = new PedometerAm500N(dynTag);
        // Detection is reported before the read, and stays reported even if the read then fails.
        callTagDetected(pedoTag);
        if (mReadType == READ_STEP_DATA) {
            try {
                pedoTag.readStepData();
            } catch (NfcTagException e) {
                // A failed read is only logged; the tag is still returned.
                NfcLog.d(TAG, "Error:" + e);
            }
        }
        return pedoTag;
    }
}
