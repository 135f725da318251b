package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.DeviceInfo;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.err.NfcTagNotExistException;
import com.draratro.nfc.util.NfcLog;

import java.util.Arrays;
import java.util.Calendar;

/**
 * PedometerFs720 is a wrapper class of NFC dynamic tag with a Pedometer.
 */
public class PedometerFs720 extends NfcDynamicTag implements Pedometer, DeviceInfo, Parcelable {
    /**
     * Log tag used by every NfcLog call in this class.
     */
    private static final String TAG = "PedometerFs720";

    /**
     * Overwritten by each read method; stays null until one of them succeeds.
     */
    private PedometerFs720Data[] mStepData;
    /**
     * Stored in reverse of the order the bytes arrive in the response.
     */
    private byte[] mPedometerId;
    /**
     * -1 means not yet read; readStepData leaves sex and age at their previous values.
     */
    private int mWeight = -1;
    private int mHeight = -1;
    private int mSex = -1;
    private int mAge = -1;
    private int mLowBatteryFlag = -1;
    private int mSoftwareVersion = -1;
    /**
     * Only the long daily and two-minute reads fill this: 8 bytes or 11 bytes respectively.
     */
    private byte[] mModeBytes;
    /**
     * Only minute precision comes from the device; seconds stay at zero.
     */
    private Calendar mClock;

    /**
     * The IDm having a fixed value of the pedometer.
     */
    protected static final byte[] IDM_MATCH = {0x00, 0x10, 0x01, 0x10, 0x01, 0x11};

    /**
     * Constructor for the PedometerFs720 class.
     * @param tag a detected NFC dynamic tag.
     */
    protected PedometerFs720(NfcDynamicTag tag) {
        // The wrapper shares the detected tag's connection; all I/O goes through write and read.
        super(tag);
    }

    /**
     * This method returns the cached data of the 15-day which was read when the pedometer tag
     * is detected. The data is null when no cached data.
     * @return The cached daily-[love]300 data for the 15-day.
     */
    @Override
    public PedometerData[] getStepData() {
        // The array is returned directly, not copied, and is replaced by the next read.
        return mStepData;
    }

    /**
     * This method returns the pedometer ID.
     * @return The ID of the pedometer.
     */
    @Override
    public String getDeviceId() {
        if (mPedometerId != null) {
            // The hex string follows the reversed byte order built in the read methods.
            return NfcLog.toHexString(mPedometerId);
        } else {
            return null;
        }
    }

    /**
     * This method returns a string identifying a pedometer.
     * This method always returns null.
     * @return Always returns null.
     */
    @Override
    public String getDeviceName() {
        // this device return null
        return null;
    }

    /**
     * This method returns date and time to be set for the pedometer. By calling this method after
     * reading a daily-[love]300 data for the 15-day, the data generated last time can be
     * determined according to this date information.
     * @return The clock of the pedometer.
     */
    public Calendar getClock() {
        return mClock;
    }

    /**
     * This method returns weight to be set for the pedometer.
     * This can be used to calculate the consumed calorie of the pedometer.
     * @return The weight to be set for the pedometer.
     */
    public int getWeight() {
        return mWeight;
    }

    /**
     * This method returns height to be set for the pedometer.
     * This can be used to calculate the consumed calorie of the pedometer.
     * @return The height to be set for the pedometer.
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * This method returns sex to be set for the pedometer.
     * This can be used to calculate the consumed calorie of the pedometer.
     * @return The sex to be set for the pedometer.
     */
    public int getSex() {
        return mSex;
    }

    /**
     * This method returns age to be set for the pedometer.
     * This can be used to calculate the consumed calorie of the pedometer.
     * @return The age to be set for the pedometer.
     */
    public int getAge() {
        return mAge;
    }

    /**
     * This method returns a battery voltage level flag of the pedometer.
     * @return flag of the battery voltage level.
     */
    public int getLowBatteryFlag() {
        return mLowBatteryFlag;
    }

