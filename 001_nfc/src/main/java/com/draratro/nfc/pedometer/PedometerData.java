package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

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
        mDate = date;
        mStep = step;
        mActiveStep = activeStep;
        mCalorie = calorie;
        mEx = ex;
    }

    public Calendar getDate() {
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
        // A leading 1 or 0 marks whether the date fields follow, as the device tags write their clock.
        if (mDate != null) {
            out.writeInt(1);
            out.writeInt(mDate.get(Calendar.YEAR));
            out.writeInt(mDate.get(Calendar.MONTH));
            out.writeInt(mDate.get(Calendar.DATE));
            out.writeInt(mDate.get(Calendar.HOUR_OF_DAY));
            out.writeInt(mDate.get(Calendar.MINUTE));
            out.writeInt(mDate.get(Calendar.SECOND));
        } else {
            out.writeInt(0);
        }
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
        if (in.readInt() != 0) {
            int year = in.readInt();
            int month = in.readInt();
            int mday = in.readInt();
            int hour = in.readInt();
            int min = in.readInt();
            int sec = in.readInt();
            mDate = Calendar.getInstance();
            mDate.clear();
            mDate.set(year, month, mday, hour, min, sec);
        }
        mStep = in.readInt();
        mActiveStep = in.readInt();
        mCalorie = in.readInt();
        mEx = in.readInt();
    }
}
