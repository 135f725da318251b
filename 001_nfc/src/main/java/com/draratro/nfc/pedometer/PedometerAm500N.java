/*
 * Talks to a pedometer over an NFC tag link through the write and read calls it inherits, and
 * decodes what comes back into per-day, per-hour or per-intensity records plus user and device
 * fields. Every operation builds a 15-byte command, and sendCommand pads it to 16 bytes with a
 * modulo-256 sum. It then reads the reply with receiveResponse, and for multi-packet reads it
 * repeats the command and joins 192-byte packets. Checksums and error bytes are checked before
 * decoding. Each read overwrites mStepData and some of the user and device fields, so the getters
 * reflect only the most recent read. The set methods change device settings and keep no state. All
 * fields travel through a Parcel in a fixed order that the writer and the Parcel constructor must
 * keep identical.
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

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

/**
 * 歩数計AM500Nのタグクラス<br>
 * <br>
 * 本クラスには以下の操作が実装されています。<br>
 * - 歩行・健康データの読み出し<br>
 * - 機器の動作モード設定<br>
 */
public class PedometerAm500N extends NfcDynamicTag implements Pedometer, DeviceInfo, Parcelable {

    private static final String TAG = "PedometerAm500N";     // ログ用タグ

    /**
     * Bit flags for the items argument of readLongDailySpecifiedData and
     * readLongHourlySpecifiedData. One to five may be combined, e.g. ITEM_STEP | ITEM_EX = 0x11.
     * The decoders walk these bits from 0x01 up to 0x80, so the values in each record are taken in
     * that order.
     */
    public static final int ITEM_STEP = 0x01; // 歩数
    public static final int ITEM_DISTANCE = 0x02; // 歩行距離
    public static final int ITEM_ACTIVE_STEP = 0x04; // 運動歩数
    public static final int ITEM_MODINT_SEC = 0x08; //中高度間運動時間
    public static final int ITEM_EX = 0x10; //運動量
    public static final int ITEM_TOTAL_CALORIE = 0x20; //総消費カロリー
    public static final int ITEM_CALORIE = 0x40; //消費カロリー
    public static final int ITEM_ACTIVITY_SEC = 0x80; //活動時間

    /**
     * View codes accepted by setDisplayOrder: only 0 to 6 are valid, and each may appear at most
     * once in the order array.
     */
    public static final int VIEW_STEP = 0; // 歩数
    public static final int VIEW_ACTIVE_STEP_AND_MODINT_TIME = 1; // 運動時歩数と中高度間運動時間
    public static final int VIEW_TOTAL_CALORIE = 2; //総消費カロリー
    public static final int VIEW_CALORIE = 3; //消費カロリー
    public static final int VIEW_DISTANCE = 4; // 歩行距離
    public static final int VIEW_EX = 5; //運動量
    public static final int VIEW_BURNING = 6; //脂肪燃焼量

    /**
     * Values accepted by setSettingMode (0 to 2), sent unchanged as command byte 3.
     */
    public static final int SETTING_MODE_ALL = 0; // すべての項目を表示
    public static final int SETTING_MODE_WEIGHT_AND_HEIGHT = 1; // 体重と身長の項目を表示
    public static final int SETTING_MODE_DISABLE = 2; // すべての項目表示を無効

    // IDm マッチング値
    protected static final byte[] IDM_MATCH = { 0x00, 0x10, 0x01, 0x10, 0x01, 0x05 };

    // 歩数データ
    private PedometerAm500NData[] mStepData;

    // 機器IDまたは機器固有番号
    private String mDeviceId = null;

    // 機器名
    private String mDeviceName = null;

    // 利用者体重
    private int mWeight = -1;

    // 利用者身長
    private int mHeight = -1;

    // 利用者性別
    private int mSex = -1;

    // 利用者年齢
    private int mAge = -1;

    // 電池残量低下フラグ
    private int mLowBatteryFlag = -1;

    // ソフトウェアバージョン(10進数での値)
    private int mSoftwareVersion = -1;

    /**
     * Eight bytes copied from readData[5..12] by readLongDailyData and readHourlyData. They stay
     * null after the other reads and are carried through the Parcel as they are.
     */
    private byte[] mModeBytes; // モード情報

    // 時刻
    private Calendar mClock;

    /**
     * Builds on the given tag through super. Every reading field keeps its -1 or null default
     * until one of the read methods fills it.
     */
    protected PedometerAm500N(NfcDynamicTag tag) {
        super(tag);
    }

