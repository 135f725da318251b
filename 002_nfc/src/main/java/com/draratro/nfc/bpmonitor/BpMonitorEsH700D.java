package com.draratro.nfc.bpmonitor;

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
 * The blood pressure monitor ES-H700D.
 * <p>
 * The read command is 0xE1 followed by 11 bytes: RAW_BYTES_READ_ALL for all records,
 * RAW_BYTES_READ_NEWEST for the newest, or the raw bytes of the last record read for the records
 * after it. The answer comes in packets of 12 blocks: byte 0 echoes the command, byte 1 is the
 * number of records in the packet, byte 2 is 1 when another packet follows (the command is sent
 * again for it), bytes 3 to 7 are the monitor's clock, the records follow from byte 8, and byte
 * 191 is the 8-bit sum of the bytes before it.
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
            System.arraycopy(BpMonitorEsH700DData.RAW_BYTES_READ_ALL, 0, command, 1, RECORD_LEN);
        } else if (date == null) {
            System.arraycopy(BpMonitorEsH700DData.RAW_BYTES_READ_NEWEST, 0, command, 1, RECORD_LEN);
        } else {
            command[1] = (byte) (sequenceNum >> 8);
            command[2] = (byte) sequenceNum;
            command[3] = (byte) (systolicPressure >> 8);
            command[4] = (byte) systolicPressure;
            command[5] = (byte) diastolicPressure;
            command[6] = (byte) pulseRate;
            putDate(command, 7, date);
        }

        Calendar deviceClock = Calendar.getInstance();
        List<byte[]> records = readRecords(command, deviceClock);
        long offset = (clock != null ? clock : Calendar.getInstance()).getTimeInMillis()
                - deviceClock.getTimeInMillis();
        BpMonitorEsH700DData[] data = new BpMonitorEsH700DData[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            int flags = (r[7] >> 4) & 0x07;
            Calendar dateNotAdjusted = parseDate(r, 6);
            Calendar dateAdjusted = dateNotAdjusted;
            if (adjustTime && (adjustAll || (flags & BpMonitorEsH700DData.FLAG_CLOCK_NOT_ADJUSTED) != 0)) {
                dateAdjusted = (Calendar) dateNotAdjusted.clone();
                dateAdjusted.setTimeInMillis(dateNotAdjusted.getTimeInMillis() + offset);
                flags |= BpMonitorEsH700DData.FLAG_TIME_ADJUSTED;
            }
            data[i] = new BpMonitorEsH700DData(dateAdjusted, ((r[2] & 0xFF) << 8) | (r[3] & 0xFF),
                    r[4] & 0xFF, r[5] & 0xFF, flags, ((r[0] & 0xFF) << 8) | (r[1] & 0xFF),
                    dateNotAdjusted, r);
        }
        mData = data;
        return mData;
    }

    /** Sends the read command and collects the records of its packets; deviceClock is set to the monitor's clock. */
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
