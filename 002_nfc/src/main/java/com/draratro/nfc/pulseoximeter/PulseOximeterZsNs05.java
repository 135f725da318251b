package com.draratro.nfc.pulseoximeter;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.RecordPackets;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;
import java.util.List;

/**
 * The pulse oximeter ZS-NS05.
 * <p>
 * The read command is 0xE4, a mode (0 all records, 1 the newest, 2 those after the given record)
 * and, for mode 2, the fields given for that record in the record layout below (intensity and
 * marking 0). The answer is read as RecordPackets says.
 * <p>
 * A record is 12 bytes: sequence number (2 bytes, high byte first), SpO2 (2), pulse rate (1),
 * intensity of pulsation (1), marking (1: MARK_DATA_NOT_STABLE, MARK_CLOCK_NOT_ADJUSTED), date
 * (5: year - 2000, month, day, hour, minute, binary).
 */
public class PulseOximeterZsNs05 extends NfcDynamicTag implements Parcelable {
    private static final String TAG = "PulseOximeterZsNs05";

    /** The IDm having a fixed value of the pulse oximeter. */
    protected static final byte[] IDM_MATCH = {0x00, 0x50, 0x01, 0x10, 0x01, 0x01};

    private static final int READ_COMMAND = 0xE4;
    private static final int RECORD_LEN = 12;

    /** Modes of the read command: all records, the newest, those after the given one. */
    private static final int READ_ALL = 0;
    private static final int READ_NEWEST = 1;
    private static final int READ_AFTER = 2;

    private PulseOximeterZsNs05Data[] mData;

    protected PulseOximeterZsNs05(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * @return the records read last, or null if none has been read
     */
    public PulseOximeterZsNs05Data[] getPulseOximeterData() {
        return mData;
    }

    /**
     * Reads all records of the pulse oximeter.
     * @return the records read, in the order the pulse oximeter sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no record
     */
    public PulseOximeterZsNs05Data[] readPulseOximeterData() throws NfcTagException {
        // adjustTime is false, so all dates stay as the pulse oximeter gives them.
        return readPulseOximeterData(READ_ALL, 0, 0, 0, null, false, false);
    }

    /**
     * Reads the newest record (date null), or the records after the given one.
     * @param sequenceNum the sequence number of the last record read
     * @param spO2 its SpO2
     * @param pulseRate its pulse rate
     * @param date its date
     * @param adjustTime true moves the dates of the records marked MARK_CLOCK_NOT_ADJUSTED by the
     *            difference between the phone's clock and the pulse oximeter's
     * @param adjustAll with adjustTime, moves the dates of all records
     * @return the records read, in the order the pulse oximeter sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no such record
     */
    public PulseOximeterZsNs05Data[] readPulseOximeterData(int sequenceNum, int spO2, int pulseRate,
            Calendar date, boolean adjustTime, boolean adjustAll) throws NfcTagException {
        // A null date selects READ_NEWEST, and the other record fields are not sent.
        return readPulseOximeterData(date == null ? READ_NEWEST : READ_AFTER, sequenceNum, spO2, pulseRate,
                date, adjustTime, adjustAll);
    }

    private PulseOximeterZsNs05Data[] readPulseOximeterData(int mode, int sequenceNum, int spO2, int pulseRate,
            Calendar date, boolean adjustTime, boolean adjustAll) throws NfcTagException {
        NfcLog.d(TAG, "readPulseOximeterData");
        byte[] command = new byte[15];
        command[0] = (byte) READ_COMMAND;
        command[1] = (byte) mode;
        if (mode == READ_AFTER) {
            // The given record sits at its record offset plus 2: sequence 2-3, SpO2 4-5, pulse 6,
            // date 9-13. Bytes 7 and 8 (intensity, marking) stay zero.
            command[2] = (byte) (sequenceNum >> 8);
            command[3] = (byte) sequenceNum;
            command[4] = (byte) (spO2 >> 8);
            command[5] = (byte) spO2;
            command[6] = (byte) pulseRate;
            RecordPackets.putDate(command, 9, date);
        }

        // Filled in by RecordPackets.read from the packets' clock bytes.
        Calendar deviceClock = Calendar.getInstance();
        List<byte[]> records = RecordPackets.read(this, command, RECORD_LEN, deviceClock);
        // The phone's clock is always the reference here. Example: a device 2 minutes ahead gives
        // -120000 ms.
        long offset = Calendar.getInstance().getTimeInMillis() - deviceClock.getTimeInMillis();
        PulseOximeterZsNs05Data[] data = new PulseOximeterZsNs05Data[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            // The whole marking byte is kept, including bits this method does not test.
            int marking = r[6] & 0xFF;
            // parseDate returns a new Calendar per record, so moving it in place affects only this
            // record. The device's own date is not kept, and no flag records the move.
            Calendar measured = RecordPackets.parseDate(r, 7);
            if (adjustTime && (adjustAll || (marking & PulseOximeterZsNs05Data.MARK_CLOCK_NOT_ADJUSTED) != 0)) {
                measured.setTimeInMillis(measured.getTimeInMillis() + offset);
            }
            // Argument order: date, SpO2 (bytes 2-3), pulse, sequence (bytes 0-1), intensity,
            // marking.
            data[i] = new PulseOximeterZsNs05Data(measured, RecordPackets.word(r, 2), r[4] & 0xFF,
                    RecordPackets.word(r, 0), r[5] & 0xFF, marking);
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
        // The Parcel constructor reads in the same order: tag state, then records.
        out.writeTypedArray(mData, flags);
    }

    public static final Parcelable.Creator<PulseOximeterZsNs05> CREATOR = new Parcelable.Creator<PulseOximeterZsNs05>() {
        public PulseOximeterZsNs05 createFromParcel(Parcel in) {
            return new PulseOximeterZsNs05(in);
        }

        public PulseOximeterZsNs05[] newArray(int size) {
            return new PulseOximeterZsNs05[size];
        }
    };

    protected PulseOximeterZsNs05(Parcel in) {
        super(in);
        mData = in.createTypedArray(PulseOximeterZsNs05Data.CREATOR);
    }
}

