package com.draratro.nfc.pulseoximeter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * A pulse oximeter measurement.
 */
public class PulseOximeterData implements Parcelable {
    private Calendar mDate;
    private int mSpO2;
    private int mPulseRate;

    /**
     * Creates a record.
     * @param date the date of the measurement
     * @param spO2 the oxygen saturation in tenths of a percent (1000 is 100.0%)
     * @param pulseRate the pulse rate (beats/min)
     */
    protected PulseOximeterData(Calendar date, int spO2, int pulseRate) {
        mDate = date;
        mSpO2 = spO2;
        mPulseRate = pulseRate;
    }

    public Calendar getDate() {
        return mDate;
    }

    public int getSpO2() {
        return mSpO2;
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
        out.writeInt(mSpO2);
        out.writeInt(mPulseRate);
    }

    public static final Parcelable.Creator<PulseOximeterData> CREATOR = new Parcelable.Creator<PulseOximeterData>() {
        public PulseOximeterData createFromParcel(Parcel in) {
            return new PulseOximeterData(in);
        }

        public PulseOximeterData[] newArray(int size) {
            return new PulseOximeterData[size];
        }
    };

    protected PulseOximeterData(Parcel in) {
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
        mSpO2 = in.readInt();
        mPulseRate = in.readInt();
    }
}
