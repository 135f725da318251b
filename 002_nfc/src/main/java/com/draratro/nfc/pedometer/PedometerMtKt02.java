package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.err.NfcTagNotExistException;
import com.draratro.nfc.util.NfcLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The pedometer MT-KT02.
 * <p>
 * The read command is 0xE3, 0 for daily or 1 for hourly records, and the days to go back (0: all
 * that the pedometer keeps). The answer comes in packets of 12 blocks: byte 0 echoes the command, byte 1 is the
 * number of records in the packet, byte 2 is 1 when another packet follows (the command is sent
 * again for it), bytes 3 to 7 are the device's clock, the records follow from byte 8, and byte
 * 191 is the 8-bit sum of the bytes before it.
 * <p>
 * A record is 16 bytes: date (5: year - 2000, month, day, hour, minute, binary), steps (3 bytes,
 * high byte first), active calorie (2), moderate-intensity minutes (2), total calorie (2),
 * distance (2).
 */
public class PedometerMtKt02 extends NfcDynamicTag implements Pedometer, Parcelable {
    private static final String TAG = "PedometerMtKt02";

    /** The IDm having a fixed value of the pedometer. */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x0B};

    private static final int READ_COMMAND = 0xE3;
    private static final int RECORD_LEN = 16;

    private PedometerMtKt02Data[] mStepData;

    protected PedometerMtKt02(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * @return the records read last, or null if none has been read
     */
    @Override
    public PedometerData[] getStepData() {
        return mStepData;
    }

    /**
     * Reads the daily or hourly records.
     * @param maxDays the days to go back, 0 to 255; 0 reads all that the pedometer keeps
     * @param hourly true reads hourly records, false daily ones
     * @return the records read, in the order the pedometer sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no record
     * @throws NfcTagInvalidParamException if maxDays is out of range
     */
    public PedometerMtKt02Data[] readStepData(int maxDays, boolean hourly) throws NfcTagException {
        NfcLog.d(TAG, "readStepData");
        if (maxDays < 0 || maxDays > 0xFF) {
            throw new NfcTagInvalidParamException();
        }
        byte[] command = new byte[15];
        command[0] = (byte) READ_COMMAND;
        command[1] = (byte) (hourly ? 1 : 0);
        command[2] = (byte) maxDays;

        List<byte[]> records = readRecords(command);
        PedometerMtKt02Data[] data = new PedometerMtKt02Data[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            data[i] = new PedometerMtKt02Data(parseDate(r, 0),
                    ((r[5] & 0xFF) << 16) | ((r[6] & 0xFF) << 8) | (r[7] & 0xFF),
                    ((r[8] & 0xFF) << 8) | (r[9] & 0xFF), ((r[10] & 0xFF) << 8) | (r[11] & 0xFF),
                    ((r[12] & 0xFF) << 8) | (r[13] & 0xFF), ((r[14] & 0xFF) << 8) | (r[15] & 0xFF));
        }
        mStepData = data;
        return mStepData;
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
        out.writeTypedArray(mStepData, flags);
    }

    public static final Parcelable.Creator<PedometerMtKt02> CREATOR = new Parcelable.Creator<PedometerMtKt02>() {
        public PedometerMtKt02 createFromParcel(Parcel in) {
            return new PedometerMtKt02(in);
        }

        public PedometerMtKt02[] newArray(int size) {
            return new PedometerMtKt02[size];
        }
    };

    protected PedometerMtKt02(Parcel in) {
        super(in);
        mStepData = in.createTypedArray(PedometerMtKt02Data.CREATOR);
    }
}

