/*
 * Carries the settings for an MT-KT02 pedometer: a date and time, weight, height, age, sex, a step
 * target and the two Modint values, all fixed at construction and read through getters. It is
 * parcelled as thirteen ints, six for the date and then seven for the other fields, and the Parcel
 * constructor must read them back in that same order.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * This class provides the configuration data for the pedometer ( MT-KT02 ).
 *
 */
public class PedometerMtKt02Config implements Parcelable {
    private Calendar mDate;
    private int mWeight;
    private int mHeight;
    private int mAge;
    private int mSex;
    private int mTargetStep;
    private int mTargetModintMin;
    private int mModintMets;
    
    /**
     * Values are stored as given, with no range checks, and the Calendar is kept by reference
     * rather than copied.
     */
    public PedometerMtKt02Config(Calendar date, int weight, int height,
            int age, int sex, int targetStep, int targetModintMin, int modintMets) {
        this.mDate = date;
        this.mWeight = weight;
        this.mHeight = height;
        this.mAge = age;
        this.mSex = sex;
        this.mTargetStep = targetStep;
        this.mTargetModintMin = targetModintMin;
        this.mModintMets = modintMets;
    }
    
    public Calendar getDate() {
        return this.mDate;
    }
    
    public int getWeight() {
        return this.mWeight;
    }
    
    public int getHeight() {
        return this.mHeight;
    }
    
    public int getAge() {
        return this.mAge;
    }
    
    public int getSex() {
        return this.mSex;
    }
    
    public int getTargetStep() {
        return this.mTargetStep;
    }
    
    public int getTargetModintMin() {
        return this.mTargetModintMin;
    }
    
    public int getModintMets() {
        return this.mModintMets;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Calls get on mDate directly, so a null date throws NullPointerException here; the time
        // zone and milliseconds are not written.
        out.writeInt(this.mDate.get(Calendar.YEAR));
        out.writeInt(this.mDate.get(Calendar.MONTH));
        out.writeInt(this.mDate.get(Calendar.DAY_OF_MONTH));
        out.writeInt(this.mDate.get(Calendar.HOUR_OF_DAY));
        out.writeInt(this.mDate.get(Calendar.MINUTE));
        out.writeInt(this.mDate.get(Calendar.SECOND));
        out.writeInt(this.mWeight);
        out.writeInt(this.mHeight);
        out.writeInt(this.mAge);
        out.writeInt(this.mSex);
        out.writeInt(this.mTargetStep);
        out.writeInt(this.mTargetModintMin);
        out.writeInt(this.mModintMets);
    }

    public static final Parcelable.Creator<PedometerMtKt02Config> CREATOR
            = new Parcelable.Creator<PedometerMtKt02Config>() {
        
        public PedometerMtKt02Config createFromParcel(Parcel in) {
            return new PedometerMtKt02Config(in);
        }
        
        public PedometerMtKt02Config[] newArray(int size) {
            return new PedometerMtKt02Config[size];
        }
    };
    
    protected PedometerMtKt02Config(Parcel in) {
        int year = in.readInt();
        int month = in.readInt();
        int day = in.readInt();
        int hour = in.readInt();
        int minute = in.readInt();
        int second = in.readInt();
        // Calling clear() before set() leaves milliseconds at zero, so 10:15:30.500 comes back as
        // 10:15:30.000, in the receiver's default time zone; MONTH keeps Calendar's zero-based
        // value.
        this.mDate = Calendar.getInstance();
        this.mDate.clear();
        this.mDate.set(year, month, day, hour, minute, second);
        // The remaining seven ints follow the order written in writeToParcel.
        this.mWeight = in.readInt();
        this.mHeight = in.readInt();
        this.mAge = in.readInt();
        this.mSex = in.readInt();
        this.mTargetStep = in.readInt();
        this.mTargetModintMin = in.readInt();
        this.mModintMets = in.readInt();
    }
}
