package com.draratro.nfc.glucosemeter;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.util.NfcParcel;

import java.util.Calendar;

/**
 * A blood glucose measurement.
 */
public class GlucoseData implements Parcelable {
    private Calendar mDate;
    private int mBloodGlucose;
    /**
     * 0 is mg/dL; 1 is mmol/L in tenths.
     */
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
        // The Calendar is kept as given, not copied.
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
        // The write order must match the Parcel constructor: date, glucose, unit, flags.
        NfcParcel.writeDate(out, mDate);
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
        mDate = NfcParcel.readDate(in);
        mBloodGlucose = in.readInt();
        mUnit = in.readInt();
        mFlags = in.readInt();
    }
}
