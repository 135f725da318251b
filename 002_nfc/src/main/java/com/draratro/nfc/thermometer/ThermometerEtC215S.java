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
 * The thermometer ET-C215S.
 * <p>
 * The read command is 0xE5 followed by 10 bytes: RAW_BYTES_READ_ALL for all records,
 * RAW_BYTES_READ_NEWEST for the newest, or the raw bytes of the last record read for the records
 * after it. The answer comes in packets of 12 blocks: byte 0 echoes the command, byte 1 is the
 * number of records in the packet, byte 2 is 1 when another packet follows (the command is sent
 * again for it), bytes 3 to 7 are the device's clock, the records follow from byte 8, and byte
 * 191 is the 8-bit sum of the bytes before it.
 * <p>
 * A record is 10 bytes: sequence number (2 bytes, high byte first), temperature (2), date (5:
 * year - 2000, month, day, hour, minute, binary), flags (1: bit 0 just after battery change, bit 1
 * clock not adjusted).
 */
public class ThermometerEtC215S extends NfcDynamicTag implements Parcelable {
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
        byte[] reference = ThermometerEtC215SData.RAW_BYTES_READ_NEWEST;
        if (date != null) {
            reference = new byte[RECORD_LEN];
            reference[0] = (byte) (sequenceNum >> 8);
            reference[1] = (byte) sequenceNum;
            reference[2] = (byte) (temperature >> 8);
            reference[3] = (byte) temperature;
            putDate(reference, 4, date);
        }
        return readThermometerData(reference, adjustTime, adjustAll);
    }

    private ThermometerEtC215SData[] readThermometerData(byte[] reference, boolean adjustTime,
            boolean adjustAll) throws NfcTagException {
        NfcLog.d(TAG, "readThermometerData");
        byte[] command = new byte[15];
        command[0] = (byte) READ_COMMAND;
        System.arraycopy(reference, 0, command, 1, RECORD_LEN);

        Calendar deviceClock = Calendar.getInstance();
        List<byte[]> records = readRecords(command, deviceClock);
        long offset = Calendar.getInstance().getTimeInMillis() - deviceClock.getTimeInMillis();
        ThermometerEtC215SData[] data = new ThermometerEtC215SData[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            int flags = (r[9] & 0x01) != 0 ? ThermometerEtC215SData.FLAG_JUST_AFTER_BATTERY_CHANGE : 0;
            if ((r[9] & 0x02) != 0) {
                flags |= ThermometerEtC215SData.FLAG_CLOCK_NOT_ADJUSTED;
            }
            Calendar dateNotAdjusted = parseDate(r, 4);
            Calendar dateAdjusted = dateNotAdjusted;
            if (adjustTime && (adjustAll || (flags & ThermometerEtC215SData.FLAG_CLOCK_NOT_ADJUSTED) != 0)) {
                dateAdjusted = (Calendar) dateNotAdjusted.clone();
                dateAdjusted.setTimeInMillis(dateNotAdjusted.getTimeInMillis() + offset);
                flags |= ThermometerEtC215SData.FLAG_TIME_ADJUSTED;
            }
            data[i] = new ThermometerEtC215SData(dateAdjusted, ((r[2] & 0xFF) << 8) | (r[3] & 0xFF),
                    ((r[0] & 0xFF) << 8) | (r[1] & 0xFF), flags, dateNotAdjusted, r);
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

