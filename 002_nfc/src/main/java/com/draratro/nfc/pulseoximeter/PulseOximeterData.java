package com.draratro.nfc.pulseoximeter;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.util.NfcParcel;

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
        // The Calendar is kept as given, not copied.
        mDate = date;
        // Example: 975 is 97.5%.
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
        // The write order must match the Parcel constructor: date, SpO2, pulse.
        NfcParcel.writeDate(out, mDate);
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
        mDate = NfcParcel.readDate(in);
        mSpO2 = in.readInt();
        mPulseRate = in.readInt();
    }
}
