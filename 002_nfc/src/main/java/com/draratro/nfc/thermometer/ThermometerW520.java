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
 * The thermometer W520.
 * <p>
 * The read command is 0xE6, a mode (0 all records, 1 the newest, 2 those after the given date)
 * and the date. The answer is read as RecordPackets says.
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
        // A null date asks for the newest record, and any other date asks for those after it.
        return readThermometerData(dateAfter == null ? READ_NEWEST : READ_AFTER, dateAfter);
    }

    private ThermometerData[] readThermometerData(int mode, Calendar dateAfter) throws NfcTagException {
        NfcLog.d(TAG, "readThermometerData");
        // Byte 0 is the command, byte 1 the mode and bytes 2-6 the date. For READ_ALL and
        // READ_NEWEST the date bytes stay zero.
        byte[] command = new byte[15];
        command[0] = (byte) READ_COMMAND;
        command[1] = (byte) mode;
        if (dateAfter != null) {
            RecordPackets.putDate(command, 2, dateAfter);
        }

        // No clock is passed because this thermometer's dates are never adjusted.
        List<byte[]> records = RecordPackets.read(this, command, RECORD_LEN, null);
        ThermometerData[] data = new ThermometerData[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            // The temperature is at offset 0 and the date at offset 2. Unit, site and flags are 0
            // because this device does not give them.
            data[i] = new ThermometerData(RecordPackets.parseDate(r, 2), RecordPackets.word(r, 0), 0, 0, 0);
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
        // The order must match the Parcel constructor: parent first, then the array.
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

