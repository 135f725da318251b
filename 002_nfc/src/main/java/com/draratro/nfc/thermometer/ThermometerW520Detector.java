package com.draratro.nfc.thermometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;

/**
 * <p>
 * A class to detect W520 NFC thermometer.
 * </p>
 * <p>
 * This detector creates a {@link ThermometerW520} object and reads measured data. It can also set a
 * listener to wait for the thermometer to be detected. When detected, reading of measured data is started
 * automatically depending on the reading method.
 * </p>
 * <p>
 * Listener to be set by {@link #setDetectListener(NfcTag.DetectListener)} will be called when the thermometer is
 * detected. You can retrieve the {@link ThermometerW520} object through
 * {@link NfcTag.DetectEvent#getDetectedTag()} of {@link NfcTag.DetectEvent} passed to
 * {@link NfcTag.DetectListener#onDetected(NfcTag.DetectEvent)}.
 * </p>
 * 
 */
public class ThermometerW520Detector extends NfcDynamicTagDetector {
    /** log tag. */
    private static final String TAG = "ThermometerW520Detector";

    /** Normal thermometer detection start */
    public static final int READ_NONE = 0;
    /** Detection start and data reading */
    public static final int READ_DATA = 1;
    /** Detection start and data reading(New) */
    public static final int READ_NEWEST_DATA = 2;

    // ---------------------------------------------------------
    // Class member variable

    /** Reading method */
    private int mReadType = READ_DATA;

    /**
     * After this date, automatically read measured data starts.
     */
    private Calendar mDateAfter = null;

    // ---------------------------------------------------------
    // Class method

    /**
     * <p>
     * Instantiates a new thermometer detector.
     * </p>
     * <p>
     * Default constructor. All measured data are read when a thermometer is detected.
     * </p>
     */
    public ThermometerW520Detector() {
    }

    /**
     * Instantiates a new thermometer detector.
     * 
     * @param readType Reading method; {@link #READ_NONE}, {@link #READ_DATA} or {@link #READ_NEWEST_DATA}
     */
    public ThermometerW520Detector(int readType) {
        mReadType = readType;
        mDateAfter = null;
    }

    /**
     * <p>
     * Instantiates a new thermometer detector.
     * </p>
     * <p>
     * After the date set as the argument, automatically read measured data starts.
     * </p>
     * 
     * @param date Date
     */
    public ThermometerW520Detector(final Calendar date) {
        // Supplying a date always implies READ_DATA, so the date is used on detection even though
        // a read type cannot be given here.
        mReadType = READ_DATA;
        mDateAfter = date;
    }

    @Override
    protected Class getTagClass() {
        return ThermometerW520.class;
    }

    @Override
    protected NfcTag detect(final NfcTag tag) {
        NfcLog.d(TAG, "detect");
        final NfcDynamicTag dynTag = (NfcDynamicTag)super.detect(tag);
        if (dynTag == null) {
            return null;
        }

        // Detected the thermometer
        if (matchIdm(dynTag, ThermometerW520.IDM_MATCH)) {
            final ThermometerW520 thermTag = new ThermometerW520(dynTag);
            callTagDetected(thermTag);

            if(mReadType == READ_DATA || mReadType == READ_NEWEST_DATA) {
                try {
                    if (mReadType == READ_NEWEST_DATA) {
                        // READ_NEWEST_DATA passes a null date. This is different from READ_DATA
                        // with no date set, which calls the no-argument overload instead.
                        thermTag.readThermometerData(null);
                    }
                    else {//READ_DATA
                        // mDateAfter is non-null only when it was given to the Calendar
                        // constructor, so the default and read-type constructors read all data.
                        if (mDateAfter != null) {
                            thermTag.readThermometerData(mDateAfter);
                        }
                        else {
                            thermTag.readThermometerData();
                        }
                    }
                } catch (NfcTagException e) {
                    // Exceptions from reading are only logged, so detection still succeeds and the
                    // tag is returned.
                    NfcLog.d(TAG, "Error:" + e);
                }
            }

            return thermTag;
        }

        // A tag that is not a W520 is returned unchanged as the dynamic tag.
        return dynTag;
    }
}
