package com.draratro.nfc.wscale;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.RecordPackets;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;
import java.util.List;

/**
 * The weighing scale WtB-100-Dz.
 * <p>
 * The read command is 0xE7, a mode (0 all records, 1 the newest, 2 those after the given record),
 * the sequence number (2 bytes), weight (2) and date (5) of the given record, and the user's
 * height (cm), age and sex (1 male, 2 female; 0 with no profile). The answer is read as
 * RecordPackets says.
 * <p>
 * A record is 21 bytes: sequence number (2 bytes, high byte first), weight (2), date (5: year -
 * 2000, month, day, hour, minute, binary), BMI (2), body fat rate (2), basal metabolism (2),
 * impedance (2), muscle mass (2), body water (2). With no profile the scale gives weight and
 * impedance only, and the other values are -1.
 */
public class WScaleWtB100Dz extends NfcDynamicTag implements Parcelable {
    private static final String TAG = "WScaleWtB100Dz";

    /** The IDm having a fixed value of the scale. */
    protected static final byte[] IDM_MATCH = {0x00, 0x30, 0x01, 0x10, 0x01, 0x03};

    private static final int READ_COMMAND = 0xE7;
    private static final int RECORD_LEN = 21;

    /** Modes of the read command: all records, the newest, those after the given one. */
    private static final int READ_ALL = 0;
    private static final int READ_NEWEST = 1;
    private static final int READ_AFTER = 2;

    private WScaleWtB100DzData[] mData;

    protected WScaleWtB100Dz(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * @return the records read last, or null if none has been read
     */
    public WScaleWtB100DzData[] getScaleData() {
        return mData;
    }

    /**
     * Reads all records with no profile.
     * @param clock the right time; null for the phone's
     * @return the records read, in the order the scale sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no record
     */
    public WScaleWtB100DzData[] readScaleData(Calendar clock) throws NfcTagException {
        // noProfile is true, so height, age and the isMale value true are not sent.
        return readScaleData(READ_ALL, 0, 0, null, 0, 0, true, true, false, false, clock);
    }

    /**
     * Reads all records with the user's profile.
     * @param height the height (cm)
     * @param age the age
     * @param isMale the sex
     * @param clock the right time; null for the phone's
     * @return the records read, in the order the scale sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no record
     */
    public WScaleWtB100DzData[] readScaleData(int height, int age, boolean isMale, Calendar clock)
            throws NfcTagException {
        return readScaleData(READ_ALL, 0, 0, null, height, age, isMale, false, false, false, clock);
    }

    /**
     * Reads the newest record (date null), or the records after the given one.
     * @param sequenceNum the sequence number of the last record read
     * @param weight its weight
     * @param date its date
     * @param height the height (cm)
     * @param age the age
     * @param isMale the sex
     * @param noProfile true reads with no profile: height, age and isMale are not used
     * @param adjustTime with adjustAll, moves the dates of the records by the difference between
     *            clock and the scale's clock
     * @param adjustAll moves the dates of all records; the scale marks none as measured with its
     *            clock not adjusted, so adjustTime alone moves none
     * @param clock the right time; null for the phone's
     * @return the records read, in the order the scale sends them
     * @throws NfcTagException if any errors occurred while accessing the tag; NfcTagNotExistException
     *             if there is no such record
     */
    public WScaleWtB100DzData[] readScaleData(int sequenceNum, int weight, Calendar date, int height, int age,
            boolean isMale, boolean noProfile, boolean adjustTime, boolean adjustAll, Calendar clock)
            throws NfcTagException {
        // A null date asks for the newest record. sequenceNum, weight and date are sent only in
        // READ_AFTER mode.
        return readScaleData(date == null ? READ_NEWEST : READ_AFTER, sequenceNum, weight, date, height, age,
                isMale, noProfile, adjustTime, adjustAll, clock);
    }

    private WScaleWtB100DzData[] readScaleData(int mode, int sequenceNum, int weight, Calendar date, int height,
            int age, boolean isMale, boolean noProfile, boolean adjustTime, boolean adjustAll, Calendar clock)
            throws NfcTagException {
        NfcLog.d(TAG, "readScaleData");
        byte[] command = new byte[15];
        command[0] = (byte) READ_COMMAND;
        command[1] = (byte) mode;
        // Only READ_AFTER fills bytes 2-10, with the sequence and weight high byte first. The
        // other modes leave them zero.
        if (mode == READ_AFTER) {
            command[2] = (byte) (sequenceNum >> 8);
            command[3] = (byte) sequenceNum;
            command[4] = (byte) (weight >> 8);
            command[5] = (byte) weight;
            RecordPackets.putDate(command, 6, date);
        }
        // Height and age are cut to one byte each; 170 cm goes out as 0xAA. With no profile, bytes
        // 11-13 stay 0, which the scale takes as no profile.
        if (!noProfile) {
            command[11] = (byte) height;
            command[12] = (byte) age;
            command[13] = (byte) (isMale ? 1 : 2);
        }

        // deviceClock is handed to RecordPackets.read. The offset is then clock, or the phone's
        // time when clock is null, less what deviceClock holds.
        Calendar deviceClock = Calendar.getInstance();
        List<byte[]> records = RecordPackets.read(this, command, RECORD_LEN, deviceClock);
        long offset = (clock != null ? clock : Calendar.getInstance()).getTimeInMillis()
                - deviceClock.getTimeInMillis();
        WScaleWtB100DzData[] data = new WScaleWtB100DzData[records.size()];
        for (int i = 0; i < data.length; i++) {
            byte[] r = records.get(i);
            // BMI, body fat rate, basal metabolism, impedance, muscle mass, body water
            int[] v = new int[6];
            for (int j = 0; j < v.length; j++) {
                // Value j is read high byte first from bytes 9+2j and 10+2j. BMI is at 9-10,
                // impedance (j 3) at 15-16 and body water at 19-20, the last bytes of the 21-byte
                // record. Without a profile every value but impedance is -1.
                v[j] = noProfile && j != 3 ? -1 : ((r[9 + 2 * j] & 0xFF) << 8) | (r[10 + 2 * j] & 0xFF);
            }
            Calendar measured = RecordPackets.parseDate(r, 4);
            // Both flags must be set. The scale gives no clock-not-adjusted mark, and the date is
            // shifted in place, so the unadjusted date is not kept.
            if (adjustTime && adjustAll) {
                measured.setTimeInMillis(measured.getTimeInMillis() + offset);
            }
            // The argument order is sequence number, date, weight, then BMI, body fat rate, basal
            // metabolism, impedance, muscle mass and body water.
            data[i] = new WScaleWtB100DzData(RecordPackets.word(r, 0), measured,
                    RecordPackets.word(r, 2), v[0], v[1], v[2], v[3], v[4], v[5]);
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

    public static final Parcelable.Creator<WScaleWtB100Dz> CREATOR = new Parcelable.Creator<WScaleWtB100Dz>() {
        public WScaleWtB100Dz createFromParcel(Parcel in) {
            return new WScaleWtB100Dz(in);
        }

        public WScaleWtB100Dz[] newArray(int size) {
            return new WScaleWtB100Dz[size];
        }
    };

    protected WScaleWtB100Dz(Parcel in) {
        super(in);
        mData = in.createTypedArray(WScaleWtB100DzData.CREATOR);
    }
}

