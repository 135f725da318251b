package com.draratro.nfc.glucosemeter;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;

/**
 * Detect and set up the glucose meter ( ms-FR201 ).
 * <p>This class extends NfcDynamicTagDetector.</p>
 * <p>You can choose the action for when the detector connect to tag.</p>
 */
public class GlucoseMeterMsFr201Detector extends NfcDynamicTagDetector {//NOPMD
    private static final String TAG = "GlucoseMeterMsFr201Detector";
    
    /**
     * Change the behavior of the detector to do nothing.
     * <p>i.e. The default behavior of detector will not be applied.</p>
     */
    public static final int READ_NONE = 0;
    
    /**
     * Change the behavior of the detector to read data from the meter.
     * <p>It uses the target information specified with
     * {@see #GlucoseMeterMsFr201Detector(int, int, Calendar)} if set,
     * or reads all data if not specified.</p>
     */
    public static final int READ_DATA = 1;
    
    /**
     * Change the behavior of the detector to only read the newest data from the meter.
     */
    public static final int READ_NEWEST_DATA = 2;
    
    private int mReadType = READ_DATA;
    
    private int mSequenceNum = 0;
    private int mGlucoseValue = 0;
    /**
     * A null date means no target record was given; detect() relies on this when reading.
     */
    private Calendar mDate = null;
    
    /**
     * Prepare detector to read data from meter when a tag is detected.
     * <p>It will read all data from the meter.</p>
     */
    public GlucoseMeterMsFr201Detector() {
        
    }
    
    /**
     * Prepare detector to read data from meter when a tag is detected.
     * @param readType control what kind of data will be read
     */
    public GlucoseMeterMsFr201Detector(int readType) {
        // The target fields are reset so that READ_DATA through this constructor reads all
        // records.
        this.mReadType = readType;
        this.mSequenceNum = 0;
        this.mGlucoseValue = 0;
        this.mDate = null;
    }
    
    /**
     * Change the behavior of the detector.
     * When a tag is detected, the detector will read data from the meter
     * using the target information specified here.
     * 
     * @param sequenceNum Target sequence number
     * @param glucoseValue Target glucose value
     * @param date Target date
     * @throws IllegalArgumentException If invalid parameters are set
     */
    public GlucoseMeterMsFr201Detector(int sequenceNum, int glucoseValue, Calendar date)
                    throws IllegalArgumentException {
        // Limits: sequence number 0 to 65535, glucose value 0 to 1023, and a date is required.
        if ((sequenceNum < 0) || (sequenceNum > 0xffff)
                || (glucoseValue < 0) || (glucoseValue > 1023) || (date == null)) {
            throw new IllegalArgumentException();
        }
        this.mReadType = READ_DATA;
        
        this.mSequenceNum = sequenceNum;
        this.mGlucoseValue = glucoseValue;
        this.mDate = date;
    }

    @Override
    protected Class getTagClass() {
        return GlucoseMeterMsFr201.class;
    }

    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag dynTag = (NfcDynamicTag)super.detect(tag);
        if (dynTag == null) {
            return null;
        }
        if (matchIdm(dynTag, GlucoseMeterMsFr201.IDM_MATCH)) {
            GlucoseMeterMsFr201 gluTag = new GlucoseMeterMsFr201(dynTag);
            callTagDetected(gluTag);
            if ((this.mReadType == READ_DATA) || (this.mReadType == READ_NEWEST_DATA)) {
                try {
                    // READ_NEWEST_DATA is handled first and passes zero targets with a null date.
                    if (this.mReadType == READ_NEWEST_DATA) {
                        // newest: no target data
                        gluTag.readGlucoseData(0, 0, null);
                    } else {
                        // The date alone decides whether the target values are used; the sequence
                        // and glucose values are not checked.
                        if (this.mDate != null) {
                            // target data given
                            gluTag.readGlucoseData(
                                    this.mSequenceNum, this.mGlucoseValue, this.mDate);
                        } else {
                            // no target data: read all
                            gluTag.readGlucoseData();
                        }
                    }
                } catch (NfcTagException e) {
                    // A read error is only logged, and the tag is still returned to the caller.
                    NfcLog.d(TAG, "Error:" + e);
                }
            }
            return gluTag;
        }
        // A tag whose IDm does not match is returned as the plain dynamic tag.
        return dynTag;
    }
}
