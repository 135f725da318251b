/*
 * Holds one ms-FR201 glucose reading: the base date, glucose value, unit and flags, plus a
 * sequence number. It is parcelled by writing the superclass part first and then the sequence
 * number.
 */
package com.draratro.nfc.glucosemeter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Set and get information about glucose meter ( ms-FR201 ).
 */
public class GlucoseMeterMsFr201Data
extends GlucoseData
implements Parcelable{
    
    /**
     * Set once at construction and parcelled as a single int.
     */
    private int mSequenceNum;
    
    /**
     * Single-bit masks in bits 24, 25 and 26.
     */
    public static final int FLAG_TEMPERATURE = 0x01000000;
    public static final int FLAG_CONTROL = 0x02000000;
    public static final int FLAG_ERROR = 0x04000000;
    
    protected GlucoseMeterMsFr201Data(Calendar date, int bloodGlucose, int unit, int flags,
            int sequenceNum) {
        super(date, bloodGlucose, unit, flags);
        this.mSequenceNum = sequenceNum;
    }
    
    public int getSequenceNum() {
        return this.mSequenceNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.mSequenceNum);
    }
    
    public static final Parcelable.Creator<GlucoseMeterMsFr201Data> CREATOR
            = new Parcelable.Creator<GlucoseMeterMsFr201Data>() {
        
        public GlucoseMeterMsFr201Data createFromParcel(Parcel in) {
            return new GlucoseMeterMsFr201Data(in);
        }
        
        public GlucoseMeterMsFr201Data[] newArray(int size) {
            return new GlucoseMeterMsFr201Data[size];
        }
    };
    
    /**
     * Must read the sequence number after super(in), in the same order writeToParcel uses.
     */
    protected GlucoseMeterMsFr201Data(Parcel in) {
        super(in);
        this.mSequenceNum = in.readInt();
    }
}
