package com.draratro.nfc.bpmonitor;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.RecordPackets;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;
import java.util.List;

/**
 * The blood pressure monitor ES-H700D.
 * <p>
 * The read command is 0xE1 followed by 11 bytes: RAW_BYTES_READ_ALL for all records,
 * RAW_BYTES_READ_NEWEST for the newest, or, for the records after the last one read, the fields
 * given for that record in the record layout below (no flags in the month). The answer is read as
 * RecordPackets says.
 * <p>
 * A record is 11 bytes: sequence number (2 bytes, high byte first), systolic pressure (2),
 * diastolic pressure (1), pulse rate (1), date (5: year - 2000, month with the monitor's flags
 * in the high nibble, day, hour, minute). A date (the clock too) is binary.
 */
public class BpMonitorEsH700D extends NfcDynamicTag implements Parcelable {
    private static final String TAG = "BpMonitorEsH700D";

    /** The IDm having a fixed value of the monitor. */
    protected static final byte[] IDM_MATCH = {0x00, 0x20, 0x01, 0x10, 0x01, 0x02};

    private static final int READ_COMMAND = 0xE1;
    private static final int RECORD_LEN = 11;

    private BpMonitorEsH700DData[] mData;

    protected BpMonitorEsH700D(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * @return the records read last, or null if none has been read
     */
    public BpMonitorEsH700DData[] getBloodPressureData() {
        return mData;
    }

    /**
     * Reads records of the monitor.
     * @param readAll true reads all records; else the newest (date null) or those after the given one
     * @param sequenceNum the sequence number of the last record read
     * @param systolicPressure its systolic pressure
     * @param diastolicPressure its diastolic pressure
     * @param pulseRate its pulse rate
     * @param date its date (not adjusted)
     * @param adjustTime true moves the dates of the records that the monitor marks
     *            FLAG_CLOCK_NOT_ADJUSTED by the difference between clock and the monitor's clock,
     *            and marks them FLAG_TIME_ADJUSTED; getDateNotAdjusted keeps the monitor's date
     * @param adjustAll with adjustTime, moves the dates of all records
     * @param clock the right time; null for the phone's
     * @return the records read, in the order the monitor sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no such record
     */
    public BpMonitorEsH700DData[] readBloodPressureData(boolean readAll, int sequenceNum,
            int systolicPressure, int diastolicPressure, int pulseRate, Calendar date,
            boolean adjustTime, boolean adjustAll, Calendar clock) throws NfcTagException {
        NfcLog.d(TAG, "readBloodPressureData");
        byte[] command = new byte[15];
        command[0] = (byte) READ_COMMAND;
        if (readAll) {
            // 11 bytes fill command bytes 1 to 11, and bytes 12 to 14 stay zero. Both raw arrays
            // need at least 11 bytes.
            System.arraycopy(BpMonitorEsH700DData.RAW_BYTES_READ_ALL, 0, command, 1, RECORD_LEN);
        } else if (date == null) {
            System.arraycopy(BpMonitorEsH700DData.RAW_BYTES_READ_NEWEST, 0, command, 1, RECORD_LEN);
        } else {
            // Each field sits at its record offset plus 1: sequence 1-2, systolic 3-4, diastolic
            // 5, pulse 6, date 7-11.
            command[1] = (byte) (sequenceNum >> 8);
            command[2] = (byte) sequenceNum;
            command[3] = (byte) (systolicPressure >> 8);
            command[4] = (byte) systolicPressure;
            command[5] = (byte) diastolicPressure;
            command[6] = (byte) pulseRate;
            // putDate writes the plain month, with no flags in the high nibble.
            RecordPackets.putDate(command, 7, date);
        }

        // Filled in by RecordPackets.read from the packets' clock bytes.
        Calendar deviceClock = Calendar.getInstance();
        List<byte[]> records = RecordPackets.read(this, command, RECORD_LEN, deviceClock);
        // Worked value: if the monitor runs 5 minutes behind clock, offset is +300000 ms and moved
        // dates go forward by 5 minutes.
        long offset = (clock != null ? clock : Calendar.getInstance()).getTimeInMillis()
                - deviceClock.getTimeInMillis();
        BpMonitorEsH700DData[] data = new BpMonitorEsH700DData[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            // The flags are bits 4 to 6 of the record's month byte (record byte 7); bit 7 is
            // dropped.
            int flags = (r[7] >> 4) & 0x07;
            Calendar dateNotAdjusted = RecordPackets.parseDate(r, 6);
            // Both names point to one object until a date is moved; the clone keeps
            // dateNotAdjusted unchanged.
            Calendar dateAdjusted = dateNotAdjusted;
            if (adjustTime && (adjustAll || (flags & BpMonitorEsH700DData.FLAG_CLOCK_NOT_ADJUSTED) != 0)) {
                dateAdjusted = (Calendar) dateNotAdjusted.clone();
                dateAdjusted.setTimeInMillis(dateNotAdjusted.getTimeInMillis() + offset);
                // Only moved records get this flag.
                flags |= BpMonitorEsH700DData.FLAG_TIME_ADJUSTED;
            }
            // Argument order: date, systolic (bytes 2-3), diastolic, pulse, flags, sequence (bytes
            // 0-1), the monitor's date, the raw record.
            data[i] = new BpMonitorEsH700DData(dateAdjusted, RecordPackets.word(r, 2),
                    r[4] & 0xFF, r[5] & 0xFF, flags, RecordPackets.word(r, 0),
                    dateNotAdjusted, r);
        }
        // Replaced only after a whole successful read; an exception keeps the previous records.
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
        // The Parcel constructor reads the tag state first and then the array, matching this
        // order.
        out.writeTypedArray(mData, flags);
    }

    public static final Parcelable.Creator<BpMonitorEsH700D> CREATOR = new Parcelable.Creator<BpMonitorEsH700D>() {
        public BpMonitorEsH700D createFromParcel(Parcel in) {
            return new BpMonitorEsH700D(in);
        }

        public BpMonitorEsH700D[] newArray(int size) {
            return new BpMonitorEsH700D[size];
        }
    };

    protected BpMonitorEsH700D(Parcel in) {
        super(in);
        mData = in.createTypedArray(BpMonitorEsH700DData.CREATOR);
    }
}
