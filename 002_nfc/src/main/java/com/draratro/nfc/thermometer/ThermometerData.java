package com.draratro.nfc.thermometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.util.NfcParcel;

import java.util.Calendar;

/**
 * A body temperature measurement. A value that the thermometer does not give is 0.
 */
public class ThermometerData implements Parcelable {
    /**
     * Each field holds 0 when the thermometer does not give that value. For example, the W520
     * gives no unit, site or flags.
     */
    private Calendar mDate;
    private int mTemperature;
    private int mUnit;
    private int mSite;
    private int mFlags;

    /**
     * Creates a record.
     * @param date the date of the measurement
     * @param temperature the temperature in hundredths of a degree Celsius (3650 is 36.50)
     * @param unit the unit the device shows: 0 Celsius or 1 Fahrenheit
     * @param site the measurement site: 0 unspecified
     * @param flags the flags of the measurement
     */
    protected ThermometerData(Calendar date, int temperature, int unit, int site, int flags) {
        mDate = date;
        // The temperature is in hundredths of a degree Celsius whatever unit says, so 3650 is
        // 36.50 even when unit is 1.
        mTemperature = temperature;
        mUnit = unit;
        mSite = site;
        mFlags = flags;
    }

    public Calendar getDate() {
        return mDate;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public int getUnit() {
        return mUnit;
    }

    public int getSite() {
        return mSite;
    }

    public int getFlags() {
        return mFlags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads these fields in this same order. Reordering either side
        // shifts every later field.
        NfcParcel.writeDate(out, mDate);
        out.writeInt(mTemperature);
        out.writeInt(mUnit);
        out.writeInt(mSite);
        out.writeInt(mFlags);
    }

    public static final Parcelable.Creator<ThermometerData> CREATOR = new Parcelable.Creator<ThermometerData>() {
        public ThermometerData createFromParcel(Parcel in) {
            return new ThermometerData(in);
        }

        public ThermometerData[] newArray(int size) {
            return new ThermometerData[size];
        }
    };

    /**
     * This must read in the order writeToParcel writes.
     */
    protected ThermometerData(Parcel in) {
        mDate = NfcParcel.readDate(in);
        mTemperature = in.readInt();
        mUnit = in.readInt();
        mSite = in.readInt();
        mFlags = in.readInt();
    }
}