    /**
     * Returns the array built by whichever read method ran last, or null before any read; each
     * read replaces the array instead of merging into it.
     */
    public PedometerData[] getStepData() {
        return mStepData;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Device clock taken from the last readStepData, readLongDailyData or readHourlyData, with
     * seconds zero. The other reads leave it unchanged.
     */
    public Calendar getClock() {
        return mClock;
    }

    public int getWeight() {
        return mWeight;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getSex() {
        return mSex;
    }

    public int getAge() {
        return mAge;
    }

    public int getLowBatteryFlag() {
        return mLowBatteryFlag;
    }

    public int getSoftwareVersion() {
        return mSoftwareVersion;
    }

    /**
     * Sends one request carrying the phone's current time, then decodes a single response. The
     * response holds the ID, weight, height, device time and 15 days of BCD totals. The error byte
     * and the checksum are both checked before any field is assigned, so a rejected response
     * leaves earlier values intact.
     */
    public PedometerData[] readStepData() throws NfcTagException {
        NfcLog.d(TAG, "readStepData");

        // コマンド
        byte[] command = new byte[15];
        // Byte 0 selects this read. Bytes 1 and 2 stay zero from array creation, and bytes 3 to 9
        // are fixed request values sent as they are.
        command[0] = (byte) 0xA0;  // 読み出しコマンド
        command[3] = 0x01;
        command[4] = 0x30;
        command[5] = 0x00;
        command[6] = 0x60;
        command[7] = 0x00;
        command[8] = 0x70;
        command[9] = 0x01;
        // Fills bytes 10 to 14 with the current minute, hour, day, month and two-digit year in
        // BCD; the checksum byte is appended later by sendCommand.
        fillCurrentCalendarDateAsBcd(command, 10);  // 現在日時
        NfcLog.d(TAG, NfcLog.toHexString(command));

        // コマンド送信
        sendCommand(command);

        // レスポンス受信
        byte[] response = receiveResponse();
        NfcLog.d(TAG, NfcLog.toHexString(response));

        // エラーコード確認
        if (response[15] != 0) {
            // A nonzero byte at index 15 means the device reported an error, so the whole response
            // is rejected.
            throw new NfcTagInvalidDataException();
        }

        // チェックサム確認
        if (!verifyCheckSum(response)) {
            // Sums every byte except the last, modulo 256, and compares the result with the last
            // byte.
            throw new NfcTagInvalidDataException();
        }

        // IDを読み出し
        {
            // The five ID bytes arrive low byte first at indices 0 to 4. Reversing them means
            // bytes 01 02 03 04 05 are formatted in the order 05 04 03 02 01.
            byte[] pedometerId = new byte[5];
            pedometerId[0] = response[4];
            pedometerId[1] = response[3];
            pedometerId[2] = response[2];
            pedometerId[3] = response[1];
            pedometerId[4] = response[0];
            mDeviceId = NfcLog.toHexString(pedometerId);
            NfcLog.d(TAG, "ID:" + mDeviceId);
        }

        // データ読み取り
        mWeight = (parseBcd(response[5]) + parseBcd(response[6]) * 100) * 100;
        mHeight = (parseBcd(response[7]) + parseBcd(response[8]) * 100) * 10;
        // Index 181 lies just past the 15 records of 11 bytes that start at 16 (16 + 165 = 181).
        mLowBatteryFlag = response[181] & 0xFF;
        // Low BCD pair first: 0x05 0x01 gives 5 + 1 * 100 = 105.
        mSoftwareVersion = parseBcd(response[182]) + parseBcd(response[183]) * 100;
        // Bytes 9 to 13 hold minute, hour, day, month and two-digit year in BCD.
        Calendar date = parseCalendarDateBcd(response, 9);

        // クローンを生成し時刻情報を設定
        mClock = (Calendar)date.clone();

        // 歩数情報を読み出し
        mStepData = new PedometerAm500NData[15];
        // Record i starts at 16 + 11 * i, with every value stored low BCD pair first. It holds
        // three bytes of steps, three of active steps, three of calories scaled by 100, and two of
        // ex scaled by 100. For example, step bytes 0x21 0x43 0x00 give 21 + 4300 + 0 = 4321.
        for (int i = 0; i < mStepData.length; i++) {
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
            // Entry i is dated i days before the device time, because date is decremented after
            // each entry. Each entry gets its own clone, so later decrements don't change earlier
            // entries.
            Calendar newDate = (Calendar)date.clone();
            // -1 marks the fields this response does not carry: total calorie, burning, distance,
            // activity time and moderate time. The null means there is no histogram.
            mStepData[i] = new PedometerAm500NData(newDate, step, activeStep, calorie, ex, -1, -1, -1, -1, -1, null);
            date.add(Calendar.DATE, -1);
        }

        return mStepData;
    }

    /**
     * Sends the same request three times and joins the three 192-byte packets into 576 bytes. From
     * these it decodes an ASCII ID and name and 15 daily records of big-endian binary values.
     * Unlike readStepData, each record carries its own date, and the request carries the time in
     * binary, not BCD.
     */
    public PedometerAm500NData[] readDailyData() throws NfcTagException {
        NfcLog.d(TAG, "readDailyData");

        // コマンド
        byte[] command = new byte[15];
        // Bytes 8 to 14 receive year hundreds, year remainder, month, day, hour, minute and second
        // in plain binary.
        command[0] = 0x00;
        // command[1]は未使用
        command[2] = (byte) 0xFF;
        command[3] = (byte) 0xFF;
        command[4] = 0x17;
        command[5] = 0x70;
        command[6] = 0x00;
        command[7] = (byte) 0xAA;
        fillCurrentCalendarDateAsBin(command, 8);

        // レスポンス保存用
        int npackets = 3;
        // Holds the three packets in arrival order: packet i occupies bytes 192 * i to 192 * i +
        // 191.
        byte[] readData = new byte[192 * npackets];

        // The same command is sent for each packet. No packet number is checked in the replies, so
        // the layout below depends on the device sending them in order.
        for (int i = 0; i < npackets; i++) {
            NfcLog.d(TAG, NfcLog.toHexString(command));

            // コマンド送信
            sendCommand(command);

            // レスポンス受信
            byte[] response = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(response));

            // エラーコード確認
            if (response[0] == (byte) 0x80) {
                // A first byte of 0x80 in any packet rejects the whole read, even if earlier
                // packets were fine.
                throw new NfcTagInvalidDataException();
            }

            // Copies only the first 192 bytes of each response, so each response must be at least
            // that long.
            System.arraycopy(response, 0, readData, 192 * i, 192);
        }

        // データパケットの終端を確認
        if (readData[192 * (npackets - 1) + 176] != 0x7F) {
            // The last packet must hold 0x7F at its byte 176, which is index 192 * 2 + 176 = 560
            // of the joined buffer.
            throw new NfcTagInvalidDataException();
        }

        // チェックサム確認
        if (!verifyCheckSum(readData)) {
            // The checksum covers all 576 bytes, with the last byte as the expected sum.
            throw new NfcTagInvalidDataException();
        }

        // IDを読み出し
        mDeviceId = trimString(byteArrayToString(readData, 0, 16));
        // Here the ID is the printable prefix of bytes 0 to 15 with trailing spaces removed, not
        // the hex form built by the other reads. The name below is taken from bytes 16 to 31 in
        // the same way.
        NfcLog.d(TAG, "ID:" + mDeviceId);

        // 本体形式を読み出し
        mDeviceName = trimString(byteArrayToString(readData, 16, 16));
        NfcLog.d(TAG, "Product:" + mDeviceName);

        // 歩数情報を読み出し
        mStepData = new PedometerAm500NData[15];
        for (int i = 0; i < mStepData.length; i++) {
            // Records are 32 bytes each, starting after the 32-byte ID and name block; the last
            // one ends at byte 32 + 32 * 15 - 1 = 511.
            int offset = 32 + 32 * i;
            // The record date is stored in binary at offset + 1 to offset + 7; byte offset + 0 is
            // not read.
            Calendar newDate = parseCalendarDateBin(readData, offset + 1);
            // Values are big-endian unsigned bytes: 0x00 0x12 0x34 gives 0x1234 = 4660. Bytes
            // offset + 16 to offset + 18 are skipped.
            int step = ((readData[offset + 8] & 0xFF) << 16)
                    | ((readData[offset + 9] & 0xFF) << 8)
                    | (readData[offset + 10] & 0xFF);
            int activeStep = ((readData[offset + 11] & 0xFF) << 16)
                    | ((readData[offset + 12] & 0xFF) << 8)
                    | (readData[offset + 13] & 0xFF);
            int ex = ((readData[offset + 14] & 0xFF) << 8)
                    | (readData[offset + 15] & 0xFF);
            int totalCalorie = ((readData[offset + 19] & 0xFF) << 16)
                    | ((readData[offset + 20] & 0xFF) << 8)
                    | (readData[offset + 21] & 0xFF);
            int calorie = ((readData[offset + 22] & 0xFF) << 16)
                    | ((readData[offset + 23] & 0xFF) << 8)
                    | (readData[offset + 24] & 0xFF);
            int burning = ((readData[offset + 25] & 0xFF) << 8) | (readData[offset + 26] & 0xFF);

            // Calorie, ex and total calorie are scaled by 100, the same scale the BCD reads use,
            // while burning is passed raw.
            mStepData[i] = new PedometerAm500NData(newDate, step, activeStep, calorie * 100, ex * 100, totalCalorie * 100, burning, -1, -1, -1, null);
        }

        return mStepData;
    }

    public PedometerAm500NData[] readLongDailyData(int ndays) throws NfcTagException {
        NfcLog.d(TAG, "readLongDailyData");

        // Only 10 to 91 days are accepted; anything else throws before the tag is touched.
        if (ndays < 10 || ndays > 91) {
            throw new NfcTagInvalidParamException();
        }

        // コマンド
        byte[] command = new byte[15];
        command[0] = (byte) 0xB0;
        // Sends ndays - 1 in BCD: 91 days gives getBcd(90) = 0x90.
        command[1] = getBcd(ndays - 1);
        NfcLog.d(TAG, NfcLog.toHexString(command));

        // レスポンスパケット数計算
        int npackets = (2 + ndays + 1 + 11) / 12;

        // レスポンス保存用
        byte[] readData = new byte[192 * npackets];

        // The packet count is a number of 16-byte blocks divided by the 12 blocks per 192-byte
        // packet, rounded up. The blocks are two header blocks, ndays records and one more block.
        // So ndays = 10 gives (2 + 10 + 1 + 11) / 12 = 2 packets, and ndays = 91 gives 105 / 12 =
        // 8. The identical command is repeated for each packet.
        for (int i = 0; i < npackets; i++) {
            NfcLog.d(TAG, NfcLog.toHexString(command));

            // コマンド送信
            sendCommand(command);

            // レスポンス受信
            byte[] response = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(response));

            System.arraycopy(response, 0, readData, 192 * i, 192);
        }

        // チェックサム確認
        if (!verifyCheckSum(readData)) {
            // The checksum is computed over the whole joined buffer, with its last byte as the
            // expected sum.
            throw new NfcTagInvalidDataException();
        }

        // IDを読み出し
        {
            // The ID uses the same reversed five-byte form as readStepData.
            byte[] pedometerId = new byte[5];
            pedometerId[0] = readData[4];
            pedometerId[1] = readData[3];
            pedometerId[2] = readData[2];
            pedometerId[3] = readData[1];
            pedometerId[4] = readData[0];
            mDeviceId = NfcLog.toHexString(pedometerId);
            NfcLog.d(TAG, "ID:" + mDeviceId);
        }

        // モード情報を読み出し
        {
            // Takes the eight bytes that sit between the ID and the second header block.
            mModeBytes = new byte[8];
            System.arraycopy(readData, 5, mModeBytes, 0, 8);
            NfcLog.d(TAG, "Mode:" + NfcLog.toHexString(mModeBytes));
        }

        // データ読み取り
        mSex = readData[16] & 0xFF;
        // The second header block holds sex as a raw byte at 16, then BCD age (17 to 18), weight
        // (19 to 20) and height (21 to 22). It continues with the clock (23 to 27), the low
        // battery flag (29) and the software version (30 to 31). Weight and height are scaled as
        // in readStepData.
        mAge = parseBcd(readData[17]) + parseBcd(readData[18]) * 100;
        mWeight = (parseBcd(readData[19]) + parseBcd(readData[20]) * 100) * 100;
        mHeight = (parseBcd(readData[21]) + parseBcd(readData[22]) * 100) * 10;
        mLowBatteryFlag = readData[29] & 0xFF;
        mSoftwareVersion = parseBcd(readData[30]) + parseBcd(readData[31]) * 100;
        Calendar date = parseCalendarDateBcd(readData, 23);

        // クローンを生成し時刻情報を設定
        mClock = (Calendar)date.clone();

        // 歩数データ読み出し
        mStepData = new PedometerAm500NData[ndays];
        // Record i starts at 32 + 16 * i. It holds a two-byte BCD days-ago count, then three BCD
        // bytes each of steps, active steps, total calorie and calorie, and two bytes of ex. The
        // last three values are each scaled by 100.
        for (int i = 0; i < mStepData.length; i++) {
            int count = parseBcd(readData[32 + 16 * i + 0])
                    + parseBcd(readData[32 + 16 * i + 1]) * 100;
            int step = parseBcd(readData[32 + 16 * i + 2])
                    + parseBcd(readData[32 + 16 * i + 3]) * 100
                    + parseBcd(readData[32 + 16 * i + 4]) * 10000;
            int activeStep = parseBcd(readData[32 + 16 * i + 5])
                    + parseBcd(readData[32 + 16 * i + 6]) * 100
                    + parseBcd(readData[32 + 16 * i + 7]) * 10000;
            int totalCalorie = (parseBcd(readData[32 + 16 * i + 8])
                    + parseBcd(readData[32 + 16 * i + 9]) * 100
                    + parseBcd(readData[32 + 16 * i + 10]) * 10000) * 100;
            int calorie = (parseBcd(readData[32 + 16 * i + 11])
                    + parseBcd(readData[32 + 16 * i + 12]) * 100
                    + parseBcd(readData[32 + 16 * i + 13]) * 10000) * 100;
            int ex = (parseBcd(readData[32 + 16 * i + 14])
                    + parseBcd(readData[32 + 16 * i + 15]) * 100) * 100;

            // クローンを生成
            Calendar newDate = (Calendar)date.clone();
            // The date is taken from the record's own count, not from i: a count of 3 gives three
            // days before the device clock. The clock's time of day is kept.
            newDate.add(Calendar.DATE, -count);
            // Arguments follow the constructor's order: calorie, then ex, then total calorie.
            mStepData[i] = new PedometerAm500NData(newDate, step, activeStep, calorie, ex, totalCalorie, -1, -1, -1, -1, null);
        }

        return mStepData;
    }

