package com.draratro.nfc.bpmonitor;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;

/**
 * Detect and set up the blood pressure monitor ( ES-H700D ).
 * <p>This class extends NfcDynamicTagDetector.</p>
 * <p>You can choose the action for when the detector connect to tag.</p>
 */
public class BpMonitorEsH700DDetector extends NfcDynamicTagDetector {//NOPMD
    private static final String TAG = "BpMonitorEsH700DDetector";
    
    /**
     * Change the behavior of the detector to do nothing.
     * <p>i.e. The default behavior of detector will not be applied.</p>
     */
    public static final int READ_NONE = 0;
    
    /**
     * Change the behavior of the detector to read all data from the monitor.
     */
    public static final int READ_DATA = 1;
    
    /**
     * Change the behavior of the detector to only read the newest data from the monitor.
     */
    public static final int READ_NEWEST_DATA = 2;
    
    private int mReadType = READ_DATA;
    
    /**
     * True means read every record. It is cleared for READ_NEWEST_DATA and when a target record is
     * given.
     */
    private boolean mReadAll = true;
    /**
     * The target fields below stay at zero and null unless the five-argument constructor sets
     * them.
     */
    private int mSequenceNum = 0;
    private int mSystolicPressure = 0;
    private int mDiastolicPressure = 0;
    private int mPulseRate = 0;
    private Calendar mDate = null;
    
    /**
     * Prepare detector to read all data from monitor when a tag is detected.
     */
    public BpMonitorEsH700DDetector() {
        
    }
    
    /**
     * Prepare detector to read data from monitor when a tag is detected.
     * @param readType control what kind of data will be read
     */
    public BpMonitorEsH700DDetector(int readType) {
        this.mReadType = readType;
        // Any readType other than READ_NEWEST_DATA keeps mReadAll true, including READ_NONE.
        if (readType == READ_NEWEST_DATA) {
            this.mReadAll = false;
        }
    }
    
    /**
     * Change the behavior of the detector.
     * When a tag is detected, the detector will read the data from the tag
     * that match with the pressure, pulse and date information specified here.
     * 
     * @param sequenceNum Target sequence number
     * @param systolicPressure Target systolic pressure value
     * @param diastolicPressure Target diastolic pressure value
     * @param pulseRate Target pulse rate value
     * @param date Target date
     * @throws IllegalArgumentException If invalid parameters are set
     */
    public BpMonitorEsH700DDetector(int sequenceNum, int systolicPressure,
            int diastolicPressure, int pulseRate, Calendar date)
                    throws IllegalArgumentException {
        // Limits: sequence and systolic 0 to 65535, diastolic and pulse 0 to 255, and a date is
        // required.
        if ((sequenceNum < 0) || (sequenceNum > 0xffff)
                || (systolicPressure < 0) || (systolicPressure > 0xffff)
                || (diastolicPressure < 0) || (diastolicPressure > 0xff)
                || (pulseRate < 0) || (pulseRate > 0xff) || (date == null)) {
            throw new IllegalArgumentException();
        }
        this.mReadType = READ_DATA;
        // A targeted read is READ_DATA with mReadAll false, set apart from read-newest by the
        // non-null target date.
        this.mReadAll = false;
        
        this.mSequenceNum = sequenceNum;
        this.mSystolicPressure = systolicPressure;
        this.mDiastolicPressure = diastolicPressure;
        this.mPulseRate = pulseRate;
        this.mDate = date;
    }

    @Override
    protected Class getTagClass() {
        return BpMonitorEsH700D.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag)super.detect(tag);
        // If the base detector does not recognise the tag, this returns null and nothing is read.
        if (dynTag == null) {
            return null;
        }
        if (matchIdm(dynTag, BpMonitorEsH700D.IDM_MATCH)) {
            BpMonitorEsH700D bpTag = new BpMonitorEsH700D(dynTag);
            // The listener is told about the tag before any reading starts, so it is called even
            // when the read then fails.
            callTagDetected(bpTag);
            if ((this.mReadType == READ_DATA) || (this.mReadType == READ_NEWEST_DATA)) {
                try {
                    bpTag.readBloodPressureData(this.mReadAll, this.mSequenceNum,
                            this.mSystolicPressure, this.mDiastolicPressure,
                            this.mPulseRate, this.mDate, false, false, null);
                } catch (NfcTagException e) {
                    NfcLog.d(TAG, "Error:" + e);
                }
            }
            return bpTag;
        } else {
            // A dynamic tag that does not match this monitor's IDm is handed back unchanged.
            return dynTag;
        }
    }
}
