package com.draratro.nfc.glucosemeter;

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
 * The glucose meter ms-FR201.
 * <p>
 * The read command is 0xE2, a mode (0 all records, 1 the newest, 2 those after the given record)
 * and the bytes of the given record. The answer comes in packets of 12 blocks: byte 0 echoes the command, byte 1 is the
 * number of records in the packet, byte 2 is 1 when another packet follows (the command is sent
 * again for it), bytes 3 to 7 are the device's clock, the records follow from byte 8, and byte
 * 191 is the 8-bit sum of the bytes before it.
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
        return readGlucoseData(date == null ? READ_NEWEST : READ_AFTER, sequenceNum, glucoseValue, date);
    }

    private GlucoseMeterMsFr201Data[] readGlucoseData(int mode, int sequenceNum, int glucoseValue,
            Calendar date) throws NfcTagException {
        NfcLog.d(TAG, "readGlucoseData");
        byte[] command = new byte[15];
        command[0] = (byte) READ_COMMAND;
        command[1] = (byte) mode;
        if (mode == READ_AFTER) {
            command[2] = (byte) (sequenceNum >> 8);
            command[3] = (byte) sequenceNum;
            command[4] = (byte) (glucoseValue >> 8);
            command[5] = (byte) glucoseValue;
            putDate(command, 6, date);
        }

        List<byte[]> records = readRecords(command);
        GlucoseMeterMsFr201Data[] data = new GlucoseMeterMsFr201Data[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            int glucose = ((r[2] & 0xFF) << 8) | (r[3] & 0xFF);
            data[i] = new GlucoseMeterMsFr201Data(parseDate(r, 4), glucose & 0x3FF, (glucose >> 10) & 1,
                    ((glucose >> 12) & 0x07) << 24, ((r[0] & 0xFF) << 8) | (r[1] & 0xFF));
        }
        mData = data;
        return mData;
    }

    /** Sends the read command and collects the records of its packets. */
    private List<byte[]> readRecords(byte[] command) throws NfcTagException {
        List<byte[]> records = new ArrayList<byte[]>();
        boolean more = true;
        while (more) {
            sendCommand(command);
            byte[] response = receiveResponse();
            int n = response[1] & 0xFF;
            if (response[0] != command[0] || 8 + n * RECORD_LEN > 191 || !verifyCheckSum(response)) {
                throw new NfcTagInvalidDataException();
            }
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

