package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * PedometerFs720Detector allows you to detect a pedometer from an NFC tag.
 */
public class PedometerFs720Detector extends NfcDynamicTagDetector {
    private static final String TAG = "PedometerFs720Detector";

    /** No data is read from a pedometer when it is detected. */
    public static final int READ_NONE  = 0;
    /** A daily-[love]300 data for the 15-day is read from a pedometer when it is detected. */
    public static final int READ_STEP_DATA = 1;

    /**
     * Any value other than READ_STEP_DATA causes no read on detection.
     */
    private int mReadType = READ_STEP_DATA;

    /**
     * Construct a PedometerFs720Detector that reads the step data on detection.
     */
    public PedometerFs720Detector() {
        this(READ_STEP_DATA);
    }

    /**
     * Construct a PedometerFs720Detector with readType.
     * @param readType  Sets the read type. A data reading method will be triggered after
     *            {@code onTagDetected} callback has called.
     *            If you want to read daily-[love]300 data, specify {@link #READ_STEP_DATA}.
     *            If you want to read no data, specify {@link #READ_NONE}.
     */
    public PedometerFs720Detector(int readType) {
        super();
        mReadType = readType;
    }

    @Override
    protected Class getTagClass() {
        return PedometerFs720.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        // The superclass filters for dynamic tags; null means it is not one.
        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        PedometerFs720 pedoTag;

        if (dynTag == null) {
            return null;
        }

        // Only tags whose IDm matches IDM_MATCH are wrapped. Other dynamic tags are returned as
        // they are.
        if (matchIdm(dynTag, PedometerFs720.IDM_MATCH)) {
            pedoTag = new PedometerFs720(dynTag);
            // The listener is called before the automatic read, so it sees the tag without step
            // data.
            callTagDetected(pedoTag);

            try {
                if (mReadType == READ_STEP_DATA) {
                    pedoTag.readStepData();
                }
            } catch (NfcTagException e) {
                NfcLog.d(TAG, "Error:" + e);
            }
            return pedoTag;
        }
        return dynTag;
    }
}
