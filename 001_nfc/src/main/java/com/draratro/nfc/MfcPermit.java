package com.draratro.nfc;

/**
 * The MFC permits that a detector class (and its subclasses) needs to use FeliCa.
 */
public class MfcPermit {
    private final Class<?> mDetectorClass;
    private final String[] mPermits;

    /**
     * Creates a permit.
     * @param detectorClass the class of the detectors that use the permits
     * @param permits the MFC permit strings given to activate FeliCa
     */
    public MfcPermit(final Class<?> detectorClass, final String[] permits) {
        mDetectorClass = detectorClass;
        // The array is stored as given, not copied, so a later change by the caller changes the
        // permits returned here.
        mPermits = permits;
    }

    /** @return the class of the detectors that use the permits */
    public Class<?> getDetectorClass() {
        return mDetectorClass;
    }

    /** @return the MFC permit strings */
    public String[] getPermits() {
        return mPermits;
    }
}
