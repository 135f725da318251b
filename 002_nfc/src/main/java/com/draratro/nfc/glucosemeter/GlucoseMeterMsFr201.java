package com.draratro.nfc.glucosemeter;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.RecordPackets;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;
import java.util.List;

/**
 * The glucose meter ms-FR201.
 * <p>
 * The read command is 0xE2, a mode (0 all records, 1 the newest, 2 those after the given record)
 * and the bytes of the given record. The answer is read as RecordPackets says.
 * <p>
 * A record is 9 bytes: sequence number (2 bytes, high byte first), glucose (2: bits 0 to 9 the
 * value, bit 10 the unit, bits 12 to 14 the flags FLAG_TEMPERATURE, FLAG_CONTROL, FLAG_ERROR),
 * date (5: year - 2000, month, day, hour, minute, binary).
 */
public class GlucoseMeterMsFr201 extends NfcDynamicTag implements Parcelable {
    private static final String TAG = "GlucoseMeterMsFr201";

    /** The IDm having a fixed value of the meter. */
    protected static final byte[] IDM_MATCH = {0x00, 0x40, 0x01, 0x10, 0x01, 0x01};

    private static final int READ_COMMAND = 0xE2;
    private static final int RECORD_LEN = 9;

    /** Modes of the read command: all records, the newest, those after the given one. */
    private static final int READ_ALL = 0;
    private static final int READ_NEWEST = 1;
    private static final int READ_AFTER = 2;

    private GlucoseMeterMsFr201Data[] mData;

    protected GlucoseMeterMsFr201(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * @return the records read last, or null if none has been read
     */
    public GlucoseMeterMsFr201Data[] getGlucoseData() {
        return mData;
    }

    /**
     * Reads all records of the meter.
     * @return the records read, in the order the meter sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no record
     */
    public GlucoseMeterMsFr201Data[] readGlucoseData() throws NfcTagException {
        // With READ_ALL, the sequence, glucose and null date are not put in the command.
        return readGlucoseData(READ_ALL, 0, 0, null);
    }

    /**
     * Reads the newest record (date null), or the records after the given one.
     * @param sequenceNum the sequence number of the last record read
     * @param glucoseValue its glucose value
     * @param date its date
     * @return the records read, in the order the meter sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no such record
     */
    public GlucoseMeterMsFr201Data[] readGlucoseData(int sequenceNum, int glucoseValue, Calendar date)
            throws NfcTagException {
        // A null date selects READ_NEWEST, and then sequenceNum and glucoseValue are not sent.
        return readGlucoseData(date == null ? READ_NEWEST : READ_AFTER, sequenceNum, glucoseValue, date);
    }

    private GlucoseMeterMsFr201Data[] readGlucoseData(int mode, int sequenceNum, int glucoseValue,
            Calendar date) throws NfcTagException {
        NfcLog.d(TAG, "readGlucoseData");
        byte[] command = new byte[15];
        command[0] = (byte) READ_COMMAND;
        // For READ_ALL and READ_NEWEST, bytes 2 to 14 stay zero.
        command[1] = (byte) mode;
        if (mode == READ_AFTER) {
            // The given record sits at its record offset plus 2. glucoseValue fills bytes 4-5,
            // where the record keeps its whole word of value, unit and flags.
            command[2] = (byte) (sequenceNum >> 8);
            command[3] = (byte) sequenceNum;
            command[4] = (byte) (glucoseValue >> 8);
            command[5] = (byte) glucoseValue;
            // putDate writes bytes 6 to 10.
            RecordPackets.putDate(command, 6, date);
        }

        // null: this meter's clock is not read back.
        List<byte[]> records = RecordPackets.read(this, command, RECORD_LEN, null);
        GlucoseMeterMsFr201Data[] data = new GlucoseMeterMsFr201Data[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            // Example: word 0x1478 gives value 120, unit bit 1 (12.0 mmol/L), flag bits 001,
            // stored as 0x01000000.
            int glucose = RecordPackets.word(r, 2);
            // The flags move up to bits 24 to 26 of the stored flags.
            data[i] = new GlucoseMeterMsFr201Data(RecordPackets.parseDate(r, 4), glucose & 0x3FF, (glucose >> 10) & 1,
                    ((glucose >> 12) & 0x07) << 24, RecordPackets.word(r, 0));
        }
        // Replaced only after a successful read.
        mData = data;
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeTypedArray(mData, flags);
    }

    public static final Parcelable.Creator<GlucoseMeterMsFr201> CREATOR = new Parcelable.Creator<GlucoseMeterMsFr201>() {
        public GlucoseMeterMsFr201 createFromParcel(Parcel in) {
            return new GlucoseMeterMsFr201(in);
        }

        public GlucoseMeterMsFr201[] newArray(int size) {
            return new GlucoseMeterMsFr201[size];
        }
    };

    protected GlucoseMeterMsFr201(Parcel in) {
        super(in);
        mData = in.createTypedArray(GlucoseMeterMsFr201Data.CREATOR);
    }
}

