package com.draratro.nfc.bpmonitor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * A blood pressure measurement. A value that the monitor does not give is -1.
 */
public class BloodPressureData implements Parcelable {
    private Calendar mDate;
    private int mSystolicPressure;
    private int mDiastolicPressure;
    private int mMeanArterialPressure;
    private int mPulseRate;

    /**
     * Creates a record.
     * @param date the date of the measurement
     * @param systolicPressure the systolic pressure (mmHg)
     * @param diastolicPressure the diastolic pressure (mmHg)
     * @param meanArterialPressure the mean arterial pressure (mmHg)
     * @param pulseRate the pulse rate (beats/min)
     */
    protected BloodPressureData(Calendar date, int systolicPressure, int diastolicPressure, int meanArterialPressure, int pulseRate) {
        mDate = date;
        mSystolicPressure = systolicPressure;
        mDiastolicPressure = diastolicPressure;
        mMeanArterialPressure = meanArterialPressure;
        mPulseRate = pulseRate;
    }

    public Calendar getDate() {
        return mDate;
    }

    public int getSystolicPressure() {
        return mSystolicPressure;
    }

    public int getDiastolicPressure() {
        return mDiastolicPressure;
    }

    public int getMeanArterialPressure() {
        return mMeanArterialPressure;
    }

    public int getPulseRate() {
        return mPulseRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A leading 1 or 0 marks whether the date fields follow, so a null date survives the round trip.
        if (mDate != null) {
            out.writeInt(1);
            out.writeInt(mDate.get(Calendar.YEAR));
            out.writeInt(mDate.get(Calendar.MONTH));
            out.writeInt(mDate.get(Calendar.DAY_OF_MONTH));
            out.writeInt(mDate.get(Calendar.HOUR_OF_DAY));
            out.writeInt(mDate.get(Calendar.MINUTE));
            out.writeInt(mDate.get(Calendar.SECOND));
        } else {
            out.writeInt(0);
        }
        out.writeInt(mSystolicPressure);
        out.writeInt(mDiastolicPressure);
        out.writeInt(mMeanArterialPressure);
        out.writeInt(mPulseRate);
    }

    public static final Parcelable.Creator<BloodPressureData> CREATOR = new Parcelable.Creator<BloodPressureData>() {
        public BloodPressureData createFromParcel(Parcel in) {
            return new BloodPressureData(in);
        }

        public BloodPressureData[] newArray(int size) {
            return new BloodPressureData[size];
        }
    };

    protected BloodPressureData(Parcel in) {
        if (in.readInt() != 0) {
            int year = in.readInt();
            int month = in.readInt();
            int day = in.readInt();
            int hour = in.readInt();
            int minute = in.readInt();
            int second = in.readInt();
            mDate = Calendar.getInstance();
            mDate.clear();
            mDate.set(year, month, day, hour, minute, second);
        }
        mSystolicPressure = in.readInt();
        mDiastolicPressure = in.readInt();
        mMeanArterialPressure = in.readInt();
        mPulseRate = in.readInt();
    }
}
