package com.draratro.nfc.pulseoximeter;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagNotExistException;
import com.draratro.nfc.util.NfcLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The pulse oximeter ZS-NS05.
 * <p>
 * The read command is 0xE4, a mode (0 all records, 1 the newest, 2 those after the given record)
 * and the bytes of the given record. The answer comes in packets of 12 blocks: byte 0 echoes the command, byte 1 is the
 * number of records in the packet, byte 2 is 1 when another packet follows (the command is sent
 * again for it), bytes 3 to 7 are the device's clock, the records follow from byte 8, and byte
 * 191 is the 8-bit sum of the bytes before it.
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
            command[2] = (byte) (sequenceNum >> 8);
            command[3] = (byte) sequenceNum;
            command[4] = (byte) (spO2 >> 8);
            command[5] = (byte) spO2;
            command[6] = (byte) pulseRate;
            putDate(command, 9, date);
        }

        Calendar deviceClock = Calendar.getInstance();
        List<byte[]> records = readRecords(command, deviceClock);
        long offset = Calendar.getInstance().getTimeInMillis() - deviceClock.getTimeInMillis();
        PulseOximeterZsNs05Data[] data = new PulseOximeterZsNs05Data[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            int marking = r[6] & 0xFF;
            Calendar measured = parseDate(r, 7);
            if (adjustTime && (adjustAll || (marking & PulseOximeterZsNs05Data.MARK_CLOCK_NOT_ADJUSTED) != 0)) {
                measured.setTimeInMillis(measured.getTimeInMillis() + offset);
            }
            data[i] = new PulseOximeterZsNs05Data(measured, ((r[2] & 0xFF) << 8) | (r[3] & 0xFF), r[4] & 0xFF,
                    ((r[0] & 0xFF) << 8) | (r[1] & 0xFF), r[5] & 0xFF, marking);
        }
        mData = data;
        return mData;
    }

    /** Sends the read command and collects the records of its packets; deviceClock is set to the device's clock. */
    private List<byte[]> readRecords(byte[] command, Calendar deviceClock) throws NfcTagException {
        List<byte[]> records = new ArrayList<byte[]>();
        boolean more = true;
        while (more) {
            sendCommand(command);
            byte[] response = receiveResponse();
            int n = response[1] & 0xFF;
            if (response[0] != command[0] || 8 + n * RECORD_LEN > 191 || !verifyCheckSum(response)) {
                throw new NfcTagInvalidDataException();
            }
            deviceClock.setTimeInMillis(parseDate(response, 3).getTimeInMillis());
            for (int i = 0; i < n; i++) {
                records.add(Arrays.copyOfRange(response, 8 + RECORD_LEN * i, 8 + RECORD_LEN * (i + 1)));
            }
            more = response[2] != 0;
        }
        if (records.isEmpty()) {
            throw new NfcTagNotExistException();
        }
        return records;
    }

    private void sendCommand(byte[] command) throws NfcTagException {
        // The 15-byte command and its 8-bit sum make one block.
        byte[] buf = Arrays.copyOf(command, 16);
        for (int i = 0; i < 15; i++) {
            buf[15] += command[i];
        }
        write(buf);
    }

    private byte[] receiveResponse() throws NfcTagException {
        return read(12);
    }

    private static boolean verifyCheckSum(byte[] response) {
        byte sum = 0;
        for (int i = 0; i < response.length - 1; i++) {
            sum += response[i];
        }
        return sum == response[response.length - 1];
    }

    private static void putDate(byte[] bytes, int offset, Calendar date) {
        bytes[offset] = (byte) (date.get(Calendar.YEAR) - 2000);
        bytes[offset + 1] = (byte) (date.get(Calendar.MONTH) + 1);
        bytes[offset + 2] = (byte) date.get(Calendar.DATE);
        bytes[offset + 3] = (byte) date.get(Calendar.HOUR_OF_DAY);
        bytes[offset + 4] = (byte) date.get(Calendar.MINUTE);
    }

    private static Calendar parseDate(byte[] bytes, int offset) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set((bytes[offset] & 0xFF) + 2000, (bytes[offset + 1] & 0x0F) - 1, bytes[offset + 2] & 0xFF,
                bytes[offset + 3] & 0xFF, bytes[offset + 4] & 0xFF);
        return date;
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

