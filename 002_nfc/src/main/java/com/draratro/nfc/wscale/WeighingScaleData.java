package com.draratro.nfc.wscale;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.util.NfcParcel;

import java.util.Calendar;

/**
 * A weighing scale measurement. A value that the scale does not give is -1.
 */
public class WeighingScaleData implements Parcelable {
    /**
     * Any value the scale does not give is -1, never 0.
     */
    private Calendar mDate;
    private int mWeight;
    private int mBmi;
    private int mBodyFatRate;
    private int mBasalMetabolism;

    /**
     * Creates a record.
     * @param date the date of the measurement
     * @param weight the weight in units of 10 g
     * @param bmi the body mass index in tenths
     * @param bodyFatRate the body fat rate in tenths of a percent
     * @param basalMetabolism the basal metabolism (kcal/day)
     */
    protected WeighingScaleData(Calendar date, int weight, int bmi, int bodyFatRate, int basalMetabolism) {
        // Weight 6540 is 65.40 kg, BMI 224 is 22.4, and body fat rate 215 is 21.5 percent.
        mDate = date;
        mWeight = weight;
        mBmi = bmi;
        mBodyFatRate = bodyFatRate;
        mBasalMetabolism = basalMetabolism;
    }

    public Calendar getDate() {
        return mDate;
    }

    public int getWeight() {
        return mWeight;
    }

    public int getBmi() {
        return mBmi;
    }

    public int getBodyFatRate() {
        return mBodyFatRate;
    }

    public int getBasalMetabolism() {
        return mBasalMetabolism;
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
        out.writeInt(mWeight);
        out.writeInt(mBmi);
        out.writeInt(mBodyFatRate);
        out.writeInt(mBasalMetabolism);
    }

    public static final Parcelable.Creator<WeighingScaleData> CREATOR = new Parcelable.Creator<WeighingScaleData>() {
        public WeighingScaleData createFromParcel(Parcel in) {
            return new WeighingScaleData(in);
        }

        public WeighingScaleData[] newArray(int size) {
            return new WeighingScaleData[size];
        }
    };

    /**
     * This must read in the order writeToParcel writes.
     */
    protected WeighingScaleData(Parcel in) {
        mDate = NfcParcel.readDate(in);
        mWeight = in.readInt();
        mBmi = in.readInt();
        mBodyFatRate = in.readInt();
        mBasalMetabolism = in.readInt();
    }
}
