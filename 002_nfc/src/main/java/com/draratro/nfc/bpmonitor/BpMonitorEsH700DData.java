/*
 * Holds one ES-H700D blood pressure reading. It keeps the base pressure, pulse and date values,
 * plus status flags, a sequence number, the time before any clock adjustment and the raw bytes the
 * reading came with. Other code builds it through the protected constructors and passes it between
 * Android components as a Parcelable. The superclass part is always written and read first.
 */
package com.draratro.nfc.bpmonitor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Set and get information about blood pressure monitor ( ES-H700D ).
 */
public class BpMonitorEsH700DData 
extends BloodPressureData 
implements Parcelable{
    
    /**
     * Bit set built from the FLAG_ constants below; test one bit with (getFlags() &
     * FLAG_TIME_ADJUSTED) != 0.
     */
    private int mFlags;
    private int mSequenceNum;
    /**
     * May be null; the parcel code marks that case with a 0 instead of the six date fields.
     */
    private Calendar mDateNotAdjusted;
    /**
     * Null is parcelled as length 0 and read back as null.
     */
    private byte[] mRawBytes;
    
    /**
     * Each flag is a separate bit (bits 0, 1, 2, 8 and 9), so several can be set in mFlags at
     * once.
     */
    public static final int FLAG_CLOCK_NOT_ADJUSTED = 0x00000002;
    public static final int FLAG_JUST_AFTER_BATTERY_CHANGE = 0x00000001;
    public static final int FLAG_IRREGULAR_PULSE_WAVE_DETECTED = 0x00000004;
    public static final int FLAG_TIME_ADJUSTED = 0x00000100;
    public static final int FLAG_TIME_NOT_ADJUSTABLE = 0x00000200;
    
    protected static final byte[] RAW_BYTES_READ_ALL = new byte[] {
        (byte)0xFF, (byte)0xFF, 
        (byte)0xFF, (byte)0xFF, 
        (byte)0xFF, (byte)0xFF, 
        (byte)0xFF, (byte)0xFF, 
        (byte)0xFF, (byte)0xFE, 
        (byte)0x00
    };
    
    protected static final byte[] RAW_BYTES_READ_NEWEST = new byte[] {
        (byte)0xFF, (byte)0xFF, 
        (byte)0xFF, (byte)0xFF, 
        (byte)0xFF, (byte)0xFF, 
        (byte)0xFF, (byte)0xFF, 
        (byte)0xFF, (byte)0xFF, 
        (byte)0x00
    };
    
    protected BpMonitorEsH700DData(Calendar date, int systolicPressure, int diastolicPressure,
            int pulseRate, int flags, int sequenceNum) {
        // Without separate adjustment data, the same date serves as both the adjusted and the
        // not-adjusted time, and RAW_BYTES_READ_NEWEST is stored as the raw bytes.
        this(date, systolicPressure, diastolicPressure,
                pulseRate, flags, sequenceNum, date, RAW_BYTES_READ_NEWEST);
    }
    
    protected BpMonitorEsH700DData(Calendar date, int systolicPressure, int diastolicPressure,
            int pulseRate, int flags, int sequenceNum, Calendar dateNotAdjusted, byte[] rawBytes) {
        // Fills the superclass's fourth value with -1, since no constructor here takes it as a
        // parameter.
        super(date, systolicPressure, diastolicPressure, -1, pulseRate);
        this.mFlags = flags;
        this.mSequenceNum = sequenceNum;
        this.mDateNotAdjusted = dateNotAdjusted;
        this.mRawBytes = rawBytes;
    }
    
    public int getFlags() {
        return this.mFlags;
    }
    
    public int getSequenceNum() {
        return this.mSequenceNum;
    }
    
    /**
     * Returns the date passed as the constructor's first argument, which the superclass keeps.
     */
    public Calendar getDateAdjusted() {
        return super.getDate();
    }
    
    public Calendar getDateNotAdjusted() {
        return this.mDateNotAdjusted;
    }
    
    protected byte[] getRawBytes() {
        return this.mRawBytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(this.mFlags);
        out.writeInt(this.mSequenceNum);
        // A 1 or 0 marker comes before the six date fields so the reader knows whether to read
        // them; the time zone and milliseconds are not written.
        if (this.mDateNotAdjusted != null) {
            out.writeInt(1);
            out.writeInt(this.mDateNotAdjusted.get(Calendar.YEAR));
            out.writeInt(this.mDateNotAdjusted.get(Calendar.MONTH));
            out.writeInt(this.mDateNotAdjusted.get(Calendar.DAY_OF_MONTH));
            out.writeInt(this.mDateNotAdjusted.get(Calendar.HOUR_OF_DAY));
            out.writeInt(this.mDateNotAdjusted.get(Calendar.MINUTE));
            out.writeInt(this.mDateNotAdjusted.get(Calendar.SECOND));
        } else {
            out.writeInt(0);
        }
        if (this.mRawBytes != null) {
            // The length goes first so the reader can size the array before readByteArray fills
            // it.
            out.writeInt(this.mRawBytes.length);
            out.writeByteArray(this.mRawBytes);
        } else {
            out.writeInt(0);
        }
    }
    
    public static final Parcelable.Creator<BpMonitorEsH700DData> CREATOR
            = new Parcelable.Creator<BpMonitorEsH700DData>() {
        
        public BpMonitorEsH700DData createFromParcel(Parcel in) {
            return new BpMonitorEsH700DData(in);
        }
        
        public BpMonitorEsH700DData[] newArray(int size) {
            return new BpMonitorEsH700DData[size];
        }
    };
    
    protected BpMonitorEsH700DData(Parcel in) {
        super(in);
        // Reads must follow the order in writeToParcel exactly, after super(in) has consumed the
        // superclass part.
        this.mFlags = in.readInt();
        this.mSequenceNum = in.readInt();
        int dateNotAdjustedExists = in.readInt();
        if (dateNotAdjustedExists != 0) {
            // yyyy, MM, dd, HH, mm, ss
            int year = in.readInt();
            int month = in.readInt();
            int day = in.readInt();
            int hour = in.readInt();
            int minute = in.readInt();
            int second = in.readInt();
            
            this.mDateNotAdjusted = Calendar.getInstance();
            // clear() zeroes the milliseconds, so the rebuilt time is exact only to the second, in
            // the reader's default time zone; MONTH stays zero-based, so March is written as 2 and
            // set back as 2.
            this.mDateNotAdjusted.clear();
            this.mDateNotAdjusted.set(year, month, day, hour, minute, second);
        } else {
            this.mDateNotAdjusted = null;
        }
        int rawBytesLength = in.readInt();
        if (rawBytesLength > 0) {
            this.mRawBytes = new byte[rawBytesLength];
            in.readByteArray(this.mRawBytes);
        } else {
            this.mRawBytes = null;
        }
    }
}
