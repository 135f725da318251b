package com.draratro.nfc.pulseoximeter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * <p>
 * A class to indicate measured data obtained from local NFC pulse oximeter.
 * </p>
 * 
 * @see PulseOximeterZsNs05
 * 
 */
public class PulseOximeterZsNs05Data extends PulseOximeterData implements Parcelable {
    /**
     * The marking is a bit set tested against MARK_DATA_NOT_STABLE and MARK_CLOCK_NOT_ADJUSTED.
     * More than one bit may be set at once.
     */
    private int mSequenceNum;
    private int mPi;
    private int mMarking;

    /** Marking : Data is not stable */
    public static final int MARK_DATA_NOT_STABLE = (1 << 0);
    /** Marking : Clock is not adjusted */
    public static final int MARK_CLOCK_NOT_ADJUSTED = (1 << 4);

    /**
     * Instantiates a new pulse oximeter data.
     * 
     * @param date Measured date.
     * @param spO2 Molecular oxygen saturation. Maximum value is 1000 (100.0%).
     * @param pulseRate Pulse rate [times/min].
     * @param sequenceNum Sequential number. From {@code 0x0000} to {@code 0xFFFF}
     * @param pi Intensity of pulsation.
     * @param marking Marking
     */
    protected PulseOximeterZsNs05Data(final Calendar date, final int spO2, final int pulseRate,
            final int sequenceNum, final int pi, final int marking) {
        super(date, spO2, pulseRate);
        mSequenceNum = sequenceNum;
        mPi = pi;
        mMarking = marking;
    }

    /**
     * <p>
     * Gets the sequential number.
     * </p>
     * <p>
     * From {@code 0x0000} to {@code 0xFFFF}.
     * </p>
     * 
     * @return the sequential number
     */
    public int getSequenceNum() {
        return mSequenceNum;
    }

    /**
     * Gets intensity of pulsation.
     * 
     * @return the intensity of pulsation
     */
    public int getPi() {
        return mPi;
    }

    /**
     * Gets the marking.
     * 
     * @return the marking
     */
    public int getMarking() {
        return mMarking;
    }

    // ----------------------------------------------------------------------
    // Implementation of Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The superclass fields are written first, so the constructor reading from a parcel must
        // call super(in) before reading these three ints, in this same order.
        super.writeToParcel(out, flags);

        // The sequence number, PI and marking are written as three ints. Any reorder or addition
        // here must be mirrored in the parcel constructor.
        out.writeInt(mSequenceNum);
        out.writeInt(mPi);
        out.writeInt(mMarking);
    }

    /**
     * Android requires this public static CREATOR field to rebuild the object on the receiving
     * side of a parcel.
     */
    public static final Parcelable.Creator<PulseOximeterZsNs05Data> CREATOR = new Parcelable.Creator<PulseOximeterZsNs05Data>() {
        public PulseOximeterZsNs05Data createFromParcel(final Parcel in) {
            return new PulseOximeterZsNs05Data(in);
        }

        public PulseOximeterZsNs05Data[] newArray(final int size) {
            return new PulseOximeterZsNs05Data[size];
        }
    };

    /**
     * Instantiates a new pulse oximeter data.
     * 
     * @param in the parcel to read from
     */
    protected PulseOximeterZsNs05Data(final Parcel in) {
        super(in);

        // The fields are read in the exact order writeToParcel wrote them. A mismatch would shift
        // every later value.
        mSequenceNum = in.readInt();
        mPi = in.readInt();
        mMarking = in.readInt();
    }
}
