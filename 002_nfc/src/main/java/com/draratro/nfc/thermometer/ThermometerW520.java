package com.draratro.nfc.thermometer;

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
 * The thermometer W520.
 * <p>
 * The read command is 0xE6, a mode (0 all records, 1 the newest, 2 those after the given date)
 * and the date. The answer comes in packets of 12 blocks: byte 0 echoes the command, byte 1 is the
 * number of records in the packet, byte 2 is 1 when another packet follows (the command is sent
 * again for it), bytes 3 to 7 are the device's clock, the records follow from byte 8, and byte
 * 191 is the 8-bit sum of the bytes before it.
 * <p>
 * A record is 7 bytes: temperature (2 bytes, high byte first), date (5: year - 2000, month, day,
 * hour, minute, binary).
 */
public class ThermometerW520 extends NfcDynamicTag implements Parcelable {
    private static final String TAG = "ThermometerW520";

    /** The IDm having a fixed value of the thermometer. */
    protected static final byte[] IDM_MATCH = {0x00, 0x60, 0x01, 0x10, 0x01, 0x02};

    private static final int READ_COMMAND = 0xE6;
    private static final int RECORD_LEN = 7;

    /** Modes of the read command: all records, the newest, those after the given one. */
    private static final int READ_ALL = 0;
    private static final int READ_NEWEST = 1;
    private static final int READ_AFTER = 2;

    private ThermometerData[] mData;

    protected ThermometerW520(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * @return the records read last, or null if none has been read
     */
    public ThermometerData[] getThermometerData() {
        return mData;
    }

    /**
     * Reads all records of the thermometer.
     * @return the records read, in the order the thermometer sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no record
     */
    public ThermometerData[] readThermometerData() throws NfcTagException {
        return readThermometerData(READ_ALL, null);
    }

    /**
     * Reads the newest record (dateAfter null), or the records measured after the date.
     * @param dateAfter the date
     * @return the records read, in the order the thermometer sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no such record
     */
    public ThermometerData[] readThermometerData(Calendar dateAfter) throws NfcTagException {
        return readThermometerData(dateAfter == null ? READ_NEWEST : READ_AFTER, dateAfter);
    }

    private ThermometerData[] readThermometerData(int mode, Calendar dateAfter) throws NfcTagException {
        NfcLog.d(TAG, "readThermometerData");
        byte[] command = new byte[15];
        command[0] = (byte) READ_COMMAND;
        command[1] = (byte) mode;
        if (dateAfter != null) {
            putDate(command, 2, dateAfter);
        }

        List<byte[]> records = readRecords(command);
        ThermometerData[] data = new ThermometerData[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            data[i] = new ThermometerData(parseDate(r, 2), ((r[0] & 0xFF) << 8) | (r[1] & 0xFF), 0, 0, 0);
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

    public static final Parcelable.Creator<ThermometerW520> CREATOR = new Parcelable.Creator<ThermometerW520>() {
        public ThermometerW520 createFromParcel(Parcel in) {
            return new ThermometerW520(in);
        }

        public ThermometerW520[] newArray(int size) {
            return new ThermometerW520[size];
        }
    };

    protected ThermometerW520(Parcel in) {
        super(in);
        mData = in.createTypedArray(ThermometerData.CREATOR);
    }
}

