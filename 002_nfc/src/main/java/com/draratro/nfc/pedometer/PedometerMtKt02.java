package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.RecordPackets;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;
import java.util.List;

/**
 * The pedometer MT-KT02.
 * <p>
 * The read command is 0xE3, 0 for daily or 1 for hourly records, and the days to go back (0: all
 * that the pedometer keeps). The answer is read as RecordPackets says.
 * <p>
 * A record is 16 bytes: date (5: year - 2000, month, day, hour, minute, binary), steps (3 bytes,
 * high byte first), active calorie (2), moderate-intensity minutes (2), total calorie (2),
 * distance (2).
 */
public class PedometerMtKt02 extends NfcDynamicTag implements Parcelable {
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
        // The command carries the days in one byte; 256 would wrap to 0, which means all records.
        if (maxDays < 0 || maxDays > 0xFF) {
            throw new NfcTagInvalidParamException();
        }
        byte[] command = new byte[15];
        command[0] = (byte) READ_COMMAND;
        command[1] = (byte) (hourly ? 1 : 0);
        command[2] = (byte) maxDays;

        // null: the pedometer's clock is not read back.
        List<byte[]> records = RecordPackets.read(this, command, RECORD_LEN, null);
        PedometerMtKt02Data[] data = new PedometerMtKt02Data[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            // Steps are 3 bytes: r[5] high, then the word at 6. Example: 0x01, 0x86, 0xA0 gives
            // 100000.
            data[i] = new PedometerMtKt02Data(RecordPackets.parseDate(r, 0),
                    ((r[5] & 0xFF) << 16) | RecordPackets.word(r, 6),
                    RecordPackets.word(r, 8), RecordPackets.word(r, 10),
                    RecordPackets.word(r, 12), RecordPackets.word(r, 14));
        }
        // Replaced only after a successful read. getStepData returns this array itself.
        mStepData = data;
        return mStepData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The Parcel constructor reads in the same order: tag state, then records.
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

