package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.DeviceInfo;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;

/**
 * The NFC tag implementation for the JP700 pedometer.
 * <P>
 * This NFC tag is used to get the step data of a pedometer. Its stepping and calorie consumption
 * data is read for up to 15 days.
 * <P>
 * To use this NFC tag, {@link PedometerJp700Detector} must be set to the device.
 * {@link PedometerJp700Detector} can automatically read step data when detection.
 */
public class PedometerJp700 extends NfcDynamicTag implements Pedometer, DeviceInfo, Parcelable {
    private static final String TAG = "PedometerJp700";

    /** IDm pattern for product type J */
    protected static final byte[] IDM_MATCH_J = new byte[] {
            0x00, 0x31, 0x00, 0x00, 0x01, 0x20
    };
    /** IDm pattern for product type E */
    protected static final byte[] IDM_MATCH_E = new byte[] {
            0x00, 0x31, 0x00, 0x00, 0x01, 0x21
    };
    /** IDm pattern for product type U */
    protected static final byte[] IDM_MATCH_U = new byte[] {
            0x00, 0x31, 0x00, 0x01, 0x01, 0x22
    };

    /** A result of {@link PedometerJp700#getType} */
    public static final int TYPE_J = 0;
    /** A result of {@link PedometerJp700#getType} */
    public static final int TYPE_E = 1;
    /** A result of {@link PedometerJp700#getType} */
    public static final int TYPE_U = 2;


    private PedometerData[] mStepData;
    private byte[] mPedometerId;

    private int mWeight = -1;
    private int mStride = -1;

    private Calendar mClock;

    protected PedometerJp700(NfcDynamicTag tag) {
        super(tag);
    }

    public PedometerData[] getStepData() {
        return mStepData;
    }

    public String getDeviceId() {
        if (mPedometerId != null) {
            return NfcLog.toHexString(mPedometerId);
        }
        return null;
    }

    public String getDeviceName() {
        return "JP700";
    }

    public byte[] getPedometerId() {
        return mPedometerId;
    }

    public Calendar getClock() {
        return mClock;
    }

    public int getWeight() {
        return mWeight;
    }

    public int getStride() {
        return mStride;
    }

    /**
     * Returns the product type of this pedometer.
     * 
     * @return Pedometer type: {@link #TYPE_J}, {@link #TYPE_E}, {@link #TYPE_U}, or -1 if unknown
     */
    public int getType() {
        if (matchIdm(IDM_MATCH_J)) {
            return TYPE_J;
        } else if (matchIdm(IDM_MATCH_E)) {
            return TYPE_E;
        } else if (matchIdm(IDM_MATCH_U)) {
            return TYPE_U;
        } else {
            return -1;
        }
    }