    public PedometerAm500NData[] readHourlyData(int ndays) throws NfcTagException {
        NfcLog.d(TAG, "readHourlyData");

        // Accepts 1 to 8 days, which gives 24 records per day.
        if (ndays < 1 || ndays > 8) {
            throw new NfcTagInvalidParamException();
        }

        // コマンド
        byte[] command = new byte[15];
        command[0] = (byte) 0xB1;
        // Sends ndays - 1 in BCD, as in readLongDailyData.
        command[1] = getBcd(ndays - 1);
        NfcLog.d(TAG, NfcLog.toHexString(command));

        // レスポンスパケット数計算
        int npackets = (2 + 24 * ndays + 1 + 11) / 12;

        // レスポンス保存用
        byte[] readData = new byte[192 * npackets];

        // The packet count follows the same block arithmetic with 24 records per day: ndays = 1
        // gives (2 + 24 + 1 + 11) / 12 = 3 packets, and ndays = 8 gives 206 / 12 = 17.
        for (int i = 0; i < npackets; i++) {
            NfcLog.d(TAG, NfcLog.toHexString(command));

            // コマンド送信
            sendCommand(command);

            // レスポンス受信
            byte[] response = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(response));

            System.arraycopy(response, 0, readData, 192 * i, 192);
        }

