package com.draratro.nfc.pulseoximeter;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;

/**
 * <p>
 * A class to detect NFC pulse oximeter.
 * </p>
 * <p>
 * This detector creates a {@link PulseOximeterZsNs05} object and reads measured data. It can also set a
 * listener to wait for the pulse oximeter to be detected. When detected, reading of measured data is started
 * automatically depending on the reading method.
 * </p>
 * <p>
 * Listener to be set by {@link #setDetectListener(NfcTag.DetectListener)} will be called when the pulse oximeter is
 * detected. You can retrieve the {@link PulseOximeterZsNs05} object through
 * {@link NfcTag.DetectEvent#getDetectedTag()} of {@link NfcTag.DetectEvent} passed to
 * {@link NfcTag.DetectListener#onDetected(NfcTag.DetectEvent)}.
 * </p>
 * 
 */
public class PulseOximeterZsNs05Detector extends NfcDynamicTagDetector {
    /** log tag. */
    private static final String TAG = "PulseOximeterZsNs05Detector";

    /** Normal pulse oximeter detection start */
    public static final int READ_NONE = 0;
    /** Detection start and data reading */
    public static final int READ_DATA = 1;
    /** Detection start and data reading(New) */
    public static final int READ_NEWEST_DATA = 2;

    // ---------------------------------------------------------
    // Class member variable

    /** Reading method */
    private int mReadType = READ_DATA;

    /** Sequential number of the newest measured data that has already been read before. */
    private int mSequenceNum = 0;

    /** SpO2; Molecular oxygen saturation */
    private int mSpO2 = 0;
    /** Pulse rate [times/min] */
    private int mPulseRate = 0;
    /** Measured date of the data that has already been read before. */
    private Calendar mDate = null;

    // ---------------------------------------------------------
    // Class method

    /**
     * <p>
     * Instantiates a new pulse oximeter detector.
     * </p>
     * <p>
     * Default constructor. When a pulse oximeter is detected, the listener which is set by
     * {@link #setDetectListener(NfcTag.DetectListener)} will be called. After its call, reading of all measured data
     * starts automatically.
     * </p>
     */
    public PulseOximeterZsNs05Detector() {
    }

    /**
     * Instantiates a new pulse oximeter detector.
     * 
     * @param readType Reading method; {@link #READ_NONE}, {@link #READ_DATA} or {@link #READ_NEWEST_DATA}
     * @see #PulseOximeterZsNs05Detector()
     */
    public PulseOximeterZsNs05Detector(int readType) {
        mReadType = readType;
        mSequenceNum = 0;
        mSpO2 = 0;
        mPulseRate = 0;
        mDate = null;
    }

    /**
     * <p>
     * Instantiates a new pulse oximeter detector.
     * </p>
     * <p>
     * When a pulse oximeter is detected, measured data are read relative to the last read data given by
     * {@code sequenceNum}, {@code spO2}, {@code pulseRate} and {@code date}.
     * </p>
     * 
     * @param sequenceNum Sequential number
     * @param spO2 SpO2; Molecular oxygen saturation
     * @param pulseRate Pulse rate [times/min]
     * @param date Measured date
     * @throws IllegalArgumentException Argument is wrong
     * @see #PulseOximeterZsNs05Detector()
     */
    public PulseOximeterZsNs05Detector(final int sequenceNum, final int spO2, final int pulseRate, final Calendar date)
            throws IllegalArgumentException {
        // The ranges match the documented limits. The sequence number is 0 to 0xFFFF and SpO2 is 0
        // to 1000 in tenths of a percent, so 1000 means 100.0%. A null date is rejected because
        // detect() uses a non-null mDate to choose the incremental read.
        if (sequenceNum < 0 || sequenceNum > 0xFFFF || //
                spO2 < 0 || spO2 > 1000 || //
                pulseRate < 0 || date == null) {
            throw new IllegalArgumentException();
        }

        // This constructor always forces READ_DATA, so the supplied last-read values are actually
        // used on detection.
        mReadType = READ_DATA;
        mSequenceNum = sequenceNum;
        mSpO2 = spO2;
        mPulseRate = pulseRate;
        mDate = date;
    }

    @Override
    protected Class getTagClass() {
        return PulseOximeterZsNs05.class;
    }

    @Override
    protected NfcTag detect(final NfcTag tag) {
        NfcLog.d(TAG, "detect");
        // The superclass returns null when the tag is not a dynamic tag of interest. Only a
        // non-null result is tested against the pulse oximeter IDm.
        final NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        if (dynTag == null) {
            return null;
        }

        // Detected the pulse oximeter
        if (matchIdm(dynTag, PulseOximeterZsNs05.IDM_MATCH)) {
            final PulseOximeterZsNs05 spO2Tag = new PulseOximeterZsNs05(dynTag);
            // The listener is notified before any data is read, so it receives the tag while reads
            // are still pending.
            callTagDetected(spO2Tag);

            if (mReadType == READ_DATA || mReadType == READ_NEWEST_DATA) {
                try {
                    if (mReadType == READ_NEWEST_DATA) {
                        // For the newest read, zero values and a null date are passed in place of
                        // a last-read position.
                        spO2Tag.readPulseOximeterData(0, 0, 0, null, false, false);
                    } else {// READ_DATA
                        // A non-null mDate is only set by the four-argument constructor. With it,
                        // reading resumes relative to the given last-read data. Otherwise all data
                        // is read.
                        if (mDate != null) {
                            spO2Tag.readPulseOximeterData(mSequenceNum, mSpO2, mPulseRate, mDate, false, false);
                        } else {
                            spO2Tag.readPulseOximeterData();
                        }
                    }
                } catch (NfcTagException e) {
                    NfcLog.d(TAG, "Error:" + e);
                }
            }

            return spO2Tag;
        }

        // A dynamic tag whose IDm does not match is passed back unchanged, so other detectors can
        // still handle it.
        return dynTag;
    }
}