    /**
     * This method returns a pedometer version/pattern information.
     * @return The version/pattern information of the pedometer.
     */
    public int getSoftwareVersion() {
        return mSoftwareVersion;
    }

    /**
     * Reads a daily-[love]300 data for the 15-day and returns it.
     * @return The daily-[love]300 data for the 15-day.
     * @throws NfcTagException if any errors occurred while accessing the tag.
     */
    public PedometerData[] readStepData() throws NfcTagException {
        // The request is 15 bytes; sendCommand pads it to 16 and appends a checksum.
        NfcLog.d(TAG, "readStepData");
        byte[] command = new byte[15];
        command[0] = (byte) 0xA0;
        /* arg0 */
        command[3] = (byte) 0x01;
        command[4] = (byte) 0x30;
        /* arg1 */
        command[5] = (byte) 0x00;
        command[6] = (byte) 0x60;
        /* arg2 */
        command[7] = (byte) 0x00;
        command[8] = (byte) 0x70;
        /* arg3 */
        command[9] = (byte) 0x01;
        // The host's current time goes into bytes 10 to 14 as BCD minute, hour, day, month and
        // two-digit year.
        fillCurrentCalendarDateAsBcd(command, 10);
        sendCommand(command);

        byte[] response = receiveResponse();

        // A non-zero byte 15 is treated as an error before the checksum is checked.
        if (response[15] != 0) {
            throw new NfcTagInvalidDataException();
        }

        if (!verifyCheckSum(response)) {
            throw new NfcTagInvalidDataException();
        }

        // Response bytes 0 to 4 are reversed, so byte 4 becomes the first ID byte.
        mPedometerId = new byte[5];
        mPedometerId[0] = response[4];
        mPedometerId[1] = response[3];
        mPedometerId[2] = response[2];
        mPedometerId[3] = response[1];
        mPedometerId[4] = response[0];

        // Two BCD bytes, low pair first, scaled by 100. For example, 0x50 0x00 gives 50 * 100 =
        // 5000.
        mWeight = (parseBcd(response[5]) + parseBcd(response[6]) * 100) * 100;
        mHeight = (parseBcd(response[7]) + parseBcd(response[8]) * 100) * 10;

        // Indices up to 190 require read(12) to return at least 191 bytes.
        mSoftwareVersion = parseBcd(response[188]) + parseBcd(response[189]) * 100;
        mLowBatteryFlag = response[190] & 0xFF;

        // The device clock is at bytes 9 to 13. A clone is kept so that stepping back through the
        // days below does not change mClock.
        Calendar date = parseCalendarDateBcd(response, 9);
        mClock = (Calendar) date.clone();

        // There are 15 records of 11 bytes from offset 16, newest first, each one calendar day
        // earlier than the last.
        mStepData = new PedometerFs720Data[15];
        for (int i = 0; i < mStepData.length; i++) {
            // Three BCD pairs, low first. For example, 0x34 0x12 0x00 gives 34 + 1200 = 1234.
            int step = parseBcd(response[16 + 11 * i + 0])
                    + parseBcd(response[16 + 11 * i + 1]) * 100
                    + parseBcd(response[16 + 11 * i + 2]) * 10000;
            int activeStep = parseBcd(response[16 + 11 * i + 3])
                    + parseBcd(response[16 + 11 * i + 4]) * 100
                    + parseBcd(response[16 + 11 * i + 5]) * 10000;
            int calorie = (parseBcd(response[16 + 11 * i + 6])
                    + parseBcd(response[16 + 11 * i + 7]) * 100
                    + parseBcd(response[16 + 11 * i + 8]) * 10000) * 100;
            int ex = (parseBcd(response[16 + 11 * i + 9])
                    + parseBcd(response[16 + 11 * i + 10]) * 100) * 100;
            // Each record gets its own clone, because date is changed after every iteration.
            Calendar newDate = (Calendar) date.clone();
            mStepData[i] = new PedometerFs720Data(newDate, step, activeStep, calorie, ex,
                    -1, -1, -1, -1);
            date.add(Calendar.DATE, -1);
        }
        return mStepData;
    }

