/*
 * Holds one AM500N record and carries it across a Parcel. PedometerData handles the common fields,
 * and this class adds total calorie, burning, distance, activity and modint seconds, and a METs
 * histogram. The subclass fields are written after the base fields and read back in the same
 * order.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * One record of the AM500N. Which fields a read fills depends on the read method; the others are
 * -1, and the METs histogram is null outside readMetsHistogram.
 */
public class PedometerAm500NData extends PedometerData implements Parcelable {
    private int mTotalCalorie;
    private int mBurning;
    private int mDistance;
    private int mActivitySec;
    private int mModintSec;
    private int[] mMetsHistogram;

    /**
     * Passes the five common values to PedometerData and stores the rest as given. The histogram
     * array is kept by reference, not copied.
     */
    protected PedometerAm500NData(Calendar date, int step, int activeStep, int calorie, int ex,
            int totalCalorie, int burning, int distance, int activitySec, int modintSec,
            int[] metsHistogram) {
        super(date, step, activeStep, calorie, ex);
        mTotalCalorie = totalCalorie;
        mBurning = burning;
        mDistance = distance;
        mActivitySec = activitySec;
        mModintSec = modintSec;
        mMetsHistogram = metsHistogram;
    }

    public int getTotalCalorie() {
        return mTotalCalorie;
    }

    public int getBurning() {
        return mBurning;
    }

    public int getDistance() {
        return mDistance;
    }

    public int getActivitySec() {
        return mActivitySec;
    }

    public int getModintSec() {
        return mModintSec;
    }

    public int[] getMetsHistogram() {
        return mMetsHistogram;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base fields must go first, because the Parcel constructor calls super(in) before
        // reading the fields below. Changing either order shifts every later value onto the wrong
        // field.
        super.writeToParcel(out, flags);
        out.writeInt(mTotalCalorie);
        out.writeInt(mBurning);
        out.writeInt(mDistance);
        out.writeInt(mActivitySec);
        out.writeInt(mModintSec);
        // writeIntArray accepts null, and createIntArray then returns null, so a record without a
        // histogram keeps a null histogram after the round trip.
        out.writeIntArray(mMetsHistogram);
    }

    public static final Parcelable.Creator<PedometerAm500NData> CREATOR =
            new Parcelable.Creator<PedometerAm500NData>() {
                public PedometerAm500NData createFromParcel(Parcel in) {
                    return new PedometerAm500NData(in);
                }

                public PedometerAm500NData[] newArray(int size) {
                    return new PedometerAm500NData[size];
                }
            };

    protected PedometerAm500NData(Parcel in) {
        super(in);
        mTotalCalorie = in.readInt();
        mBurning = in.readInt();
        mDistance = in.readInt();
        mActivitySec = in.readInt();
        mModintSec = in.readInt();
        mMetsHistogram = in.createIntArray();
    }
}
