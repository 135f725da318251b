package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * Detect and set up the pedometer ( MT-KT02 ).
 * <p>This class extends NfcDynamicTagDetector.</p>
 * <p>You can choose the action for when the detector connect to tag.</p>
 */
public class PedometerMtKt02Detector extends NfcDynamicTagDetector {//NOPMD
    private static final String TAG = "PedometerMtKt02Detector";
    
    /**
     * Change the behavior of the detector to do nothing.
     * <p>i.e. The default behavior of detector will not be applied.</p>
     */
    public static final int READ_NONE = 0;
    
    /**
     * Change the behavior of the detector to read step data from the pedometer.
     */
    public static final int READ_STEP_DATA = 1;
    
    /**
     * Change the behavior of the detector to read hourly data from the pedometer.
     */
    public static final int READ_HOURLY_DATA = 2;
    
    private int mReadType = READ_STEP_DATA;
    
    /**
     * The default of 0 is passed through to readStepData as is.
     */
    private int mMaxDays = 0;
    
    /**
     * Prepare detector to read data from pedometer when a tag is detected.
     * <p>It will read step data from the pedometer.</p>
     */
    public PedometerMtKt02Detector() {
        this(READ_STEP_DATA, 0);
    }
    
    /**
     * Prepare detector to read data from pedometer when a tag is detected.
     * @param readType control what kind of data will be read
     * @param maxDays max days to go back
     */
    public PedometerMtKt02Detector(int readType, int maxDays) {
        this.mReadType = readType;
        this.mMaxDays = maxDays;
    }

    @Override
    protected Class getTagClass() {
        return PedometerMtKt02.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag)super.detect(tag);
        if (dynTag == null) {
            return null;
        }
        if (matchIdm(dynTag, PedometerMtKt02.IDM_MATCH)) {
            PedometerMtKt02 pedoTag = new PedometerMtKt02(dynTag);
            callTagDetected(pedoTag);
            // With any readType other than the two read modes, including READ_NONE, nothing is
            // read.
            try {
                if (this.mReadType == READ_STEP_DATA) {
                    pedoTag.readStepData(this.mMaxDays, false);
                } else if (this.mReadType == READ_HOURLY_DATA) {
                    // The same read call as for step data, with the flag set to true to choose
                    // hourly data.
                    pedoTag.readStepData(this.mMaxDays, true);
                }
            } catch (NfcTagException e) {
                // A read error is only logged; the matched tag is still returned.
                NfcLog.d(TAG, "Error:" + e);
            }
            return pedoTag;
        } else {
            return dynTag;
        }
    }
}