        // チェックサム確認
        if (!verifyCheckSum(readData)) {
            throw new NfcTagInvalidDataException();
        }

        // IDを読み出し
        {
            byte[] pedometerId = new byte[5];
            pedometerId[0] = readData[4];
            pedometerId[1] = readData[3];
            pedometerId[2] = readData[2];
            pedometerId[3] = readData[1];
            pedometerId[4] = readData[0];
            mDeviceId = NfcLog.toHexString(pedometerId);
            NfcLog.d(TAG, "ID:" + mDeviceId);
        }

        // モード情報を読み出し
        {
            mModeBytes = new byte[8];
            System.arraycopy(readData, 5, mModeBytes, 0, 8);
            NfcLog.d(TAG, "Mode:" + NfcLog.toHexString(mModeBytes));
        }

        // データ読み取り
        mSex = readData[16] & 0xFF;
        mAge = parseBcd(readData[17]) + parseBcd(readData[18]) * 100;
        mWeight = (parseBcd(readData[19]) + parseBcd(readData[20]) * 100) * 100;
        mHeight = (parseBcd(readData[21]) + parseBcd(readData[22]) * 100) * 10;
        mLowBatteryFlag = readData[29] & 0xFF;
        mSoftwareVersion = parseBcd(readData[30]) + parseBcd(readData[31]) * 100;
        Calendar date = parseCalendarDateBcd(readData, 23);

