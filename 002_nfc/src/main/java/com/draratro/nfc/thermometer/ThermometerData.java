package com.draratro.nfc.thermometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * A body temperature measurement. A value that the thermometer does not give is 0.
 */
public class ThermometerData implements Parcelable {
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

    protected ThermometerData(Parcel in) {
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
        mTemperature = in.readInt();
        mUnit = in.readInt();
        mSite = in.readInt();
        mFlags = in.readInt();
    }
}