    /**
     * Reads a extended daily-[love]300 data and a user information.
     * @param ndays The days of the daily-[love]300 data to be read.
     * @return The extended daily-[love]300 data and the user information.
     * @throws NfcTagException if any errors occurred while accessing the tag.
     * @throws NfcTagInvalidParamException if ndays is out of range.
     */
    public PedometerFs720Data[] readLongDailyData(int ndays) throws NfcTagException {
        NfcLog.d(TAG, "readLongDailyData");
        // ndays is limited to 10 to 91 so that ndays - 1 fits in one BCD byte and the packet count
        // stays at or below 8.
        if (ndays < 10 || ndays > 91) {
            throw new NfcTagInvalidParamException();
        }

        byte[] command = new byte[15];
        command[0] = (byte) 0xB0;
        command[1] = getBcd(ndays - 1);
        NfcLog.d(TAG, NfcLog.toHexString(command));

        // This covers a 32-byte header plus 16 bytes per day in 192-byte packets. For 10 days that
        // is 24 / 12 = 2 packets; for 91 days it is 8.
        int npackets = (2 + ndays + 1 + 11) / 12;
        byte[] readData = new byte[0xC0 * npackets];

        for (int i = 0; i < npackets; i++) {
            // The same command is sent once per packet, and each 192-byte response is appended at
            // offset 0xC0 * i.
            sendCommand(command);

            byte[] response = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(response));
            System.arraycopy(response, 0, readData, 0xC0 * i, 0xC0);
        }

        // The checksum covers the whole concatenated buffer, with its last byte as the sum.
        if (!verifyCheckSum(readData)) {
            throw new NfcTagInvalidDataException();
        }

