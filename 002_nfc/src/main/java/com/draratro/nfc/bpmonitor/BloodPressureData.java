package com.draratro.nfc.bpmonitor;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.util.NfcParcel;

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
        // The Calendar is kept as given, not copied; a later change by the caller shows in this
        // record.
        mDate = date;
        mSystolicPressure = systolicPressure;
        mDiastolicPressure = diastolicPressure;
        mMeanArterialPressure = meanArterialPressure;
        mPulseRate = pulseRate;
    }

    /**
     * Returns the stored Calendar itself, so changing it changes the record.
     */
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
        // 0, because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the order the Parcel constructor reads: date, systolic,
        // diastolic, mean arterial, pulse.
        NfcParcel.writeDate(out, mDate);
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

    /**
     * Reads in the same order as writeToParcel writes.
     */
    protected BloodPressureData(Parcel in) {
        mDate = NfcParcel.readDate(in);
        mSystolicPressure = in.readInt();
        mDiastolicPressure = in.readInt();
        mMeanArterialPressure = in.readInt();
        mPulseRate = in.readInt();
    }
}
