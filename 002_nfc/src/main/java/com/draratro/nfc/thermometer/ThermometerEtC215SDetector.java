package com.draratro.nfc.thermometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * A class to detect NFC thermometer.
 * <p>
 * This detector creates a {@link ThermometerEtC215S} object and reads measured data. It can also set a
 * listener to wait for the thermometer to be detected. When detected, reading of measured data is started
 * automatically depending on the reading method.
 * </p>
 * <p>
 * Listener to be set by {@link #setDetectListener(NfcTag.DetectListener)} will be called when the thermometer is
 * detected. You can retrieve the {@link ThermometerEtC215S} object through
 * {@link NfcTag.DetectEvent#getDetectedTag()} of {@link NfcTag.DetectEvent} passed to
 * {@link NfcTag.DetectListener#onDetected(NfcTag.DetectEvent)}.
 * </p>
 * 
 */
public class ThermometerEtC215SDetector extends NfcDynamicTagDetector {
    /** log tag. */
    private static final String TAG = "ThermometerEtC215SDetector";

    /** Normal thermometer detection start */
    public static final int READ_NONE = 0;
    /** Detection start and data reading */
    public static final int READ_DATA = 1;
    /** Detection start and data reading(New) */
    public static final int READ_NEWEST_DATA = 2;

    // detector mode
    /** Reading method */
    private int mReadType = READ_DATA;

    /**
     * <p>
     * Instantiates a new thermometer detector.
     * </p>
     * <p>
     * Default constructor. When a thermometer is detected, the listener which is set by
     * {@link #setDetectListener(NfcTag.DetectListener)} will be called. After its call, reading of all measured data
     * starts automatically.
     * </p>
     */
    public ThermometerEtC215SDetector() {
    }

    /**
     * Instantiates a new thermometer detector.
     * 
     * @param readType Reading method; {@link #READ_NONE}, {@link #READ_DATA} or {@link #READ_NEWEST_DATA}
     * @see #ThermometerEtC215SDetector()
     */
    public ThermometerEtC215SDetector(int readType) {
        mReadType = readType;
    }

    @Override
    protected Class getTagClass() {
        return ThermometerEtC215S.class;
    }

    @Override
    protected NfcTag detect(final NfcTag tag) {
        NfcLog.d(TAG, "detect");
        final NfcDynamicTag dynTag = (NfcDynamicTag)super.detect(tag);
        if (dynTag == null) {
            return null;
        }

        // Detected the thermometer
        if (matchIdm(dynTag, ThermometerEtC215S.IDM_MATCH)) {
            // The listener is called before reading starts. Any read error is only logged, and the
            // tag is still returned.
            final ThermometerEtC215S thermTag = new ThermometerEtC215S(dynTag);
            callTagDetected(thermTag);

            if(mReadType == READ_DATA || mReadType == READ_NEWEST_DATA) {
                try {
                    if (mReadType == READ_NEWEST_DATA) {
                        // For the newest read, zeros and a null date are passed instead of a
                        // previous position. The full read uses the no-argument overload.
                        thermTag.readThermometerData(0, 0, null, false, false);
                    }
                    else {//READ_DATA
                        thermTag.readThermometerData();
                    }
                } catch (NfcTagException e) {
                    // A read failure does not stop detection. The caller still receives the
                    // thermometer tag.
                    NfcLog.d(TAG, "Error:" + e);
                }
            }

            return thermTag;
        }

        // A tag whose IDm does not match is returned as the plain dynamic tag, not as a
        // thermometer.
        return dynTag;
    }
}