        mPedometerId = new byte[5];
        mPedometerId[0] = readData[4];
        mPedometerId[1] = readData[3];
        mPedometerId[2] = readData[2];
        mPedometerId[3] = readData[1];
        mPedometerId[4] = readData[0];
        NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mPedometerId));

        mModeBytes = new byte[8];
        System.arraycopy(readData, 5, mModeBytes, 0, 8);

        // The user profile is at bytes 16 to 22, the clock at 23 to 27, and battery and version at
        // 29 to 31.
        mSex = readData[16] & 0xFF;
        mAge = parseBcd(readData[17]) + parseBcd(readData[18]) * 100;

        mWeight = (parseBcd(readData[19]) + parseBcd(readData[20]) * 100) * 100;
        mHeight = (parseBcd(readData[21]) + parseBcd(readData[22]) * 100) * 10;

        mLowBatteryFlag = readData[29] & 0xFF;
        mSoftwareVersion = parseBcd(readData[30]) + parseBcd(readData[31]) * 100;

        Calendar date = parseCalendarDateBcd(readData, 23);
        mClock = (Calendar) date.clone();

        mStepData = new PedometerFs720Data[ndays];
        for (int i = 0; i < mStepData.length; i++) {
            // count is the day offset back from the device clock, so the dates come from the
            // device rather than from the record's position.
            int count = parseBcd(readData[32 + 0x10 * i + 0])
                    + parseBcd(readData[32 + 0x10 * i + 1]) * 100;
            int step = parseBcd(readData[32 + 0x10 * i + 2])
                    + parseBcd(readData[32 + 0x10 * i + 3]) * 100
                    + parseBcd(readData[32 + 0x10 * i + 4]) * 10000;
            int step2 = parseBcd(readData[32 + 0x10 * i + 5])
                    + parseBcd(readData[32 + 0x10 * i + 6]) * 100
                    + parseBcd(readData[32 + 0x10 * i + 7]) * 10000;
            int totalCalorie = (parseBcd(readData[32 + 0x10 * i + 8])
                    + parseBcd(readData[32 + 0x10 * i + 9]) * 100
                    + parseBcd(readData[32 + 0x10 * i + 10]) * 10000) * 100;
            int calorie = (parseBcd(readData[32 + 0x10 * i + 11])
                    + parseBcd(readData[32 + 0x10 * i + 12]) * 100
                    + parseBcd(readData[32 + 0x10 * i + 13]) * 10000) * 100;
            int ex = (parseBcd(readData[32 + 0x10 * i + 14])
                    + parseBcd(readData[32 + 0x10 * i + 15]) * 100) * 100;

            Calendar newDate = (Calendar) date.clone();
            newDate.add(Calendar.DATE, -count);
            mStepData[i] = new PedometerFs720Data(newDate, step, step2, calorie, ex,
                    totalCalorie, -1, -1, -1);
        }
        return mStepData;
    }

    /**
     * Reads a daily-[love]300 data and a user information.
     * @param ndays The days of the daily-[love]300 data to be read.
     * @return The daily-[love]300 data and the user information.
     * @throws NfcTagException if any errors occurred while accessing the tag.
     * @throws NfcTagInvalidParamException if ndays is out of range.
     */
    public PedometerFs720Data[] readLongDailyData2(int ndays) throws NfcTagException {
        NfcLog.d(TAG, "readLongDailyData2");
        if (ndays < 10 || ndays > 91) {
            throw new NfcTagInvalidParamException();
        }

        byte[] command = new byte[15];
        command[0] = (byte) 0xC0;
        command[1] = getBcd(ndays - 1);
        NfcLog.d(TAG, NfcLog.toHexString(command));

        // Uses the same packet layout as readLongDailyData; only the last field of each record
        // differs.
        int npackets = (2 + ndays + 1 + 11) / 12;
        byte[] readData = new byte[0xC0 * npackets];

        for (int i = 0; i < npackets; i++) {
            sendCommand(command);

            byte[] response = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(response));
            System.arraycopy(response, 0, readData, 0xC0 * i, 0xC0);
        }

        if (!verifyCheckSum(readData)) {
            throw new NfcTagInvalidDataException();
        }

        mPedometerId = new byte[5];
        mPedometerId[0] = readData[4];
        mPedometerId[1] = readData[3];
        mPedometerId[2] = readData[2];
        mPedometerId[3] = readData[1];
        mPedometerId[4] = readData[0];
        NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mPedometerId));

        mModeBytes = new byte[8];
        System.arraycopy(readData, 5, mModeBytes, 0, 8);

        mSex = readData[16] & 0xFF;
        mAge = parseBcd(readData[17]) + parseBcd(readData[18]) * 100;

        mWeight = (parseBcd(readData[19]) + parseBcd(readData[20]) * 100) * 100;
        mHeight = (parseBcd(readData[21]) + parseBcd(readData[22]) * 100) * 10;

        mLowBatteryFlag = readData[29] & 0xFF;
        mSoftwareVersion = parseBcd(readData[30]) + parseBcd(readData[31]) * 100;

        Calendar date = parseCalendarDateBcd(readData, 23);
        mClock = (Calendar) date.clone();

        mStepData = new PedometerFs720Data[ndays];
        for (int i = 0; i < mStepData.length; i++) {
            int count = parseBcd(readData[32 + 0x10 * i + 0])
                    + parseBcd(readData[32 + 0x10 * i + 1]) * 100;
            int step = parseBcd(readData[32 + 0x10 * i + 2])
                    + parseBcd(readData[32 + 0x10 * i + 3]) * 100
                    + parseBcd(readData[32 + 0x10 * i + 4]) * 10000;
            int step2 = parseBcd(readData[32 + 0x10 * i + 5])
                    + parseBcd(readData[32 + 0x10 * i + 6]) * 100
                    + parseBcd(readData[32 + 0x10 * i + 7]) * 10000;
            int totalCalorie = (parseBcd(readData[32 + 0x10 * i + 8])
                    + parseBcd(readData[32 + 0x10 * i + 9]) * 100
                    + parseBcd(readData[32 + 0x10 * i + 10]) * 10000) * 100;
            int calorie = (parseBcd(readData[32 + 0x10 * i + 11])
                    + parseBcd(readData[32 + 0x10 * i + 12]) * 100
                    + parseBcd(readData[32 + 0x10 * i + 13]) * 10000) * 100;
            // The final two BCD pairs are scaled by 10 here, not by 100 as in the ex field.
            int modintSec = (parseBcd(readData[32 + 0x10 * i + 14])
                    + parseBcd(readData[32 + 0x10 * i + 15]) * 100) * 10;

            Calendar newDate = (Calendar) date.clone();
            newDate.add(Calendar.DATE, -count);
            mStepData[i] = new PedometerFs720Data(newDate, step, step2, calorie, -1,
                    totalCalorie, -1, -1, modintSec);
        }
        return mStepData;
    }

    /**
     * Reads two-minute data and returns it.
     * @param date The date on which the two-minute data is read.
     * @return two-minute data.
     * @throws NfcTagException if any errors occurred while accessing the tag.
     */
    public PedometerFs720Data[] readTwoMinutesData(Calendar date) throws NfcTagException {
        NfcLog.d(TAG, "readTwoMinutesData");
        byte[] command = new byte[15];
        // The caller's Calendar is copied and reduced to midnight, so the 2-minute slots start at
        // 00:00 of that day.
        Calendar dateYMD = (Calendar) date.clone();
        dateYMD.set(Calendar.HOUR_OF_DAY, 0);
        dateYMD.set(Calendar.MINUTE, 0);
        dateYMD.set(Calendar.SECOND, 0);
        command[0] = (byte) 0xB3;
        fillCalendarDateYMDAsBcd(dateYMD, command, 1);
        NfcLog.d(TAG, NfcLog.toHexString(command));

        // Eight packets are 1536 bytes, enough for a 32-byte header plus 720 * 2 bytes (ending at
        // 1472).
        int npackets = 8;
        byte[] readData = new byte[0xC0 * npackets];

        for (int i = 0; i < npackets; i++) {
            sendCommand(command);

            byte[] response = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(response));
            System.arraycopy(response, 0, readData, 0xC0 * i, 0xC0);
        }

        byte[] err_res = {(byte) 0xB3, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, (byte) 0xFF};
        // This exact 16-byte header marks a date with no stored data and is reported as
        // NfcTagNotExistException before the checksum check.
        if (Arrays.equals(Arrays.copyOf(readData, 16), err_res)) {
            throw new NfcTagNotExistException();
        }

        if (!verifyCheckSum(readData)) {
            throw new NfcTagInvalidDataException();
        }

        mPedometerId = new byte[5];
        mPedometerId[0] = readData[4];
        mPedometerId[1] = readData[3];
        mPedometerId[2] = readData[2];
        mPedometerId[3] = readData[1];
        mPedometerId[4] = readData[0];
        NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mPedometerId));

        mModeBytes = new byte[11];
        System.arraycopy(readData, 5, mModeBytes, 0, 11);

        mSex = readData[16] & 0xFF;
        mAge = parseBcd(readData[17]) + parseBcd(readData[18]) * 100;

        mWeight = (parseBcd(readData[19]) + parseBcd(readData[20]) * 100) * 100;
        mHeight = (parseBcd(readData[21]) + parseBcd(readData[22]) * 100) * 10;

        mLowBatteryFlag = readData[29] & 0xFF;
        mSoftwareVersion = parseBcd(readData[30]) + parseBcd(readData[31]) * 100;

        Calendar clock = parseCalendarDateBcd(readData, 23);
        mClock = (Calendar) clock.clone();

        // 720 slots of 2 minutes cover 24 hours.
        mStepData = new PedometerFs720Data[720];
        for (int i = 0; i < mStepData.length; i++) {
            // Little-endian 16 bits: the top 7 bits are the activity amount and the low 9 bits are
            // the frequency. For example, 0x0203 gives 1 and 3.
            int activityData = (readData[32 + 2 * i] & 0xFF)
                    | ((readData[32 + 2 * i + 1] & 0xFF) << 8);
            int activityAmount = activityData >> 9;
            int frequency = activityData & 0x01FF;

            Calendar newDate = (Calendar) dateYMD.clone();
            newDate.add(Calendar.MINUTE, i * 2);
            mStepData[i] = new PedometerFs720Data(newDate, -1, -1, -1, -1, -1, activityAmount,
                    frequency, -1);
        }
        return mStepData;
    }

    /**
     * Sets a mode of the pedometer.
     * @param modintMets 0 or 10-200. 0 is the pedometer mode. 10-200 is the MET value to
     * calculate a METs mode.
     * @throws NfcTagException if any errors occurred while accessing the tag.
     * @throws NfcTagInvalidParamException if modintMets is out of range.
     */
    public void setMode(int modintMets) throws NfcTagException {
        NfcLog.d(TAG, "setMode");
        // 0 is allowed; any other value must be in 10 to 200, so the cast to a byte never wraps.
        if (modintMets != 0 && (modintMets < 10 || modintMets > 200)) {
            throw new NfcTagInvalidParamException();
        }

        byte[] command = new byte[15];
        command[0] = (byte) 0xCD;
        command[3] = (byte) modintMets;
        sendCommand(command);

        byte[] response = receiveResponse();

        // Success requires the first 16 response bytes to be all zero.
        if (!Arrays.equals(Arrays.copyOf(response, 16), new byte[16])) {
            throw new NfcTagInvalidDataException();
        }
    }

    /**
     * Deletes all the stored data in the pedometer.
     * @throws NfcTagException if any errors occurred while accessing the tag.
     */
    public void clearMemory() throws NfcTagException {
        NfcLog.d(TAG, "clearMemory");
        byte[] command = new byte[15];
        command[0] = (byte) 0xBA;
        command[1] = (byte) 0x71;
        sendCommand(command);

        byte[] response = receiveResponse();

        // Success requires byte 0 to be zero and a valid checksum over the first 16 bytes.
        if (response[0] != 0) {
            throw new NfcTagInvalidDataException();
        }

        if (!verifyCheckSum(Arrays.copyOf(response, 16))) {
            throw new NfcTagInvalidDataException();
        }
    }

    private void sendCommand(byte[] command) throws NfcTagException {
        int len = command.length;
        // The command is rounded up to a whole 16-byte block. A 15-byte command gives 16 bytes,
        // whose last byte is the checksum.
        byte[] buf = new byte[(len + 16) / 16 * 16];
        System.arraycopy(command, 0, buf, 0, len);
        byte sum = 0;
        // The sum is taken modulo 256 through byte overflow. This reads command[i] for i up to
        // buf.length - 2, so commands must be 15 bytes.
        for (int i = 0; i < buf.length - 1; i++) {
            sum += (command[i] & 0xFF);
        }
        buf[buf.length - 1] = sum;

        write(buf);
    }

    private byte[] receiveResponse() throws NfcTagException {
        // Reads 12 blocks per call. The callers copy 0xC0 bytes, assuming 16-byte blocks.
        return read(12);
    }

    private static boolean verifyCheckSum(byte[] response) {
        byte sum = 0;
        for (int i = 0; i < response.length - 1; i++) {
            sum += response[i];
        }
        // The last byte must equal the low 8 bits of the sum of all the bytes before it.
        return sum == response[response.length - 1];
    }

    private static byte getBcd(int n) {
        // Valid only for 0 to 99. For example, 42 gives 0x42.
        return (byte) ((n / 10) * 0x10 + n % 10);
    }

    private static int parseBcd(byte b) {
        // Each nibble is read as one decimal digit. For example, 0x42 gives 42. Non-BCD nibbles
        // such as 0xA are not rejected.
        return ((b & 0xF0) / 0x10) * 10 + (b & 0x0F);
    }

    private static void fillCurrentCalendarDateAsBcd(byte[] command, int offset) {
        Calendar date = Calendar.getInstance();
        command[offset + 0] = getBcd(date.get(Calendar.MINUTE));
        command[offset + 1] = getBcd(date.get(Calendar.HOUR_OF_DAY));
        command[offset + 2] = getBcd(date.get(Calendar.DATE));
        command[offset + 3] = getBcd(date.get(Calendar.MONTH) + 1);
        command[offset + 4] = getBcd(date.get(Calendar.YEAR) % 100);
    }

    private static void fillCalendarDateYMDAsBcd(Calendar date, byte[] command, int offset) {
        command[offset + 0] = getBcd(date.get(Calendar.DATE));
        command[offset + 1] = getBcd(date.get(Calendar.MONTH) + 1);
        command[offset + 2] = getBcd(date.get(Calendar.YEAR) % 100);
    }

    private static Calendar parseCalendarDateBcd(byte[] response, int offset) {
        // clear() zeroes the seconds and milliseconds. The two-digit year is taken as 20xx, and
        // the month is converted to Calendar's zero-based month.
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(parseBcd(response[offset + 4]) + 2000, parseBcd(response[offset + 3]) - 1,
                parseBcd(response[offset + 2]), parseBcd(response[offset + 1]),
                parseBcd(response[offset + 0]));
        return date;
    }

    private static Calendar parseCalendarDateBin(byte[] bytes, int offset) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set((bytes[offset + 0] & 0xFF) * 100
                + (bytes[offset + 1] & 0xFF),
                (bytes[offset + 2] & 0xFF) - 1,
                (bytes[offset + 3] & 0xFF),
                (bytes[offset + 4] & 0xFF),
                (bytes[offset + 5] & 0xFF),
                (bytes[offset + 6] & 0xFF)
        );
        return date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor exactly.
        super.writeToParcel(out, flags);
        out.writeTypedArray(mStepData, flags);
        out.writeByteArray(mPedometerId);
        out.writeInt(mWeight);
        out.writeInt(mHeight);
        out.writeInt(mSex);
        out.writeInt(mAge);
        out.writeInt(mLowBatteryFlag);
        out.writeInt(mSoftwareVersion);
        out.writeByteArray(mModeBytes);
        // A leading 1 or 0 marks whether the clock fields follow, so a null clock survives the
        // round trip.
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

    /**
     * Defines creator to implement Parcelable.
     */
    public static final Parcelable.Creator<PedometerFs720> CREATOR =
            new Parcelable.Creator<PedometerFs720>() {
                public PedometerFs720 createFromParcel(Parcel in) {
                    return new PedometerFs720(in);
                }

                public PedometerFs720[] newArray(int size) {
                    return new PedometerFs720[size];
                }
            };

    /**
     * Constructor for NFC to implement Parcelable.
     * @param in the parcel to receive the object.
     */
    protected PedometerFs720(Parcel in) {
        super(in);
        mStepData = (PedometerFs720Data[]) in.createTypedArray(PedometerFs720Data.CREATOR);
        mPedometerId = in.createByteArray();
        mWeight = in.readInt();
        mHeight = in.readInt();
        mSex = in.readInt();
        mAge = in.readInt();
        mLowBatteryFlag = in.readInt();
        mSoftwareVersion = in.readInt();
        mModeBytes = in.createByteArray();
        // Reads the presence flag written by writeToParcel before reading any clock fields.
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
            // The month was stored zero-based, so it is passed back unchanged.
            mClock.set(year, month, mday, hour, min, sec);
        } else {
            mClock = null;
        }
    }
}
