/*
 * Talks to a TH-450 pedometer over an NFC dynamic tag. Each operation builds a 15-byte command,
 * and sendCommand pads it to 16 bytes with a trailing additive checksum and writes it. The reply
 * from read is checked for the echoed command bytes and its own checksum before anything in it is
 * used. readStepData pulls two log blocks, 31 days then 30 days, then calls readDeviceInfo to
 * learn the device clock and dates each day backwards from it. Device info and step data are
 * cached in fields that the getters return and that travel through a Parcel in a fixed order.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.DeviceInfo;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;

/**
 * <p>ドロップスTH-450へのデータ読取クラスです。<br>
 * ユーザの歩数データ、機器の情報取得、ポゼッションフラグ設定、リセット<br>
 * の機能を提供します。
 */
public class PedometerTh450 extends NfcDynamicTag implements Pedometer,
        DeviceInfo, Parcelable {
    private static final String TAG = "PedometerTh450";

    /**
     * 読み取る歩数データの最大日数です。
     */
    private static int MAX_STEP_DATA_LEN = 61;

    /**
     * IDm prefix the detector passes to matchIdm to decide whether a tag is this model; it is
     * protected so the detector in the same package can reach it.
     */
    protected static final byte[] IDM_MATCH = { 0x00, 0x15, 0x00, 0x00, 0x01,
            0x24 };

    /**
     * Null until readStepData completes or a parcel restores it; index 0 is the device's current
     * day, and index i is i days earlier.
     */
    private PedometerTh450Data[] mStepData;
    private byte[] mPedometerId;
    private Calendar mClock = null;
    /**
     * -1 marks a value not yet read; parseDeviceInfo fills these fields, together with
     * mPedometerId and mClock, from one device-info reply.
     */
    private int mLowBatteryFlag = -1;
    private int mSoftwareVersion = -1;
    private int mE2promVersion = -1;
    private int mPossessionFlag = -1;

    /**
     * PedometerTh450クラスのコンストラクタです。
     * @param t 生成元となる<code>NfcDynamicTag</code>
     */
    protected PedometerTh450(NfcDynamicTag t) {
        super(t);
    }

    /**
     * {@inheritDoc}
     */
    public PedometerData[] getStepData() {
        return mStepData;
    }

    /**
     * {@inheritDoc}
     */
    public String getDeviceId() {
        if (mPedometerId != null) {
            // The bytes are held in reverse of the order received (see parseDeviceInfo), so the
            // hex string starts with the last ID byte of the reply.
            return NfcLog.toHexString(mPedometerId);
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getDeviceName() {
        return "TH-450";
    }

    /**
     * <p>機器の時刻を取得します。<br>
     * 歩数データはこの時刻の日付を基準とします。
     * @return 機器の時刻。取得できなかった場合は <code>null</code>。
     */
    public Calendar getClock() {
        return mClock;
    }

    /**
     * {@inheritDoc}
     */
    public int getLowBatteryFlag() {
        return mLowBatteryFlag;
    }

    /**
     * {@inheritDoc}
     */
    public int getSoftwareVersion() {
        return mSoftwareVersion;
    }

    /**
     * {@inheritDoc}
     */
    public int getE2promVersion() {
        return mE2promVersion;
    }

    /**
     * {@inheritDoc}
     */
    public int getPossessionFlag() {
        return mPossessionFlag;
    }

    /**
     * {@inheritDoc}
     */
    public PedometerData[] readStepData() throws NfcTagException {
        NfcLog.d(TAG, "readStepData");

        // 366 bytes: 6 per day for 61 days.
        byte[] stepData = new byte[6 * MAX_STEP_DATA_LEN];

        byte[] data;

        int offset = 0;

        // Block 0 holds the 31 most recent days and is copied first, so buffer day 0 is the
        // newest; block 1 supplies the 30 days before it.
        data = readLogDataCommand(0);
        System.arraycopy(data, 0, stepData, 0, data.length);
        offset += data.length;

        data = readLogDataCommand(1);
        System.arraycopy(data, 0, stepData, offset, data.length);
        offset += data.length;

        // 186 bytes from block 0 plus 180 from block 1 must add up to exactly 366, the size of the
        // buffer.
        if (offset != stepData.length) {
            throw new NfcTagInvalidDataException();
        }

        // Step records carry no date, so the device clock is fetched here; readDeviceInfo either
        // sets mClock or throws, so clock is not null below.
        readDeviceInfo();
        Calendar clock = getClock();
        Calendar floorToDay = Calendar
                .getInstance();
        // clear() drops the time of day and milliseconds, leaving midnight of the device's date as
        // the base that every record is offset from.
        floorToDay.clear();
        floorToDay.set(clock.get(Calendar.YEAR), clock.get(Calendar.MONTH),
                clock.get(Calendar.DAY_OF_MONTH));

        PedometerTh450Data[] pedData = new PedometerTh450Data[MAX_STEP_DATA_LEN];
        for (int i = 0; i < MAX_STEP_DATA_LEN; i++) {
            // Record i starts at byte 6*i and is dated i days before the base; for example, i = 2
            // reads bytes 12..17 and gets the base minus two days.
            pedData[i] = parseStepData(stepData, 6 * i, floorToDay, -i);
        }

        // Assigned only after all 61 records parse, so an exception earlier leaves the previous
        // step data in place.
        mStepData = pedData;

        return mStepData;
    }

    /**
     * {@inheritDoc}
     */
    public PedometerTh450 readDeviceInfo() throws NfcTagException {
        NfcLog.d(TAG, "readDeviceInfo");

        // cmd[1] stays 0x00; in setDeviceInfo, bit 0x01 requests a clock update and bit 0x02 a
        // flag update, so with neither bit set the time and flag bytes below are placeholders and
        // the reply only reports the device state.
        byte[] cmd = new byte[15];

        cmd[0] = 0x10;
        cmd[1] = 0x00;

        cmd[3] = 0x00; // 秒
        cmd[4] = 0x00; // 分
        cmd[5] = 0x00; // 時
        cmd[6] = 0x01; // 日
        cmd[7] = 0x01; // 月
        cmd[8] = 0x14; // 年

        cmd[9] = 0x00; // ポゼッションADRS
        sendCommand(cmd);

        byte[] response = receiveResponse(2);
        NfcLog.d(TAG, NfcLog.toHexString(response));

        // The reply must echo command 0x10 and a zero status byte, and its last byte must be the
        // checksum of the bytes before it, before any field is parsed.
        if (response[0] != 0x10 || response[1] != 0x00) {
            throw new NfcTagInvalidDataException();
        }

        if (!verifyCheckSum(response)) {
            throw new NfcTagInvalidDataException();
        }

        // The device fields start right after the two echo bytes.
        parseDeviceInfo(response, 2);
        return this;
    }

    /**
     * <p>機器の情報を設定します。</p>
     * <p>この機能では、時刻とポゼッションフラグ設定を<br>
     * 同時に実行します。</p>
     * @param clock 機器の時刻。
     * 時刻のうち、秒以上のみが設定されます。ミリ秒以下の値は無視されます。<br>
     * <code>null</code>を指定すると時刻は更新されません。
     * @param possessionFlag
     * ポゼッションフラグの状態。
     * <ul>
     * <li>0:無効</li>
     * <li>1:有効</li>
     * <li>-1:変更しない</li>
     * </ul>
     * @exception NfcTagException Read/Write失敗時通知
     */
    public void setDeviceInfo(Calendar clock, int possessionFlag)
            throws NfcTagException {
        NfcLog.d(TAG, "setDeviceInfo");
        // Only 0, 1 and -1 are accepted; any other value throws before a command is sent.
        if ((possessionFlag != 0 && possessionFlag != 1)
                && possessionFlag != -1) {
            throw new NfcTagInvalidParamException();
        }

        byte[] cmd = new byte[15];

        cmd[0] = 0x10;
        cmd[1] = 0x00;
        // For example, a clock with flag 1 gives cmd[1] = 0x03, while a null clock with flag -1
        // leaves 0x00 and sends the same bytes as readDeviceInfo.
        if (clock != null) {
            cmd[1] |= 0x01;
        }
        if (possessionFlag != -1) {
            cmd[1] |= 0x02;
        }
        cmd[2] = 0x00;

        if (clock != null) {
            // Each field goes out as two-digit BCD, so minute 59 becomes 0x59; Calendar months are
            // 0-based, hence the +1, and only the last two year digits are sent, matching the
            // +2000 in parseCalendarDateBcd.
            cmd[3] = getBcd(clock.get(Calendar.SECOND)); // 秒
            cmd[4] = getBcd(clock.get(Calendar.MINUTE)); // 分
            cmd[5] = getBcd(clock.get(Calendar.HOUR_OF_DAY)); // 時
            cmd[6] = getBcd(clock.get(Calendar.DATE)); // 日
            cmd[7] = getBcd(clock.get(Calendar.MONTH) + 1); // 月
            cmd[8] = getBcd(clock.get(Calendar.YEAR) % 100); // 年
        } else {
            cmd[3] = 0x00; // 秒
            cmd[4] = 0x00; // 分
            cmd[5] = 0x00; // 時
            cmd[6] = 0x01; // 日
            cmd[7] = 0x01; // 月
            cmd[8] = 0x14; // 年
        }

        if (possessionFlag != -1) {
            // When the flag bit is set, byte 9 carries the new flag value, 0 or 1.
            cmd[9] = (byte) (possessionFlag & 0xff);
        } else {
            cmd[9] = 0x00; // ポゼッションADRS
        }
        sendCommand(cmd);

        byte[] response = receiveResponse(2);
        NfcLog.d(TAG, NfcLog.toHexString(response));

        // These reply checks are the same as in readDeviceInfo, but the device info in the reply
        // is not parsed, so the cached fields keep their old values.
        if (response[0] != 0x10 || response[1] != 0x00) {
            throw new NfcTagInvalidDataException();
        }

        if (!verifyCheckSum(response)) {
            throw new NfcTagInvalidDataException();
        }
    }

    /**
     * <p>機器をリセットします。</p>
     * @param clearMemory 履歴を消す場合 <code>true</code>。残す場合 <code>false</code>。
     * @exception NfcTagException Read/Write失敗時通知
     */
    public void reset(boolean clearMemory) throws NfcTagException {
        NfcLog.d(TAG, "reset");
        byte[] cmd = new byte[15];

        cmd[0] = 0x14;

        // Byte 1 selects whether the history is erased; byte 2 is the constant 0x32 in every reset
        // command.
        if (clearMemory) {
            cmd[1] = 0x01;
        } else {
            cmd[1] = 0x00;
        }
        cmd[2] = 0x32;
        sendCommand(cmd);

        byte[] response = receiveResponse(1);
        NfcLog.d(TAG, NfcLog.toHexString(response));

        if (response[0] != 0x14 || response[1] != 0x00) {
            throw new NfcTagInvalidDataException();
        }

        if (!verifyCheckSum(response)) {
            throw new NfcTagInvalidDataException();
        }
    }

    /**
     * Reads one log block: flag 0 yields 31 days and flag 1 yields 30, at 6 bytes per day, taken
     * from the reply after three echo bytes (command 0x11, status 0, then the flag); any other
     * flag that passes the echo check is rejected afterwards.
     */
    private byte[] readLogDataCommand(int flag) throws NfcTagException {
        NfcLog.d(TAG, "readLogDataCommand");
        byte[] cmd = new byte[15];

        cmd[0] = 0x11; // ログ読み出しコマンド
        cmd[1] = (byte) (flag & 0xff); // 直前31日のデータか、その前の30日か
        sendCommand(cmd);

        byte[] response = receiveResponse(12);
        NfcLog.d(TAG, NfcLog.toHexString(response));

        if (response[0] != 0x11 || response[1] != 0x00 || response[2] != flag) {
            throw new NfcTagInvalidDataException();
        }

        if (!verifyCheckSum(response)) {
            throw new NfcTagInvalidDataException();
        }

        int days;
        if (flag == 0) {
            days = 31;
        } else if (flag == 1) {
            days = 30;
        } else {
            throw new NfcTagInvalidDataException();
        }

        byte[] stepData = new byte[6 * days];
        // The reply must hold at least 3 + 6*days bytes, 189 for block 0, or arraycopy throws.
        System.arraycopy(response, 3, stepData, 0, 6 * days);
        return stepData;
    }

    /**
     * Layout from offset: bytes 0..4 are the ID (stored reversed), 5..10 the BCD clock with
     * seconds first, 11 the low-battery flag, 12..13 the software version little-endian, 14 the
     * E2prom version and 15 the possession flag; for example, 0x02 0x01 at 12..13 gives 0x0102 =
     * 258.
     */
    private void parseDeviceInfo(byte[] data, int offset) {
        NfcLog.d(TAG, "parseDeviceInfo");
        mPedometerId = new byte[5];
        mPedometerId[0] = data[offset + 4];
        mPedometerId[1] = data[offset + 3];
        mPedometerId[2] = data[offset + 2];
        mPedometerId[3] = data[offset + 1];
        mPedometerId[4] = data[offset + 0];
        mClock = parseCalendarDateBcd(data, offset + 5);
        mLowBatteryFlag = data[offset + 11] & 0xff;
        mSoftwareVersion = ((data[offset + 12] & 0xff) << 0)
                | ((data[offset + 13] & 0xff) << 8);
        mE2promVersion = data[offset + 14] & 0xff;
        mPossessionFlag = data[offset + 15] & 0xff;
    }

    private static PedometerTh450Data parseStepData(byte[] data, int offset,
            Calendar base, int days) {
        // Cloned so each record gets its own Calendar and the shared base is never moved.
        Calendar calendar = (Calendar) base.clone();
        calendar.add(Calendar.DAY_OF_MONTH, days);

        // Steps are a 3-byte little-endian count: bytes 10 27 00 give 0x002710 = 10000.
        int step = ((data[offset + 0] & 0xff) << 0)
                | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16);

        // The 2-byte little-endian value is multiplied by 5 to get seconds; bytes 0C 00 give 12 *
        // 5 = 60.
        int modintSec = (((data[offset + 3] & 0xff) << 0) | ((data[offset + 4] & 0xff) << 8)) * 5;

        int status = data[offset + 5] & 0xff;

        return new PedometerTh450Data(calendar, step,
                modintSec, status);
    }

    private void sendCommand(byte[] cmd) throws NfcTagException {
        // pad to whole 16-byte blocks; the last byte carries the checksum
        byte[] sending_cmd = new byte[((cmd.length + 16) / 16) * 16];
        System.arraycopy(cmd, 0, sending_cmd, 0, cmd.length);

        // The checksum is the byte-truncated sum of every byte before the last; a 15-byte command
        // gives ((15 + 16) / 16) * 16 = 16 bytes, so the loop reads cmd indexes 0..14 and the
        // checksum fills index 15.
        byte sum = 0;
        for (int i = 0; i < sending_cmd.length - 1; i++) {
            sum += (cmd[i] & 0xff);
        }
        sending_cmd[sending_cmd.length - 1] = sum;

        NfcLog.d(TAG, NfcLog.toHexString(sending_cmd));

        write(sending_cmd);
    }

    private byte[] receiveResponse(int length) throws NfcTagException {
        return read(length);
    }

    // verify whole response
    private static boolean verifyCheckSum(byte[] data) {
        return verifyCheckSum(data, 0, data.length);
    }

    // verify a part of response
    private static boolean verifyCheckSum(byte[] data, int offset, int length) {
        // Byte arithmetic wraps modulo 256, matching the sum sendCommand writes; bytes before the
        // last that add up to 0x1F3 must be followed by 0xF3.
        byte sum = 0;
        for (int i = 0; i < length - 1; i++) {
            sum += data[offset + i];
        }

        return sum == data[offset + length - 1];
    }

    private static byte getBcd(int data) {
        // Valid for 0..99: 37 becomes 0x37.
        return (byte) ((data / 10) * 0x10 + (data % 10));
    }

    private static int parseBcd(byte data) {
        // Inverse of getBcd: 0x37 gives 3*10 + 7 = 37.
        return ((data & 0xf0) / 0x10) * 10 + (data & 0x0f);
    }

    private static Calendar parseCalendarDateBcd(byte[] data, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // The six BCD bytes run seconds, minutes, hours, day, month, year; 2000 is added to the
        // year and the month is made 0-based for Calendar.
        cal.set(parseBcd(data[offset + 5]) + 2000, // year
                parseBcd(data[offset + 4]) - 1, // month
                parseBcd(data[offset + 3]), // day of month
                parseBcd(data[offset + 2]), // hour of day
                parseBcd(data[offset + 1]), // min
                parseBcd(data[offset + 0])); // sec
        return cal;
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
        // The field order here must match the Parcel constructor exactly, or every later field is
        // read into the wrong member.
        super.writeToParcel(out, flags);

        out.writeTypedArray(mStepData, flags);
        out.writeByteArray(mPedometerId);
        // mClock is only set by a device-info read or the parcel constructor, so it may be null.
        // The leading 1 or 0 flags whether the six clock fields follow; they are written as
        // fields, not as a Calendar.
        out.writeInt(mClock != null ? 1 : 0);
        if (mClock != null) {
            out.writeInt(mClock.get(Calendar.YEAR));
            out.writeInt(mClock.get(Calendar.MONTH));
            out.writeInt(mClock.get(Calendar.DAY_OF_MONTH));
            out.writeInt(mClock.get(Calendar.HOUR_OF_DAY));
            out.writeInt(mClock.get(Calendar.MINUTE));
            out.writeInt(mClock.get(Calendar.SECOND));
        }
        out.writeInt(mLowBatteryFlag);
        out.writeInt(mSoftwareVersion);
        out.writeInt(mE2promVersion);
        out.writeInt(mPossessionFlag);
    }

    /**
     * {@code Parcelable} interface that should be used to get a instance of {@code PedometerTh450}.
     */
    public static final Parcelable.Creator<PedometerTh450> CREATOR =
            new Parcelable.Creator<PedometerTh450>() {
                /**
                 * @param in a Parcelable that contains {@code PedometerTh450} data
                 * to reconstruct {@code PedometerTh450}.
                 * @return A {@code PedometerTh450 instance}.
                 */
                public PedometerTh450 createFromParcel(Parcel in) {
                    return new PedometerTh450(in);
                }
                /**
                 * @param size size. reserved for extension.
                 */
                public PedometerTh450[] newArray(int size) {
                    return new PedometerTh450[size];
                }
            };

    /**
     * This class is to be used internally.
     * @param in a {@code Parcel} that contains {@code NfcTag} instance.
     */
    @SuppressWarnings("unchecked")
    protected PedometerTh450(Parcel in) {
        super(in);

        // Fields are read back in the order writeToParcel wrote them: the step array, the ID, the
        // clock presence flag with its six fields, then the four ints.
        mStepData = (PedometerTh450Data[]) in
                .createTypedArray(PedometerTh450Data.CREATOR);
        mPedometerId = in.createByteArray();
        if (in.readInt() != 0) {
            int year = in.readInt();
            int month = in.readInt();
            int mday = in.readInt();
            int hour = in.readInt();
            int min = in.readInt();
            int sec = in.readInt();
            mClock = Calendar.getInstance();
            mClock.clear();
            // clear() first so the milliseconds are zero, as in a clock parsed from the device.
            mClock.set(year, month, mday, hour, min, sec);
        }

        mLowBatteryFlag = in.readInt();
        mSoftwareVersion = in.readInt();
        mE2promVersion = in.readInt();
        mPossessionFlag = in.readInt();
    }
}
