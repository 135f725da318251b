/*
 * Holds one MT-KT02 pedometer record: the base date, step count and active calories, plus Modint
 * minutes, total calories and distance of its own. These extra fields are parcelled after the
 * superclass's part.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Set and get information about pedometer ( MT-KT02 ).
 */
public class PedometerMtKt02Data
extends PedometerData
implements Parcelable{
    
    private int mModintMin;
    private int mTotalCalorie;
    private int mDistance;
    
    protected PedometerMtKt02Data(Calendar date, int step, int activeCalorie,
            int modintMin, int totalCalorie, int distance) {
        // Passes -1 for the superclass's third and fifth values, which this constructor does not
        // take.
        super(date, step, -1, activeCalorie, -1);
        this.mModintMin = modintMin;
        this.mTotalCalorie = totalCalorie;
        this.mDistance = distance;
    }
    
    public int getModintMin() {
        return this.mModintMin;
    }
    
    public int getTotalCalorie() {
        return this.mTotalCalorie;
    }

    public int getDistance() {
        return this.mDistance;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The three extra ints go after the superclass data, and the Parcel constructor reads them
        // in this same order, so changing only one side shifts every later value.
        super.writeToParcel(out, flags);
        out.writeInt(this.mModintMin);
        out.writeInt(this.mTotalCalorie);
        out.writeInt(this.mDistance);
    }
    
    public static final Parcelable.Creator<PedometerMtKt02Data> CREATOR
            = new Parcelable.Creator<PedometerMtKt02Data>() {
        
        public PedometerMtKt02Data createFromParcel(Parcel in) {
            return new PedometerMtKt02Data(in);
        }
        
        public PedometerMtKt02Data[] newArray(int size) {
            return new PedometerMtKt02Data[size];
        }
    };
    
    protected PedometerMtKt02Data(Parcel in) {
        super(in);
        this.mModintMin = in.readInt();
        this.mTotalCalorie = in.readInt();
        this.mDistance = in.readInt();
    }
}
