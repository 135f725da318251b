package com.draratro.nfc.thermometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.RecordPackets;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;
import java.util.List;

/**
 * The thermometer ET-C215S.
 * <p>
 * The read command is 0xE5 followed by 10 bytes: RAW_BYTES_READ_ALL for all records,
 * RAW_BYTES_READ_NEWEST for the newest, or, for the records after the last one read, the fields
 * given for that record in the record layout below (flags 0). The answer is read as RecordPackets
 * says.
 * <p>
 * A record is 10 bytes: sequence number (2 bytes, high byte first), temperature (2), date (5:
 * year - 2000, month, day, hour, minute, binary), flags (1: bit 0 just after battery change, bit 1
 * clock not adjusted).
 */
public class ThermometerEtC215S extends NfcDynamicTag implements Parcelable {
    /**
     * The record bytes are cut at fixed offsets: sequence 0-1, temperature 2-3, date 4-8, flags 9.
     */
    private static final String TAG = "ThermometerEtC215S";

    /** The IDm having a fixed value of the thermometer. */
    protected static final byte[] IDM_MATCH = {0x00, 0x60, 0x01, 0x10, 0x01, 0x01};

    private static final int READ_COMMAND = 0xE5;
    private static final int RECORD_LEN = 10;

    private ThermometerEtC215SData[] mData;

    protected ThermometerEtC215S(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * @return the records read last, or null if none has been read
     */
    public ThermometerEtC215SData[] getThermometerData() {
        return mData;
    }

    /**
     * Reads all records of the thermometer.
     * @return the records read, in the order the thermometer sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no record
     */
    public ThermometerEtC215SData[] readThermometerData() throws NfcTagException {
        return readThermometerData(ThermometerEtC215SData.RAW_BYTES_READ_ALL, false, false);
    }

    /**
     * Reads the newest record (date null), or the records after the given one.
     * @param sequenceNum the sequence number of the last record read
     * @param temperature its temperature
     * @param date its date (not adjusted)
     * @param adjustTime true moves the dates of the records marked FLAG_CLOCK_NOT_ADJUSTED by the
     *            difference between the phone's clock and the thermometer's, and marks them
     *            FLAG_TIME_ADJUSTED; getDateNotAdjusted keeps the thermometer's date
     * @param adjustAll with adjustTime, moves the dates of all records
     * @return the records read, in the order the thermometer sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no such record
     */
    public ThermometerEtC215SData[] readThermometerData(int sequenceNum, int temperature, Calendar date,
            boolean adjustTime, boolean adjustAll) throws NfcTagException {
        // A null date keeps the newest-record reference, and sequenceNum and temperature are then
        // not sent.
        byte[] reference = ThermometerEtC215SData.RAW_BYTES_READ_NEWEST;
        if (date != null) {
            reference = new byte[RECORD_LEN];
            // Only the low 16 bits are sent, high byte first. Sequence 258 gives 0x01, 0x02, and
            // temperature 3650 gives 0x0E, 0x42.
            reference[0] = (byte) (sequenceNum >> 8);
            reference[1] = (byte) sequenceNum;
            reference[2] = (byte) (temperature >> 8);
            reference[3] = (byte) temperature;
            // The date goes at the same offset as in a record. Byte 9, the flags, stays 0 as the
            // class comment requires.
            RecordPackets.putDate(reference, 4, date);
        }
        return readThermometerData(reference, adjustTime, adjustAll);
    }

    private ThermometerEtC215SData[] readThermometerData(byte[] reference, boolean adjustTime,
            boolean adjustAll) throws NfcTagException {
        NfcLog.d(TAG, "readThermometerData");
        // Byte 0 is the command and bytes 1-10 are the reference. Bytes 11-14 stay zero.
        byte[] command = new byte[15];
        command[0] = (byte) READ_COMMAND;
        System.arraycopy(reference, 0, command, 1, RECORD_LEN);

        // deviceClock is handed to RecordPackets.read. The offset below is the phone's time after
        // the read less what deviceClock then holds. A thermometer an hour slow gives +3600000 ms.
        Calendar deviceClock = Calendar.getInstance();
        List<byte[]> records = RecordPackets.read(this, command, RECORD_LEN, deviceClock);
        long offset = Calendar.getInstance().getTimeInMillis() - deviceClock.getTimeInMillis();
        ThermometerEtC215SData[] data = new ThermometerEtC215SData[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            // Only bits 0 and 1 of byte 9 are mapped. Other bits are dropped.
            int flags = (r[9] & 0x01) != 0 ? ThermometerEtC215SData.FLAG_JUST_AFTER_BATTERY_CHANGE : 0;
            if ((r[9] & 0x02) != 0) {
                flags |= ThermometerEtC215SData.FLAG_CLOCK_NOT_ADJUSTED;
            }
            Calendar dateNotAdjusted = RecordPackets.parseDate(r, 4);
            // Unless adjusted, both dates are the same Calendar object, so changing one changes
            // the other.
            Calendar dateAdjusted = dateNotAdjusted;
            // adjustAll has no effect without adjustTime.
            if (adjustTime && (adjustAll || (flags & ThermometerEtC215SData.FLAG_CLOCK_NOT_ADJUSTED) != 0)) {
                // The clone keeps dateNotAdjusted at the thermometer's time after the shift.
                dateAdjusted = (Calendar) dateNotAdjusted.clone();
                dateAdjusted.setTimeInMillis(dateNotAdjusted.getTimeInMillis() + offset);
                flags |= ThermometerEtC215SData.FLAG_TIME_ADJUSTED;
            }
            // The constructor takes the temperature word (offset 2) before the sequence number
            // (offset 0), then the raw record.
            data[i] = new ThermometerEtC215SData(dateAdjusted, RecordPackets.word(r, 2),
                    RecordPackets.word(r, 0), flags, dateNotAdjusted, r);
        }
        // mData changes only after every record parses. If read throws, the earlier records stay.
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
        // The parent's fields come first, then the array. The Parcel constructor reads in the same
        // order.
        out.writeTypedArray(mData, flags);
    }

    public static final Parcelable.Creator<ThermometerEtC215S> CREATOR = new Parcelable.Creator<ThermometerEtC215S>() {
        public ThermometerEtC215S createFromParcel(Parcel in) {
            return new ThermometerEtC215S(in);
        }

        public ThermometerEtC215S[] newArray(int size) {
            return new ThermometerEtC215S[size];
        }
    };

    protected ThermometerEtC215S(Parcel in) {
        super(in);
        mData = in.createTypedArray(ThermometerEtC215SData.CREATOR);
    }
}

