package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.util.NfcParcel;

import java.util.Calendar;

/**
 * One record of a pedometer: its date, steps, active steps, calorie and exercise (ex).
 * A field that the device does not give is -1.
 */
public class PedometerData implements Parcelable {
    private Calendar mDate;
    private int mStep;
    private int mActiveStep;
    private int mCalorie;
    private int mEx;

    /**
     * Creates a record.
     * @param date the date of the record
     * @param step the steps
     * @param activeStep the active steps
     * @param calorie the calorie
     * @param ex the exercise
     */
    protected PedometerData(Calendar date, int step, int activeStep, int calorie, int ex) {
        // The Calendar is kept as given, not copied.
        mDate = date;
        mStep = step;
        mActiveStep = activeStep;
        mCalorie = calorie;
        mEx = ex;
    }

    public Calendar getDate() {
        // The Calendar itself is returned, so a change by the caller changes the record.
        return mDate;
    }

    public int getStep() {
        return mStep;
    }

    public int getActiveStep() {
        return mActiveStep;
    }

    public int getCalorie() {
        return mCalorie;
    }

    public int getEx() {
        return mEx;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the Parcel layout: the Parcel constructor reads the same fields in the
        // same order, and subclasses append theirs after it.
        NfcParcel.writeDate(out, mDate);
        out.writeInt(mStep);
        out.writeInt(mActiveStep);
        out.writeInt(mCalorie);
        out.writeInt(mEx);
    }

    public static final Parcelable.Creator<PedometerData> CREATOR =
            new Parcelable.Creator<PedometerData>() {
                public PedometerData createFromParcel(Parcel in) {
                    return new PedometerData(in);
                }

                public PedometerData[] newArray(int size) {
                    return new PedometerData[size];
                }
            };

    protected PedometerData(Parcel in) {
        // Mirrors writeToParcel field by field; moving one read shifts every later value.
        mDate = NfcParcel.readDate(in);
        mStep = in.readInt();
        mActiveStep = in.readInt();
        mCalorie = in.readInt();
        mEx = in.readInt();
    }
}