        // クローンを生成し時刻情報を設定
        mClock = (Calendar)date.clone();
        // Truncates the device date to midnight, so the hour offsets below land on whole hours;
        // clear() also drops minutes and seconds.
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);
        date.clear();
        date.set(year, month, day);

        // 歩数データ読み出し
        mStepData = new PedometerAm500NData[ndays * 24];
        for (int i = 0; i < mStepData.length; i++) {
            // Each record starts with a BCD day count and a BCD hour, followed by the same 14-byte
            // layout as readLongDailyData.
            int countDay = parseBcd(readData[32 + 16 * i + 0]);
            int countHour = parseBcd(readData[32 + 16 * i + 1]);
            int step = parseBcd(readData[32 + 16 * i + 2])
                    + parseBcd(readData[32 + 16 * i + 3]) * 100
                    + parseBcd(readData[32 + 16 * i + 4]) * 10000;
            int activeStep = parseBcd(readData[32 + 16 * i + 5])
                    + parseBcd(readData[32 + 16 * i + 6]) * 100
                    + parseBcd(readData[32 + 16 * i + 7]) * 10000;
            int totalCalorie = (parseBcd(readData[32 + 16 * i + 8])
                    + parseBcd(readData[32 + 16 * i + 9]) * 100
                    + parseBcd(readData[32 + 16 * i + 10]) * 10000) * 100;
            int calorie = (parseBcd(readData[32 + 16 * i + 11])
                    + parseBcd(readData[32 + 16 * i + 12]) * 100
                    + parseBcd(readData[32 + 16 * i + 13]) * 10000) * 100;
            int ex = (parseBcd(readData[32 + 16 * i + 14])
                    + parseBcd(readData[32 + 16 * i + 15]) * 100) * 100;

            // クローンを生成
            Calendar newDate = (Calendar)date.clone();
            // For example, countDay 1 and countHour 13 give 13:00 on the day before the device
            // date.
            newDate.add(Calendar.DATE, -countDay);
            newDate.add(Calendar.HOUR_OF_DAY, countHour);
            mStepData[i] = new PedometerAm500NData(newDate, step, activeStep, calorie, ex, totalCalorie, -1, -1, -1, -1, null);
        }

        return mStepData;
    }

    /**
     * Requests ndays of daily values for the chosen items, packet by packet, with a packet index
     * in the command. Each reply is checked for its size bound, checksum, error byte and echoed
     * index before its three-byte little-endian values are stored. Dates count back from the
     * phone's current day, not from the device clock.
     */
    public PedometerAm500NData[] readLongDailySpecifiedData(int ndays, int items)
            throws NfcTagException {
        NfcLog.d(TAG, "readLongDailySpecifiedData");

        if (ndays < 1 || ndays > 91) {
            throw new NfcTagInvalidParamException();
        }

        // items must fit in 8 bits and set 1 to 5 bits: 0x1FF fails the first test, and 0x3F (six
        // bits) fails the second.
        if ((items & ~0xFF) != 0) {
            throw new NfcTagInvalidParamException();
        }
        int nItems = Integer.bitCount(items & 0xFF);
        if (nItems < 1 || nItems > 5) {
            throw new NfcTagInvalidParamException();
        }

        // コマンド
        byte[] command = new byte[15];
        command[0] = (byte) 0xC1;
        // The day count goes out in plain binary here, while the 0xB0 and 0xB1 reads send ndays -
        // 1 in BCD.
        command[1] = (byte) ndays; // 取得日数
        command[2] = (byte) (items & 0xFF); // 取得項目選択(bit0～bit7が取得項目対応)
        // command[3]は未使用
        // command[4]はパケット番号

        // 1パケットのデータ領域180バイトを、1日分のデータサイズで割ったものが1パケットの最大転送データ数である
        int dataSize = 3; // 1データのバイト数
        // Each day needs 3 * nItems bytes of the 180-byte data area. With nItems 2 that allows 30
        // days per packet, so 91 days need (91 + 29) / 30 = 4 packets; with nItems 5 it allows 12
        // days, so 91 days need 8 packets.
        int maxDataInPacket = 180 / (dataSize * nItems); // 1パケットで送られるデータ数上限
        int npackets = (ndays + maxDataInPacket - 1) / maxDataInPacket;

        // レスポンス保存用
        int[] data = new int[nItems * ndays];
        int nData = 0;

        for (int i = 0; i < npackets; i++) {
            // Byte 4 carries the packet index; the reply must echo it at response[5].
            command[4] = (byte) i;
            NfcLog.d(TAG, NfcLog.toHexString(command));

            // コマンド送信
            sendCommand(command);

            // レスポンス受信
            byte[] response = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(response));

            // 1パケットで送られてくるデータ数
            int nDataInPacket = response[2] & 0xFF;
            // Bounding the count first keeps validLength at or below 12 + 180 = 192. The reply's
            // checksum byte at index 11 is then checked over only those bytes.
            if (nDataInPacket > maxDataInPacket) {
                throw new NfcTagInvalidDataException();
            }

            // 有効なデータ長
            int validLength = 12 + dataSize * nDataInPacket * nItems;

            // チェックサム確認
            if (!verifyCheckSum(response, validLength, 11)) {
                throw new NfcTagInvalidDataException();
            }

            // Byte 1 is checked only after the checksum has passed.
            if (response[1] != 0) {
                // コマンドエラー
                throw new NfcTagInvalidDataException();
            }

            // パケット番号確認
            if (response[5] != (byte) i) {
                // Rejects replies that arrive out of order or belong to another packet.
                throw new NfcTagInvalidDataException();
            }

            // データ読み取り
            if (nData + nDataInPacket > ndays) {
                // Stops a packet from writing past the ndays slots reserved in data.
                throw new NfcTagInvalidDataException();
            }
            for (int j = 0; j < nDataInPacket; j++) {
                for (int k = 0; k < nItems; k++) {
                    // Each value is three little-endian bytes: 0x10 0x27 0x00 gives 0x2710 =
                    // 10000.
                    int offset = 12 + dataSize * (nItems * j + k);
                    data[nItems * nData + k] = (response[offset] & 0xFF)
                            + ((response[offset + 1] & 0xFF) << 8)
                            + ((response[offset + 2] & 0xFF) << 16);
                }
                nData++;
            }
        }

        // Fewer days than requested across all packets is an error as well.
        if (nData != ndays) {
            throw new NfcTagInvalidDataException();
        }

        // Anchors dates to midnight today on the phone: entry 0 is today, and entry i is i days
        // earlier.
        Calendar date = Calendar.getInstance();
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);
        date.clear();
        date.set(year, month, day);

        // 歩数データ読み出し
        mStepData = new PedometerAm500NData[nData];
        for (int i = 0; i < mStepData.length; i++) {
            int step = -1;
            int distance = -1;
            int activeStep = -1;
            int modintSec = -1;
            int ex = -1;
            int totalCalorie = -1;
            int calorie = -1;
            int activitySec = -1;

            // Values for record i are packed in ascending bit order, so offset advances only for
            // selected items. For example, items 0x11 puts steps in data[2 * i] and ex in data[2 *
            // i + 1] * 100. Distance, moderate seconds and activity seconds are scaled by 10, and
            // ex, total calorie and calorie by 100.
            int offset = nItems * i;
            if ((items & ITEM_STEP) != 0) {
                step = data[offset];
                offset++;
            }
            if ((items & ITEM_DISTANCE) != 0) {
                distance = data[offset] * 10;
                offset++;
            }
            if ((items & ITEM_ACTIVE_STEP) != 0) {
                activeStep = data[offset];
                offset++;
            }
            if ((items & ITEM_MODINT_SEC) != 0) {
                modintSec = data[offset] * 10;
                offset++;
            }
            if ((items & ITEM_EX) != 0) {
                ex = data[offset] * 100;
                offset++;
            }
            if ((items & ITEM_TOTAL_CALORIE) != 0) {
                totalCalorie = data[offset] * 100;
                offset++;
            }
            if ((items & ITEM_CALORIE) != 0) {
                calorie = data[offset] * 100;
                offset++;
            }
            if ((items & ITEM_ACTIVITY_SEC) != 0) {
                activitySec = data[offset] * 10;
                offset++;
            }

            // クローンを生成
            Calendar newDate = (Calendar) date.clone();
            newDate.add(Calendar.DATE, -i);

            // Items that were not selected stay -1.
            mStepData[i] = new PedometerAm500NData(newDate, step, activeStep, calorie, ex, totalCalorie, -1, distance, activitySec, modintSec, null);
        }

        return mStepData;
    }

    public PedometerAm500NData[] readLongHourlySpecifiedData(int ndays, int items)
            throws NfcTagException {
        NfcLog.d(TAG, "readLongHourlySpecifiedData");

        // Accepts 1 to 31 days, which means up to 744 hourly records.
        if (ndays < 1 || ndays > 31) {
            throw new NfcTagInvalidParamException();
        }

        if ((items & ~0xFF) != 0) {
            throw new NfcTagInvalidParamException();
        }
        int nItems = Integer.bitCount(items & 0xFF);
        if (nItems < 1 || nItems > 5) {
            throw new NfcTagInvalidParamException();
        }

        // コマンド
        byte[] command = new byte[15];
        command[0] = (byte) 0xC2;
        command[1] = (byte) ndays; // 取得日数
        command[2] = (byte) (items & 0xFF); // 取得項目選択(bit0～bit7が取得項目対応)
        // command[3]は未使用
        // command[4]はパケット番号

        // 1パケットのデータ領域180バイトを、1時間分のデータサイズで割ったものが1パケットの最大転送データ数である
        int dataSize = 2; // 1データのバイト数
        // Each hour needs 2 * nItems bytes. With nItems 5 that allows 18 per packet, so 31 days
        // need (744 + 17) / 18 = 42 packets; with nItems 1 it allows 90, so they need 9.
        int maxDataInPacket = 180 / (dataSize * nItems); // 1パケットで送られるデータ数上限
        int npackets = (ndays * 24 + maxDataInPacket - 1) / maxDataInPacket;

        // レスポンス保存用
        int[] data = new int[nItems * ndays * 24];
        int nData = 0;

        for (int i = 0; i < npackets; i++) {
            command[4] = (byte) i;
            NfcLog.d(TAG, NfcLog.toHexString(command));

            // コマンド送信
            sendCommand(command);

            // レスポンス受信
            byte[] response = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(response));

            // 1パケットで送られてくるデータ数
            int nDataInPacket = response[2] & 0xFF;
            if (nDataInPacket > maxDataInPacket) {
                throw new NfcTagInvalidDataException();
            }

            // 有効なデータ長
            int validLength = 12 + dataSize * nDataInPacket * nItems;

            // チェックサム確認
            if (!verifyCheckSum(response, validLength, 11)) {
                throw new NfcTagInvalidDataException();
            }

            if (response[1] != 0) {
                // コマンドエラー
                throw new NfcTagInvalidDataException();
            }

            // パケット番号確認
            if (response[5] != (byte) i) {
                throw new NfcTagInvalidDataException();
            }

            // データ読み取り
            if (nData + nDataInPacket > ndays * 24) {
                throw new NfcTagInvalidDataException();
            }
            for (int j = 0; j < nDataInPacket; j++) {
                for (int k = 0; k < nItems; k++) {
                    int offset = 12 + dataSize * (nItems * j + k);
                    // Each value is two little-endian bytes.
                    data[nItems * nData + k] = (response[offset] & 0xFF)
                            + ((response[offset + 1] & 0xFF) << 8);
                }
                nData++;
            }
        }

        // The hourly count must equal ndays * 24 exactly.
        if (nData != ndays * 24) {
            throw new NfcTagInvalidDataException();
        }

        Calendar date = Calendar.getInstance();
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);
        date.clear();
        date.set(year, month, day);

        // 歩数データ読み出し
        mStepData = new PedometerAm500NData[nData];
        for (int i = 0; i < mStepData.length; i++) {
            int step = -1;
            int distance = -1;
            int activeStep = -1;
            int modintSec = -1;
            int ex = -1;
            int totalCalorie = -1;
            int calorie = -1;
            int activitySec = -1;

            int offset = nItems * i;
            if ((items & ITEM_STEP) != 0) {
                step = data[offset];
                offset++;
            }
            if ((items & ITEM_DISTANCE) != 0) {
                distance = data[offset] * 10;
                offset++;
            }
            if ((items & ITEM_ACTIVE_STEP) != 0) {
                activeStep = data[offset];
                offset++;
            }
            if ((items & ITEM_MODINT_SEC) != 0) {
                modintSec = data[offset] * 10;
                offset++;
            }
            if ((items & ITEM_EX) != 0) {
                ex = data[offset] * 100;
                offset++;
            }
            if ((items & ITEM_TOTAL_CALORIE) != 0) {
                // The hourly scales differ from the daily ones: total calorie is multiplied by 200
                // and activity seconds by 1.
                totalCalorie = data[offset] * 100 * 2;
                offset++;
            }
            if ((items & ITEM_CALORIE) != 0) {
                calorie = data[offset] * 100;
                offset++;
            }
            if ((items & ITEM_ACTIVITY_SEC) != 0) {
                activitySec = data[offset] * 1;
                offset++;
            }

            // クローンを生成
            Calendar newDate = (Calendar) date.clone();
            // Record 0 is 00:00 today. For example, i = 30 gives -1 day and +6 hours, which is
            // 06:00 yesterday.
            newDate.add(Calendar.DATE, -(i / 24));
            newDate.add(Calendar.HOUR_OF_DAY, i % 24);

            mStepData[i] = new PedometerAm500NData(newDate, step, activeStep, calorie, ex, totalCalorie, -1, distance, activitySec, modintSec, null);
        }

        return mStepData;
    }

    /**
     * Reads one 19-value histogram per day, up to four days per packet. The replies go through the
     * same size bound, checksum, error byte and echoed index checks as the specified-item reads,
     * and only the histogram is filled in each record.
     */
    public PedometerAm500NData[] readMetsHistogram(int ndays) throws NfcTagException {
        NfcLog.d(TAG, "readMetsHistogram");

        // Accepts 1 to 91 days; 91 days give (91 + 3) / 4 = 23 packets.
        if (ndays < 1 || ndays > 91) {
            throw new NfcTagInvalidParamException();
        }

        // コマンド
        byte[] command = new byte[15];
        command[0] = (byte) 0xC3;
        command[1] = (byte) ndays; // 取得日数
        // command[2]は未使用
        // command[3]は未使用
        // command[4]はパケット番号

        // 1パケットで最大4日分が送られてくる
        // 1日分のデータ数は19個(1個あたり2バイト)
        int npackets = (ndays + 3) / 4;

        // レスポンス保存用
        int[] data = new int[19 * ndays];
        int nData = 0;

        for (int i = 0; i < npackets; i++) {
            command[4] = (byte) i;
            NfcLog.d(TAG, NfcLog.toHexString(command));

            // コマンド送信
            sendCommand(command);

            // レスポンス受信
            byte[] response = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(response));

            // 1パケットで送られてくるデータ数
            int nDataInPacket = response[2] & 0xFF;
            // At most four days of 38 bytes each per packet, so validLength stays at or below 12 +
            // 152 = 164.
            if (nDataInPacket > 4) {
                throw new NfcTagInvalidDataException();
            }

            // 有効なデータ長
            int validLength = 12 + 38 * nDataInPacket;

            // チェックサム確認
            if (!verifyCheckSum(response, validLength, 11)) {
                throw new NfcTagInvalidDataException();
            }

            if (response[1] != 0) {
                // コマンドエラー
                throw new NfcTagInvalidDataException();
            }

            // パケット番号確認
            if (response[5] != (byte) i) {
                throw new NfcTagInvalidDataException();
            }

            // データ読み取り
            if (nData + nDataInPacket > ndays) {
                throw new NfcTagInvalidDataException();
            }
            for (int j = 0; j < nDataInPacket; j++) {
                for (int k = 0; k < 19; k++) {
                    int offset = 12 + 2 * (19 * j + k);
                    // Each histogram value is two little-endian bytes.
                    data[19 * nData + k] = (response[offset] & 0xFF)
                            + ((response[offset + 1] & 0xFF) << 8);
                }
                nData++;
            }
        }

        if (nData != ndays) {
            throw new NfcTagInvalidDataException();
        }

        Calendar date = Calendar.getInstance();
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DATE);
        date.clear();
        date.set(year, month, day);

        // 歩数データ読み出し
        mStepData = new PedometerAm500NData[nData];
        for (int i = 0; i < mStepData.length; i++) {
            // Copies day i's 19 values into an array of its own; every other field of the record
            // is -1.
            int[] mh = new int[19];
            for (int j = 0; j < mh.length; j++) {
                mh[j] = data[19 * i + j];
            }

            // クローンを生成
            Calendar newDate = (Calendar) date.clone();
            newDate.add(Calendar.DATE, -i);
            mStepData[i] = new PedometerAm500NData(newDate, -1, -1, -1, -1, -1, -1, -1, -1, -1, mh);
        }

        return mStepData;
    }

    /**
     * Accepts 0 or 10 to 200 and sends the value as command byte 3. The first 16 bytes of the
     * reply must all be zero, so any nonzero byte, including a checksum byte, fails the call.
     */
    public void setMode(int modintMets) throws NfcTagException {
        NfcLog.d(TAG, "setMode");

        if (modintMets != 0 && (modintMets < 10 || modintMets > 200)) {
            throw new NfcTagInvalidParamException();
        }

        // コマンド
        byte[] command = new byte[15];
        command[0] = (byte) 0xCD; // コマンドコード(固定)
        // command[1]は未使用
        // command[2]は未使用
        command[3] = (byte) modintMets;

        NfcLog.d(TAG, NfcLog.toHexString(command));

        // コマンド送信
        sendCommand(command);

        // レスポンス受信
        byte[] response = receiveResponse();
        NfcLog.d(TAG, NfcLog.toHexString(response));

        // エラーコード確認
        if (!Arrays.equals(Arrays.copyOf(response, 16), new byte[16])) {
            throw new NfcTagInvalidDataException();
        }
    }

    /**
     * Sends up to seven view codes as a display order. For example, {2, 0, 5} becomes slots 2, 0,
     * 5 followed by four slots of 0xFF. Nothing is sent when validation fails.
     */
    public void setDisplayOrder(int[] viewArray) throws NfcTagException {
        NfcLog.d(TAG, "setDisplayOrder");

        if (viewArray == null) {
            throw new NfcTagInvalidParamException();
        }
        if (viewArray.length < 1 || viewArray.length > 7) {
            throw new NfcTagInvalidParamException();
        }

        byte[] displayOrder = new byte[7];
        boolean[] containI = new boolean[7];
        // Unused slots keep -1, which is sent as 0xFF.
        Arrays.fill(displayOrder, (byte) -1);
        for (int i = 0; i < viewArray.length; i++) {
            // 範囲外および重複した表示項目は不可
            if (viewArray[i] < 0 || viewArray[i] > 6) {
                throw new NfcTagInvalidParamException();
            }
            // containI tracks the codes already used, so a repeated code is rejected.
            if (containI[viewArray[i]]) {
                throw new NfcTagInvalidParamException();
            }
            displayOrder[i] = (byte) viewArray[i];
            containI[viewArray[i]] = true;
        }

        // コマンド
        byte[] command = new byte[15];
        // Byte 1 value 2 selects the display order; the seven slots are copied into bytes 4 to 10.
        command[0] = (byte) 0xD4; // コマンドコード(固定)
        command[1] = 2; // 表示順序設定
        // command[2]は未使用
        // command[3]は未使用
        System.arraycopy(displayOrder, 0, command, 4, 7);

        NfcLog.d(TAG, NfcLog.toHexString(command));

        // コマンド送信
        sendCommand(command);

        // レスポンス受信
        byte[] response = receiveResponse();
        NfcLog.d(TAG, NfcLog.toHexString(response));

        // チェックサム確認
        if (!verifyCheckSum(response, 16, 15)) {
            throw new NfcTagInvalidDataException();
        }
        // After the checksum byte at index 15 is verified over the first 16 bytes, the reply must
        // echo command bytes 4 to 9.
        if (!Arrays.equals(Arrays.copyOfRange(response, 4, 10), Arrays.copyOfRange(command, 4, 10))) {
            throw new NfcTagInvalidDataException();
        }
    }

    public void setSettingMode(int displayMode) throws NfcTagException {
        NfcLog.d(TAG, "setSettingMode");

        // Only the three SETTING_MODE values are accepted.
        if (displayMode < 0 || displayMode > 2) {
            throw new NfcTagInvalidParamException();
        }

        // コマンド
        byte[] command = new byte[15];
        command[0] = (byte) 0xD4; // コマンドコード(固定)
        command[1] = 1; // 表示モード設定
        // command[2]は未使用
        command[3] = (byte) displayMode;

        NfcLog.d(TAG, NfcLog.toHexString(command));

        // コマンド送信
        sendCommand(command);

        // レスポンス受信
        byte[] response = receiveResponse();
        NfcLog.d(TAG, NfcLog.toHexString(response));

        // チェックサム確認
        if (!verifyCheckSum(response, 16, 15)) {
            throw new NfcTagInvalidDataException();
        }
        // The reply must echo the requested mode at index 3.
        if (response[3] != command[3]) {
            throw new NfcTagInvalidDataException();
        }
    }

    public void setCommunicationParameter(int timerVal) throws NfcTagException {
        NfcLog.d(TAG, "setCommunicationParameter");

        // Accepts 8 to 40, sent as command byte 3 with byte 1 set to 1 and byte 2 set to 0. The
        // reply must echo the value at index 3.
        if (timerVal < 8 || timerVal > 40) { // 0を有効にしない
            throw new NfcTagInvalidParamException();
        }

        // コマンド
        byte[] command = new byte[15];
        command[0] = (byte) 0xD5; // コマンドコード(固定)
        command[1] = 1;
        command[2] = 0;
        command[3] = (byte) timerVal;

        NfcLog.d(TAG, NfcLog.toHexString(command));

        // コマンド送信
        sendCommand(command);

        // レスポンス受信
        byte[] response = receiveResponse();
        NfcLog.d(TAG, NfcLog.toHexString(response));

        // チェックサム確認
        if (!verifyCheckSum(response, 16, 15)) {
            throw new NfcTagInvalidDataException();
        }
        if (response[3] != command[3]) {
            throw new NfcTagInvalidDataException();
        }
    }

    /**
     * Takes bytes from offset up to the first byte outside 0x20 to 0x7F, or len bytes if there is
     * none. For example, 'A' 'B' 0x00 gives "AB". A nonprintable first byte gives "".
     */
    private static String byteArrayToString(byte[] data, int offset, int len) {
        int n = 0;
        while (n < len && (data[offset + n] & 0xFF) >=  0x20 && (data[offset + n] & 0xFF) <= 0x7F) {
            n++;
        }
        try {
            // US-ASCII is a charset every Java platform must support, so the catch is not expected
            // to run.
            return new String(data, offset, n, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Parses two hex digits per byte: "0aFF" gives {0x0A, (byte) 0xFF}. An odd length or a non-hex
     * pair returns null.
     */
    private static byte[] hexStringToByteArray(String s) {
        if (s.length() % 2 != 0) {
            return null;
        }
        try {
            byte[] bytes = new byte[s.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Removes trailing spaces only, so "AB  " becomes "AB"; leading spaces are kept, and null
     * stays null.
     */
    private static String trimString(String s) {
        if (s != null) {
            int n = 0;
            for (int i = s.length() - 1; i >= 0; i--) {
                if (s.charAt(i) == ' ') {
                    n++;
                } else {
                    break;
                }
            }
            return s.substring(0, s.length() - n);
        }
        return null;
    }

    /**
     * チェックサムを付加してコマンドを送信する
     *
     * @param command コマンド
     * @throws NfcTagException NfcException
     */
    private void sendCommand(byte[] command) throws NfcTagException {
        // Rounds up to the next multiple of 16 with room for the sum byte. A 15-byte command gives
        // a 16-byte buffer whose last byte holds the modulo-256 sum of bytes 0 to 14.
        byte[] buf = new byte[((command.length + 16) / 16) * 16];
        System.arraycopy(command, 0, buf, 0, command.length);
        byte sum = 0;
        for (int i = 0; i < buf.length - 1; i++) {
            sum += command[i] & 0xFF;
        }
        buf[buf.length - 1] = sum;
        write(buf);
    }

    /**
     * レスポンスを受信する
     *
     * @return レスポンス
     * @throws NfcTagException NfcException
     */
    private byte[] receiveResponse() throws NfcTagException {
        // Every caller indexes up to byte 191 of the returned array.
        return read(12);
    }

    private static boolean verifyCheckSum(byte[] response) {
        // Checks the last byte against the sum of all the bytes before it.
        return verifyCheckSum(response, response.length - 1);
    }

    private static boolean verifyCheckSum(byte[] response, int position) {
        // Sums the whole array, skipping position.
        return verifyCheckSum(response, response.length, position);
    }

    private static boolean verifyCheckSum(byte[] response, int length, int position) {
        // The byte accumulator wraps modulo 256, matching the sum that sendCommand appends.
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            if (i != position) {
                sum += response[i];
            }
        }
        return (sum == response[position]);
    }

    private static byte getBcd(int n) {
        // Only meaningful for 0 to 99: 23 gives 2 * 0x10 + 3 = 0x23.
        return (byte) ((n / 10) * 0x10 + (n % 10));
    }

    private static int parseBcd(byte b) {
        // Takes the high nibble as tens and the low nibble as units: 0x45 gives 45.
        return ((b & 0xF0) / 0x10) * 10 + (b & 0x0F);
    }

    /**
     * Writes minute, hour, day, month and two-digit year, the order parseCalendarDateBcd reads
     * back. Month gets +1 because Calendar months start at 0.
     */
    private static void fillCurrentCalendarDateAsBcd(byte[] command, int offset) {
        Calendar date = Calendar.getInstance();
        command[offset + 0] = getBcd(date.get(Calendar.MINUTE));
        command[offset + 1] = getBcd(date.get(Calendar.HOUR_OF_DAY));
        command[offset + 2] = getBcd(date.get(Calendar.DATE));
        command[offset + 3] = getBcd(date.get(Calendar.MONTH) + 1);
        command[offset + 4] = getBcd(date.get(Calendar.YEAR) % 100);
    }

    /**
     * Writes year hundreds, year remainder, month (+1), day, hour, minute and second, the order
     * parseCalendarDateBin reads back.
     */
    private static void fillCurrentCalendarDateAsBin(byte[] command, int offset) {
        Calendar date = Calendar.getInstance();
        command[offset + 0] = (byte) (date.get(Calendar.YEAR) / 100);
        command[offset + 1] = (byte) (date.get(Calendar.YEAR) % 100);
        command[offset + 2] = (byte) (date.get(Calendar.MONTH) + 1);
        command[offset + 3] = (byte) (date.get(Calendar.DATE));
        command[offset + 4] = (byte) (date.get(Calendar.HOUR_OF_DAY));
        command[offset + 5] = (byte) (date.get(Calendar.MINUTE));
        command[offset + 6] = (byte) (date.get(Calendar.SECOND));
    }

    /**
     * The two-digit year has 2000 added and the month 1 subtracted. Seconds and milliseconds stay
     * zero because of clear().
     */
    private static Calendar parseCalendarDateBcd(byte[] response, int offset) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(parseBcd(response[offset + 4]) + 2000,
                parseBcd(response[offset + 3]) - 1,
                parseBcd(response[offset + 2]),
                parseBcd(response[offset + 1]),
                parseBcd(response[offset + 0]));
        return date;
    }

    private static Calendar parseCalendarDateBin(byte[] bytes, int offset) {
        Calendar date = Calendar.getInstance();
        date.clear();
        // The year is rebuilt from two bytes, so 20 and 24 give 2024; each byte is read unsigned.
        date.set((bytes[offset + 0] & 0xFF) * 100 + (bytes[offset + 1] & 0xFF),
                (bytes[offset + 2] & 0xFF) - 1,
                bytes[offset + 3] & 0xFF,
                bytes[offset + 4] & 0xFF,
                bytes[offset + 5] & 0xFF,
                bytes[offset + 6] & 0xFF);
        return date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // Returns 0 because the Parcel carries no file descriptors.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor exactly, since Parcel reads are
        // positional.
        super.writeToParcel(out, flags);
        out.writeTypedArray(mStepData, flags);
        out.writeString(mDeviceId);
        out.writeString(mDeviceName);
        out.writeInt(mWeight);
        out.writeInt(mHeight);
        out.writeInt(mSex);
        out.writeInt(mAge);
        out.writeInt(mLowBatteryFlag);
        out.writeInt(mSoftwareVersion);
        out.writeByteArray(mModeBytes);
        // The 1/0 flag lets the reader know whether six clock ints follow; the clock's time zone
        // and milliseconds are not written.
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

    public static final Parcelable.Creator<PedometerAm500N> CREATOR = new Parcelable.Creator<PedometerAm500N>() {
        /**
         * {@inheritDoc}
         */
        @Override
        public PedometerAm500N createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor.
            return new PedometerAm500N(in);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public PedometerAm500N[] newArray(int size) {
            return new PedometerAm500N[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel wrote them, after super has consumed the
     * base class data.
     */
    protected PedometerAm500N(Parcel in) {
        super(in);
        mStepData = in.createTypedArray(PedometerAm500NData.CREATOR);
        mDeviceId = in.readString();
        mDeviceName = in.readString();
        mWeight = in.readInt();
        mHeight = in.readInt();
        mSex = in.readInt();
        mAge = in.readInt();
        mLowBatteryFlag = in.readInt();
        mSoftwareVersion = in.readInt();
        mModeBytes = in.createByteArray();
        int clockExists = in.readInt();
        if (clockExists != 0) {
            int year = in.readInt();
            int month = in.readInt();
            int mday = in.readInt();
            int hour = in.readInt();
            int min = in.readInt();
            int sec = in.readInt();
            // The clock is rebuilt in the default time zone with milliseconds cleared.
            mClock = Calendar.getInstance();
            mClock.clear();
            mClock.set(year, month, mday, hour, min, sec);
        } else {
            mClock = null;
        }
    }
}
