package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * PedometerFs720Data has two-minute data.
 */
public class PedometerFs720Data extends PedometerData implements Parcelable {

    /**
     * -1 marks a field the producing read did not fill. Which fields are filled depends on the
     * read method.
     */
    private int mTotalCalorie;
    private int mActivityAmount;
    private int mFrequency;
    private int mModintSec;

    /**
     * Create a new PedometerFs720Data.
     * @param date Calendar date to be set.
     * @param step step data to be set.
     * @param activeStep activeStep data to be set.
     * @param calorie calorie data to be set.
     * @param ex ex data to be set.
     * @param totalCalorie totalCalorie data to be set.
     * @param activityAmount activityAmount data to be set.
     * @param frequency frequency data to be set.
     * @param modintSec modintSec data to be set.
     */
    protected PedometerFs720Data(Calendar date, int step, int activeStep, int calorie, int ex,
            int totalCalorie, int activityAmount, int frequency, int modintSec) {
        // activeStep carries step2 for the long daily reads.
        super(date, step, activeStep, calorie, ex);
        mTotalCalorie = totalCalorie;
        mActivityAmount = activityAmount;
        mFrequency = frequency;
        mModintSec = modintSec;
    }

    /**
     * Gets the active calorie of the Pedometer.
     * @return The active calorie of the PedometerFs720.
     */
    public int getActiveCalorie() {
        // The active calorie is the base calorie field; the total is stored separately.
        return getCalorie();
    }

    /**
     * Gets the total calorie of the PedometerFs720.
     * @return The total calorie of the PedometerFs720.
     */
    public int getTotalCalorie() {
        return mTotalCalorie;
    }

    /**
     * Gets the activity amount of the PedometerFs720.
     * @return The activity amount of the PedometerFs720.
     */
    public int getActivityAmount() {
        return mActivityAmount;
    }

    /**
     * Gets the frequency of the PedometerFs720.
     * @return The frequency of the PedometerFs720.
     */
    public int getFrequency() {
        return mFrequency;
    }

    /**
     * Gets the modint second of the PedometerFs720.
     * @return The modint second of the PedometerFs720.
     */
    public int getModintSec() {
        return mModintSec;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match the Parcel constructor.
        super.writeToParcel(out, flags);
        out.writeInt(mTotalCalorie);
        out.writeInt(mActivityAmount);
        out.writeInt(mFrequency);
        out.writeInt(mModintSec);
    }

    /**
     * Defines creator to implement Parcelable.
     */
    public static final Parcelable.Creator<PedometerFs720Data> CREATOR =
                new Parcelable.Creator<PedometerFs720Data>() {
        public PedometerFs720Data createFromParcel(Parcel in) {
            return new PedometerFs720Data(in);
        }

        public PedometerFs720Data[] newArray(int size) {
            return new PedometerFs720Data[size];
        }
    };

    /**
     * Constructor for NFC to implement Parcelable.
     * @param in the parcel to receive the object.
     */
    protected PedometerFs720Data(Parcel in) {
        // Reads the fields in the order writeToParcel wrote them.
        super(in);
        mTotalCalorie = in.readInt();
        mActivityAmount = in.readInt();
        mFrequency = in.readInt();
        mModintSec = in.readInt();
    }

}