    /**
     * Reads the stepping data stored in this pedometer.
     * 
     * @return detected data
     * @throws NfcTagException
     *             fails to read data
     */
    public PedometerData[] readStepData() throws NfcTagException {
        NfcLog.d(TAG, "readStepData");

        // Command is 15 bytes: 0xA0 at 0, a fixed code at 6–9 and the current minute, hour, day,
        // month and two-digit year as BCD at 10–14.
        byte[] command = new byte[15];
        command[0] = (byte) 0xA0;
        command[6] = (byte) 0x60;
        command[7] = 0x00;
        command[8] = 0x00;
        command[9] = 0x01;
        // The pedometer is sent the phone's local time along with the read request.
        fillCurrentCalendarDateAsBcd(command, 10);
        sendCommand(command);

        byte[] response = receiveResponse();
        // Byte 15 is the status byte, and any nonzero value aborts the read. In that case the id,
        // weight, stride, clock and step data keep their earlier values.
        if (response[15] != 0x00) {
            // internal error code (0x00: Success)
            throw new NfcTagInvalidDataException();
        }

        // The id is stored in reverse byte order, so response[4] becomes the first byte and
        // getDeviceId prints it in that order.
        mPedometerId = new byte[5];
        mPedometerId[0] = response[4];
        mPedometerId[1] = response[3];
        mPedometerId[2] = response[2];
        mPedometerId[3] = response[1];
        mPedometerId[4] = response[0];
        // BCD fields are low byte first. For example, 0x50, 0x00 gives (50 + 0 * 100) * 1000 =
        // 50000.
        mWeight = (parseBcd(response[5]) + parseBcd(response[6]) * 100) * 1000;
        // Stride is scaled by 10. For example, 0x70, 0x00 gives 700.
        mStride = (parseBcd(response[7]) + parseBcd(response[8]) * 100) * 10;

        Calendar date = parseCalendarDateBcd(response, 9);
        // mClock keeps the full time, and the copy below is reduced to midnight of the same day to
        // date each record.
        mClock = (Calendar) date.clone();
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);
        date.clear();
        date.set(year, month, day);
        // Each record is 11 bytes, starting at offset 16, so 15 records need bytes 16 through 180.
        // Index 0 is the pedometer's current day, and each later index is one day earlier.
        mStepData = new PedometerData[15];
        for (int i = 0; i < mStepData.length; i++) {
            // Step and active counts are three BCD bytes, low first, giving a range of 0 to
            // 999999.
            int step = parseBcd(response[16 + 11 * i + 0]) + parseBcd(response[16 + 11 * i + 1])
                    * 100 + parseBcd(response[16 + 11 * i + 2]) * 10000;
            int active = parseBcd(response[16 + 11 * i + 3]) + parseBcd(response[16 + 11 * i + 4])
                    * 100 + parseBcd(response[16 + 11 * i + 5]) * 10000;
            int calorie = (parseBcd(response[16 + 11 * i + 6])
                    + parseBcd(response[16 + 11 * i + 7]) * 100 + parseBcd(response[16 + 11 * i + 8]) * 10000) * 100;
            int ex = (parseBcd(response[16 + 11 * i + 9]) + parseBcd(response[16 + 11 * i + 10]) * 100) * 100;
            // Each record gets its own clone, because date keeps being moved back below.
            Calendar newDate = (Calendar) date.clone();
            mStepData[i] = new PedometerData(newDate, step, active, calorie, ex);
            date.add(Calendar.DATE, -1);
        }
        return mStepData;
    }

    private void sendCommand(byte[] command) throws NfcTagException {
        // Pad to a multiple of 16 bytes; the last byte holds the checksum
        byte[] buf = new byte[((command.length + 16) / 16) * 16];
        System.arraycopy(command, 0, buf, 0, command.length);
        byte sum = 0;
        for (int i = 0; i < buf.length - 1; i++) {
            // The sum is taken modulo 256 through byte overflow.
            sum += (command[i] & 0xff);
        }
        buf[buf.length - 1] = sum;
        write(buf);
    }

    private byte[] receiveResponse() throws NfcTagException {
        return read(12);
    }

    private static byte getBcd(int n) {
        // Two-digit decimal to packed BCD: 45 becomes 4 * 16 + 5 = 0x45. Inputs above 99 do not
        // fit in one byte.
        return (byte) ((n / 10) * (16) + (n % 10));
    }

    private static int parseBcd(byte b) {
        // Packed BCD to decimal: 0x45 becomes 45. Nibbles above 9 are not rejected.
        return ((b & 0xf0) / 16) * 10 + (b & 0x0f);
    }

    private static void fillCurrentCalendarDateAsBcd(byte[] command, int offset) {
        Calendar date = Calendar.getInstance();
        command[offset + 0] = getBcd(date.get(Calendar.MINUTE));
        command[offset + 1] = getBcd(date.get(Calendar.HOUR_OF_DAY));
        command[offset + 2] = getBcd(date.get(Calendar.DATE));
        // Calendar months are 0-based, while the device expects 1 to 12.
        command[offset + 3] = getBcd(date.get(Calendar.MONTH) + 1);
        command[offset + 4] = getBcd(date.get(Calendar.YEAR) % 100);
    }

    private static Calendar parseCalendarDateBcd(byte[] response, int offset) {
        Calendar date = Calendar.getInstance();
        date.clear();
        // The device sends a two-digit year, taken here as 20xx. The month is converted back to
        // 0-based. Seconds are not sent and stay at 0 after clear().
        date.set(parseBcd(response[offset + 4]) + 2000,
                parseBcd(response[offset + 3]) - 1,
                parseBcd(response[offset + 2]),
                parseBcd(response[offset + 1]),
                parseBcd(response[offset + 0]));
        return date;
    }

    /**
     * Checks whether the IDm of this tag, starting at its 3rd byte, matches the given pattern.
     * 
     * @param data
     *            the pattern to compare with
     * @return true if the IDm matches the pattern
     */
    protected boolean matchIdm(byte[] data) {
        // The comparison starts at id[2], so the IDm must be at least 2 + data.length bytes long.
        byte[] id = getId();
        for (int i = 0; i < data.length; i++) {
            if (id[2 + i] != data[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The field order here must exactly match the read order in the Parcel constructor.
        out.writeTypedArray(mStepData, flags);
        out.writeByteArray(mPedometerId);
        out.writeInt(mWeight);
        out.writeInt(mStride);
        // The leading 1 or 0 flags whether the six clock fields follow, so a null clock survives
        // the round trip.
        if (mClock != null) {
            out.writeInt(1);
            out.writeInt(mClock.get(Calendar.YEAR));
            out.writeInt(mClock.get(Calendar.MONTH));
            out.writeInt(mClock.get(Calendar.DATE));
            out.writeInt(mClock.get(Calendar.HOUR_OF_DAY));
            out.writeInt(mClock.get(Calendar.MINUTE));
            out.writeInt(mClock.get(Calendar.SECOND));
        } else {
            out.writeInt(0);
        }
    }

    public static final Parcelable.Creator<PedometerJp700> CREATOR =
            new Parcelable.Creator<PedometerJp700>() {
                public PedometerJp700 createFromParcel(Parcel in) {
                    return new PedometerJp700(in);
                }

                public PedometerJp700[] newArray(int size) {
                    return new PedometerJp700[size];
                }
            };

    protected PedometerJp700(Parcel in) {
        super(in);
        mStepData = in.createTypedArray(PedometerData.CREATOR);
        mPedometerId = in.createByteArray();
        mWeight = in.readInt();
        mStride = in.readInt();
        int clockExists = in.readInt();
        if (clockExists != 0) {
            int year = in.readInt();
            int month = in.readInt();
            int mday = in.readInt();
            int hour = in.readInt();
            int min = in.readInt();
            int sec = in.readInt();
            mClock = Calendar.getInstance();
            mClock.clear();
            // Milliseconds and time zone are not carried and come from the receiving side's
            // defaults.
            mClock.set(year, month, mday, hour, min, sec);
        } else {
            mClock = null;
        }
    }
}
