package com.draratro.nfc.glucosemeter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * A blood glucose measurement.
 */
public class GlucoseData implements Parcelable {
    private Calendar mDate;
    private int mBloodGlucose;
    private int mUnit;
    private int mFlags;

    /**
     * Creates a record.
     * @param date the date of the measurement
     * @param bloodGlucose the blood glucose in the unit given
     * @param unit the unit: 0 mg/dL or 1 mmol/L in tenths
     * @param flags the flags of the measurement
     */
    protected GlucoseData(Calendar date, int bloodGlucose, int unit, int flags) {
        mDate = date;
        mBloodGlucose = bloodGlucose;
        mUnit = unit;
        mFlags = flags;
    }

    public Calendar getDate() {
        return mDate;
    }

    public int getBloodGlucose() {
        return mBloodGlucose;
    }

    public int getUnit() {
        return mUnit;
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
        out.writeInt(mBloodGlucose);
        out.writeInt(mUnit);
        out.writeInt(mFlags);
    }

    public static final Parcelable.Creator<GlucoseData> CREATOR = new Parcelable.Creator<GlucoseData>() {
        public GlucoseData createFromParcel(Parcel in) {
            return new GlucoseData(in);
        }

        public GlucoseData[] newArray(int size) {
            return new GlucoseData[size];
        }
    };

    protected GlucoseData(Parcel in) {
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
        mBloodGlucose = in.readInt();
        mUnit = in.readInt();
        mFlags = in.readInt();
    }
}
