package com.draratro.nfc.thermometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * A class to indicate measured data obtained from NFC thermometer.
 * 
 */
public class ThermometerEtC215SData extends ThermometerData implements Parcelable {
    private int mSequenceNum;
    private Calendar mDateNotAdjusted;
    private byte[] mRawBytes;

    /**
     * Flag for {@link #getFlags()}.
     * <p>
     * Clock not adjusted
     * </p>
     */
    public static final int FLAG_CLOCK_NOT_ADJUSTED = 0x00800000;

    /**
     * Flag for {@link #getFlags()}.
     * <p>
     * Just after battery change
     * </p>
     */
    public static final int FLAG_JUST_AFTER_BATTERY_CHANGE = 0x00400000;

    /**
     * Flag for {@link #getFlags()}.
     * <p>
     * Time adjusted
     * </p>
     */
    public static final int FLAG_TIME_ADJUSTED = 0x01000000;

    /**
     * Flag for {@link #getFlags()}.
     * <p>
     * Time not adjustable
     * </p>
     */
    public static final int FLAG_TIME_NOT_ADJUSTABLE = 0x02000000;

    /**
     * This is a sentinel raw-byte pattern. It differs from RAW_BYTES_READ_NEWEST only in the
     * eighth byte, 0xFE versus 0xFF.
     */
    protected final static byte[] RAW_BYTES_READ_ALL = //
    new byte[] {//
    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, //
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, //
            0, 0
    };
    protected final static byte[] RAW_BYTES_READ_NEWEST = //
    new byte[] {//
    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, //
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, //
            0, 0
    };

    /**
     * Instantiates a new thermometer data.
     * 
     * @param date Measured date
     * @param temperature Temperature
     * @param sequenceNum Sequence number
     * @param flags Flags
     */
    protected ThermometerEtC215SData(final Calendar date, final int temperature, final int sequenceNum, final int flags) {
        // When no separate unadjusted date is known, the measured date serves as both dates. The
        // raw bytes default to the newest-read sentinel.
        this(date, temperature, sequenceNum, flags, date, RAW_BYTES_READ_NEWEST);
    }

    /**
     * Instantiates a new thermometer data.
     * @param date Measured date, adjusted
     * @param temperature Temperature
     * @param sequenceNum Sequence number
     * @param flags Flags
     * @param dateNotAdjusted Date not adjusted
     * @param rawBytes Raw bytes
     */
    protected ThermometerEtC215SData(final Calendar date, final int temperature, final int sequenceNum,
            final int flags, final Calendar dateNotAdjusted, final byte[] rawBytes) {
        // The two zero arguments fill superclass fields that this thermometer does not supply.
        super(date, temperature, 0, 0, flags);
        mSequenceNum = sequenceNum;
        mDateNotAdjusted = dateNotAdjusted;
        mRawBytes = rawBytes;
    }

    /**
     * Gets the sequence number.
     * 
     * @return the sequence number
     */
    public int getSequenceNum() {
        return mSequenceNum;
    }

    /**
     * Gets date adjusted.
     * 
     * @return the date
     */
    public Calendar getDateAdjusted() {
        return getDate();
    }

    /**
     * Gets date not adjusted.
     * 
     * @return the date not adjusted
     */
    public Calendar getDateNotAdjusted() {
        return mDateNotAdjusted;
    }

    /**
     * Gets the raw bytes.
     * 
     * @return the raw bytes
     */
    protected byte[] getRawBytes() {
        return mRawBytes;
    }

    // ----------------------------------------------------------------------
    // Implementation of Parcelable

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        super.writeToParcel(out, flags);

        out.writeInt(mSequenceNum);
        // Nullable fields are preceded by a presence marker: 1 followed by six calendar fields, or
        // 0 alone. The parcel constructor depends on this layout.
        if (mDateNotAdjusted != null) {
            out.writeInt(1);
            // Only year through second are written. Milliseconds and the time zone are not
            // preserved, so the date is rebuilt in the receiver's default zone.
            out.writeInt(mDateNotAdjusted.get(Calendar.YEAR));
            out.writeInt(mDateNotAdjusted.get(Calendar.MONTH));
            out.writeInt(mDateNotAdjusted.get(Calendar.DATE));
            out.writeInt(mDateNotAdjusted.get(Calendar.HOUR_OF_DAY));
            out.writeInt(mDateNotAdjusted.get(Calendar.MINUTE));
            out.writeInt(mDateNotAdjusted.get(Calendar.SECOND));
        } else {
            out.writeInt(0);
        }
        // The array length is written before the bytes. A null array and an empty array are both
        // written as length 0.
        if (mRawBytes != null) {
            out.writeInt(mRawBytes.length);
            out.writeByteArray(mRawBytes);
        } else {
            out.writeInt(0);
        }
    }

    public static final Parcelable.Creator<ThermometerEtC215SData> CREATOR = //
        new Parcelable.Creator<ThermometerEtC215SData>() {
            public ThermometerEtC215SData createFromParcel(final Parcel in) {
                return new ThermometerEtC215SData(in);
            }
    
            public ThermometerEtC215SData[] newArray(final int size) {
                return new ThermometerEtC215SData[size];
            }
        };

    protected ThermometerEtC215SData(final Parcel in) {
        super(in);

        mSequenceNum = in.readInt();

        int dateNotAdjustedExists = in.readInt();
        if (dateNotAdjustedExists != 0) {
            int year = in.readInt();
            int month = in.readInt();
            int day = in.readInt();
            int hour = in.readInt();
            int minute = in.readInt();
            int second = in.readInt();

            // clear() zeroes the milliseconds and other fields left over from getInstance(), so
            // the rebuilt date holds only the parceled values.
            mDateNotAdjusted = Calendar.getInstance();
            mDateNotAdjusted.clear();
            mDateNotAdjusted.set(year, month, day, hour, minute, second);
        } else {
            mDateNotAdjusted = null;
        }

        int rawBytesLength = in.readInt();
        // A stored length of 0 comes back as null. An empty array written earlier therefore does
        // not survive the round trip as an empty array.
        if (rawBytesLength > 0) {
            mRawBytes = new byte[rawBytesLength];
            // readByteArray must be given an array of the exact written length, which is why the
            // length is read first.
            in.readByteArray(mRawBytes);
        } else {
            mRawBytes = null;
        }
    }
}
