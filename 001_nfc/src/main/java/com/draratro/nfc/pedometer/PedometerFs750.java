/*
 * Talks to a pedometer through a dynamic NFC tag and decodes its replies into PedometerFs750Data
 * records. Each read method builds a 15-byte command and sends it through sendCommand, which pads
 * it and appends a checksum. It then collects replies with receiveResponse, checks the checksum,
 * and parses BCD fields: the five-byte device ID, body values, the device clock, and daily or
 * two-minute records. Every successful read overwrites the shared fields, so the getters report
 * what the latest read parsed and stay -1 or null until one succeeds. The object is Parcelable and
 * writes and reads its fields in one fixed order.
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
 * Sony Fs750series ペドメーター NFCタグをあらわすクラスです。
 */
public class PedometerFs750 extends NfcDynamicTag implements Pedometer, DeviceInfo, Parcelable {

	private static final String TAG = "PedometerFs750";

	/**
	 * IDmで判別する場合のデフォルトIDm
	 */
	protected static final byte[] IDM_MATCH = { 0, 0x10, 1, 0, 1, 0x34 };

	/**
	 * Records from the latest read: 15 from readStepData, ndays from readLongDailyData, or 720
	 * from readTwoMinutesData.
	 */
	private PedometerFs750Data[] mStepData;
	private byte[] mPedometerId;
	/**
	 * These stay -1 until a read parses them, and readStepData sets only weight and height.
	 */
	private int mWeight = -1;
	private int mHeight = -1;
	private int mSex = -1;
	private int mAge = -1;
	/**
	 * Device clock decoded from the latest reply, to the minute.
	 */
	private Calendar mClock;

	protected PedometerFs750(NfcDynamicTag tag) {
		super(tag);
	}

	/* (非 Javadoc)
	 * @see com.draratro.nfc.pedometer.Pedometer#getStepData()
	 */
	public PedometerData[] getStepData() {
		// Returns the field itself, so a caller that edits the array also changes later getter
		// results and what is parcelled.
		return mStepData;
	}

	/* (非 Javadoc)
	 * @see com.draratro.nfc.DeviceInfo#getDeviceId()
	 */
	public String getDeviceId() {
		if (mPedometerId != null) {
			return NfcLog.toHexString(mPedometerId);
		}
		return null;
	}

	/* (非 Javadoc)
	 * @see com.draratro.nfc.DeviceInfo#getDeviceName()
	 */
	public String getDeviceName() {
		return null;
	}

	/**
	 * ペドメーターIDを取得します。
	 * readStepData()が事前に実行されている必要があります。
	 * @return ペドメーターIDです。解析に失敗した場合はnullです。
	 */
	public byte[] getPedometerId() {
		return mPedometerId;
	}

	/**
	 * 時計の現在時刻を取得します。
	 * readStepData()が事前に実行されている必要があります。
	 * @return 現在時刻です。
	 */
	public Calendar getClock() {
		return mClock;
	}

	/**
	 * 体重を取得します。
	 * readStepData()またはreadLongDailyData()が事前に実行されている必要があります。
	 * @return 体重をグラム単位で返します。解析に失敗した場合は-1です。
	 */
	public int getWeight() {
		return mWeight;
	}

	/**
	 * 身長を取得します。
	 * readStepData()またはreadLongDailyData()が事前に実行されている必要があります。
	 * @return 身長をミリメートル単位で返します。解析に失敗した場合は-1です。
	 */
	public int getHeight() {
		return mHeight;
	}

	/**
	 * 性別を取得します。
	 * readLongDailyData()が事前に実行されている必要があります。
	 * @return 性別の値を返します。解析に失敗した場合は-1です。
	 */
	public int getSex() {
		return mSex;
	}

	/**
	 * 年齢を取得します。
	 * readLongDailyData()が事前に実行されている必要があります。
	 * @return 年齢を返します。解析に失敗した場合は-1です。
	 */
	public int getAge() {
		return mAge;
	}

	/* (非 Javadoc)
	 * @see com.draratro.nfc.pedometer.Pedometer#readStepData()
	 */
	public PedometerData[] readStepData() throws NfcTagException {
		NfcLog.d(TAG, "readStepData");
		// Bytes 1 and 2 stay zero, and bytes 10-14 get the phone's current minute, hour, day,
		// month and two-digit year in BCD.
		byte[] readCmd = new byte[15];
		readCmd[0] = (byte) 0xA0; //command NFC readstart
		readCmd[3] = 1; //NFC mode
		readCmd[4] = 48; // read area(??)
		readCmd[5] = 0; // read address(??)
		readCmd[6] = 0x60; // 15steps
		readCmd[7] = 0; // read address(??)
		readCmd[8] = 0x70;
		readCmd[9] = 1; // 2min data mode
		fillCurrentCalendarDateAsBcd(readCmd, 10);
		sendCommand(readCmd);
		byte[] readData = receiveResponse();

		// Any nonzero value in byte 15 of the reply is reported as invalid data before the
		// checksum is checked.
		if (readData[15] != 0) { // ERROR命令応答が"0"以外のとき
			throw new NfcTagInvalidDataException();
		}
		// The checksum covers the whole reply: its last byte must equal the low 8 bits of the sum
		// of all the other bytes.
		if (!verifyCheckSum(readData)) {
			throw new NfcTagInvalidDataException();
		}

		// The reply holds the ID at bytes 0-4 and it is stored reversed, so index 0 holds reply
		// byte 4.
		mPedometerId = new byte[5];
		mPedometerId[0] = readData[4];
		mPedometerId[1] = readData[3];
		mPedometerId[2] = readData[2];
		mPedometerId[3] = readData[1];
		mPedometerId[4] = readData[0];
		// Two BCD bytes, low pair first: 0x50 then 0x06 give (50 + 6*100) * 100 = 65000, which the
		// getter documents as grams.
		mWeight = (parseBcd(readData[5]) + parseBcd(readData[6]) * 100) * 100;
		// Same layout as weight but scaled by 10: 0x50 then 0x01 give (50 + 100) * 10 = 1500.
		mHeight = (parseBcd(readData[7]) + parseBcd(readData[8]) * 100) * 10;

		int offset;
		// The clock sits at bytes 9-13 as minute, hour, day, month, year. Record 0 takes this date
		// and each following record is one day earlier.
		Calendar date = parseCalendarDateBcd(readData, 9);
		// A separate copy is needed because date is moved back one day on every loop pass.
		mClock = (Calendar) date.clone();

		mStepData = new PedometerFs750Data[15];

		for (int i = 0; i < mStepData.length; i++) {
			offset = 16;
			// Record i spans 11 bytes from 16 + 11*i, so the last one (i = 14) ends at byte 180.
			// Counts are three little-endian BCD pairs: 0x34 0x12 0x00 give 1234.
			int step = parseBcd(readData[offset + 11 * i + 0]) + parseBcd(readData[offset + 11 * i + 1]) * 100
					+ parseBcd(readData[offset + 11 * i + 2]) * 10000;
			int activeStep = parseBcd(readData[offset + 11 * i + 3]) + parseBcd(readData[offset + 11 * i + 4]) * 100
					+ parseBcd(readData[offset + 11 * i + 5]) * 10000;
			int calorie = (parseBcd(readData[offset + 11 * i + 6]) + parseBcd(readData[offset + 11 * i + 7]) * 100 + parseBcd(readData[offset + 11 * i + 8]) * 10000) * 100;
			int ex = (parseBcd(readData[offset + 11 * i + 9]) + parseBcd(readData[offset + 11 * i + 10]) * 100) * 100;
			// The clone lets each record keep its own date while date keeps moving back.
			Calendar newDate = (Calendar) date.clone();
			mStepData[i] = new PedometerFs750Data(newDate, step, activeStep, calorie, ex, -1, -1, -1);
			date.add(Calendar.DATE, -1);

		}
		return mStepData;
	}

	/**
	 * なが1日データをNFCタグから読み出します。
	 * 
	 * @param ndays 読み出す日数(10から91)
	 * @return なが1日データです。
	 * @exception NfcTagInvalidParamException ndaysが10から91以外のとき
	 * @exception NfcTagInvalidDataException データ破損
	 */
	public PedometerFs750Data[] readLongDailyData(int ndays) throws NfcTagException {
		NfcLog.d(TAG, "readLongDailyData");

		if (ndays < 10 || ndays > 91) {
			throw new NfcTagInvalidParamException();
		}

		byte[] readCmd = new byte[15];
		readCmd[0] = (byte) 0xB0; //command NFC read
		// Sends ndays-1 as BCD, so ndays 91 goes out as 0x90. The range check keeps the value
		// within two BCD digits.
		readCmd[1] = getBcd(ndays-1); // データ数
		NfcLog.d(TAG, NfcLog.toHexString(readCmd));

		int i, npackets;
		// 1パケット192バイト(12日分)
		npackets = (2 + ndays + 1 + 11) / 12;
		byte[] readData = new byte[npackets*192];
		for (i=0; i<npackets; i++) {
			// The same command is resent for each packet, and the first 192 bytes of each reply
			// are appended in order.
			sendCommand(readCmd);
			byte[] r = receiveResponse();
			NfcLog.d(TAG, NfcLog.toHexString(r));
			System.arraycopy(r, 0, readData, 192*i, 192);
		}

		// One checksum covers the whole joined buffer, not each packet.
		if (!verifyCheckSum(readData)) {
			throw new NfcTagInvalidDataException();
		}

		// ペドメーター
		mPedometerId = new byte[5];
		mPedometerId[0] = readData[4];
		mPedometerId[1] = readData[3];
		mPedometerId[2] = readData[2];
		mPedometerId[3] = readData[1];
		mPedometerId[4] = readData[0];
		NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mPedometerId));

		// Sex is kept as the raw unsigned byte, not BCD. Age, weight and height are BCD pairs as
		// in readStepData, moved to offsets 17-22.
		mSex = readData[16] & 0xFF;
		mAge = parseBcd(readData[17]) + parseBcd(readData[18]) * 100;
		mWeight = (parseBcd(readData[19]) + parseBcd(readData[20]) * 100) * 100;
		mHeight = (parseBcd(readData[21]) + parseBcd(readData[22]) * 100) * 10;

		int offset;
		// The clock here sits at bytes 23-27, in the same minute-to-year order.
		Calendar date = parseCalendarDateBcd(readData, 23);
		mClock = (Calendar) date.clone();

		mStepData = new PedometerFs750Data[ndays];
		int count;
		// データ
		for (i = 0; i < mStepData.length; i++) {
			offset = 32;
			// Day row i spans 16 bytes from 32 + 16*i. Its first two BCD bytes give how many days
			// before the clock date the row belongs to, so a count of 3 dates it three days back.
			count = parseBcd(readData[offset+16*i+0]) + parseBcd(readData[offset+16*i+1]) * 100;
			int step = parseBcd(readData[offset+16*i+2]) + parseBcd(readData[offset+16*i+3]) * 100 + parseBcd(readData[offset+16*i+4]) * 10000;
			int activeStep= parseBcd(readData[offset+16*i+5]) + parseBcd(readData[offset+16*i+6]) * 100 + parseBcd(readData[offset+16*i+7]) * 10000;
			int totalCalorie = (parseBcd(readData[offset+16*i+8]) + parseBcd(readData[offset+16*i+9]) * 100 + parseBcd(readData[offset+16*i+10]) * 10000) * 100;
			// Bytes 8-10 go to totalCalorie and bytes 11-13 to the base calorie field, both scaled
			// by 100.
			int calorie = (parseBcd(readData[offset+16*i+11]) + parseBcd(readData[offset+16*i+12]) * 100 + parseBcd(readData[offset+16*i+13]) * 10000) * 100;
			int ex = (parseBcd(readData[offset+16*i+14]) + parseBcd(readData[offset+16*i+15]) * 100) * 100;

			Calendar newDate = (Calendar) date.clone();
			newDate.add(Calendar.DATE, -count);
			mStepData[i] = new PedometerFs750Data(newDate, step, activeStep, calorie, ex, totalCalorie, -1, -1);

		}

		return mStepData;
	}

	/**
	 * 2分データをNFCタグから読み出します。
	 * 
	 * @param date 読み出す日付
	 * @return 2分データです。
	 */
	public PedometerFs750Data[] readTwoMinutesData(Calendar date) throws NfcTagException {
		NfcLog.d(TAG, "readTwoMinutesData");
		byte[] readCmd = new byte[15];
		final int offset = 0;
		// The copy is set to midnight so that sample i falls at midnight plus 2*i minutes. The
		// caller's Calendar is not changed.
		Calendar dateYMD = (Calendar)date.clone();
		dateYMD.set(Calendar.HOUR_OF_DAY, 0);
		dateYMD.set(Calendar.MINUTE, 0);
		dateYMD.set(Calendar.SECOND, 0);
		readCmd[0] = (byte) 0xB3; //command NFC read
		// Only day, month and two-digit year are sent, in command bytes 1-3.
		fillCurrentCalendarDateYMDAsBcd(dateYMD, readCmd, offset+1);
		NfcLog.d(TAG, NfcLog.toHexString(readCmd));

		int i, npackets;
		// Four 192-byte packets give 768 bytes, enough for 32 header bytes plus 720 sample bytes
		// ending at byte 752.
		npackets = 4;
		byte[] readData = new byte[npackets*192];
		for (i=0; i<npackets; i++) {
			sendCommand(readCmd);
			byte[] r = receiveResponse();
			NfcLog.d(TAG, NfcLog.toHexString(r));
			System.arraycopy(r, 0, readData, 192*i, 192);
		}

		if (!verifyCheckSum(readData)) {
			throw new NfcTagInvalidDataException();
		}

		// ペドメーター
		mPedometerId = new byte[5];
		mPedometerId[0] = readData[4];
		mPedometerId[1] = readData[3];
		mPedometerId[2] = readData[2];
		mPedometerId[3] = readData[1];
		mPedometerId[4] = readData[0];
		NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mPedometerId));

		mSex = readData[16] & 0xFF;
		mAge = parseBcd(readData[17]) + parseBcd(readData[18]) * 100;
		mWeight = (parseBcd(readData[19]) + parseBcd(readData[20]) * 100) * 100;
		mHeight = (parseBcd(readData[21]) + parseBcd(readData[22]) * 100) * 10;

		int offset2;
		Calendar clock = parseCalendarDateBcd(readData, 23);
		mClock = (Calendar) clock.clone();

		// 1日分(2分 x 720)
		mStepData = new PedometerFs750Data[720];
		// データ
		for (i = 0; i < mStepData.length; i++) {
			offset2 = 32;
			// Each sample byte packs attitude in bits 7-5 and momentum in bits 4-0. The masks undo
			// sign extension, so 0xA5 gives attitude 5 and momentum 5.
			int attitude = readData[offset2+i] >> 5 & 0x7;
			int momentum = readData[offset2+i] >> 0 & 0x1F;

			Calendar newDate = (Calendar) dateYMD.clone();
			// The last sample, i = 719, lands at 23:58.
			newDate.add(Calendar.MINUTE, i * 2);
			// A two-minute sample carries no counts, so every count field is -1.
			mStepData[i] = new PedometerFs750Data(newDate, -1, -1, -1, -1, -1, attitude, momentum);

		}

		return mStepData;
	}

	/**
	 * 歩数カウントモードの設定を行います。
	 * @param notSleepMode モードの指定
	 * @param modintMets 代謝当量(0または10から200)
	 * @throws NfcTagException
	 */
	public void setMode(boolean notSleepMode, int modintMets) throws NfcTagException {
		NfcLog.d(TAG, "setMode");
		// Accepts 0 or 10-200, so 5 and 201 are both rejected.
		if ((modintMets != 0 && modintMets < 10) || modintMets > 200) {
			throw new NfcTagInvalidParamException();
		}
		byte[] cmd = new byte[15];
		cmd[0] = (byte) 0xCD;
		if (notSleepMode == false) {
			cmd[2] = 0;
		} else {
			cmd[2] = 1;
		}
		// The value is sent as a plain binary byte, not BCD, so 200 goes out as 0xC8.
		cmd[3] = (byte) modintMets;
		sendCommand(cmd);
		// The reply is read to complete the exchange, but its contents are not examined.
		receiveResponse();
	}

	/**
	 * NFCタグのデータをすべてクリアします。注意：この操作は勝手にしてはいけません。あくまでお客様が理解している場合のみ実行可能です。
	 * 
	 * @exception NfcTagException ペドメーター制御エラー
	 */
	public void clearMemory() throws NfcTagException {
		NfcLog.d(TAG, "clearMemory");
		byte[] cmd = new byte[15];
		cmd[0] = (byte) 0xBA;
		cmd[1] = 0x71; // エリア指定
		sendCommand(cmd);
		byte[] response = receiveResponse();
		byte[] readData = new byte[16];
		// The first 16 response bytes are copied; the last is the expected checksum.
		System.arraycopy(response, 0, readData, 0, 16);
		// Byte 0 must be zero and the 16 bytes must pass the checksum; either failure throws
		// invalid data.
		if (readData[0] != 0) { // ERROR命令応答が"0"以外のとき
			throw new NfcTagInvalidDataException();
		}
		if (!verifyCheckSum(readData)) {
			throw new NfcTagInvalidDataException();
		}
	}

	// コマンドを送る
	private void sendCommand(byte[] command) throws NfcTagException {
		// Rounds up to the next multiple of 16 above the length. A 15-byte command gives a 16-byte
		// buffer whose byte 15 holds the checksum.
		byte[] buf = new byte[(command.length + 16) / 16 * 16];
		System.arraycopy(command, 0, buf, 0, command.length);
		// チェックサム
		byte sum = 0;
		for (int i = 0; i < buf.length - 1; i++) {
			// Adding into a byte keeps only the low 8 bits, so the checksum is the byte sum modulo
			// 256.
			sum += (command[i] & 0xFF);
		}
		buf[buf.length - 1] = sum;

		write(buf);
	}

	// レスポンスを受け取る
	private byte[] receiveResponse() throws NfcTagException {
		return read(12);
	}

	// チェックサムを確認する
	private static boolean verifyCheckSum(byte[] response) {
		byte sum = 0;
		// Adding signed bytes wraps the same way as the masked sum in sendCommand, so both sides
		// compare the sum modulo 256.
		for (int i = 0; i < response.length - 1; i++) {
			sum += response[i];
		}
		return (sum == response[response.length - 1]);
	}

	private static byte getBcd(int n) {
		// Packs 0-99 as two decimal digits, so 45 becomes 0x45.
		return (byte) (n / 10 * 16 + n % 10);
	}

	private static int parseBcd(byte b) {
		// Reads one packed decimal byte: 0x45 gives 4*10 + 5 = 45.
		return (b & 0xF0) / 16 * 10 + (b & 0x0F);
	}

	private static void fillCurrentCalendarDateAsBcd(byte[] command, int offset) {
		// Uses the phone's current time in the default time zone. Fields are written in the same
		// minute-to-year order that parseCalendarDateBcd reads, with the month made 1-based.
		Calendar date = Calendar.getInstance();
		command[offset + 0] = getBcd(date.get(Calendar.MINUTE));
		command[offset + 1] = getBcd(date.get(Calendar.HOUR_OF_DAY));
		command[offset + 2] = getBcd(date.get(Calendar.DATE));
		command[offset + 3] = getBcd(date.get(Calendar.MONTH) + 1);
		command[offset + 4] = getBcd(date.get(Calendar.YEAR) % 100);
	}

	private static void fillCurrentCalendarDateYMDAsBcd(Calendar date, byte[] command, int offset) {
		command[offset + 0] = getBcd(date.get(Calendar.DATE));
		command[offset + 1] = getBcd(date.get(Calendar.MONTH) + 1);
		command[offset + 2] = getBcd(date.get(Calendar.YEAR) % 100);
	}

	private static Calendar parseCalendarDateBcd(byte[] response, int offset) {
		// clear() zeroes seconds and milliseconds. The year becomes 2000 plus the two BCD digits,
		// and the month is turned back to 0-based.
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(parseBcd(response[offset + 4]) + 2000, parseBcd(response[offset + 3]) - 1, parseBcd(response[offset + 2]),
				parseBcd(response[offset + 1]), parseBcd(response[offset + 0]));
		return date;
	}

	private static Calendar parseCalendarDateBin(byte[] bytes, int offset) {
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set((bytes[offset + 0] & 0xFF) * 100 + (bytes[offset + 1] & 0xFF), 
				(bytes[offset + 2] & 0xFF) - 1, bytes[offset + 3] & 0xFF,
				bytes[offset + 4] & 0xFF, bytes[offset + 5] & 0xFF
				,bytes[offset + 6] & 0xFF
				);
		return date;
	}

	// Parcel周りの実装

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// This order must match the Parcel constructor exactly: base fields, records, ID, four
		// ints, then a 1/0 flag before the optional clock fields.
		super.writeToParcel(out, flags);
		out.writeTypedArray(mStepData, flags);
		out.writeByteArray(mPedometerId);
		out.writeInt(mWeight);
		out.writeInt(mHeight);
		out.writeInt(mSex);
		out.writeInt(mAge);
		if (mClock != null) {
			out.writeInt(1);
			// Only year through second are written, so milliseconds and time zone are not carried
			// over.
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

	public static final Parcelable.Creator<PedometerFs750> CREATOR = new Parcelable.Creator<PedometerFs750>() {
		public PedometerFs750 createFromParcel(Parcel in) {
			return new PedometerFs750(in);
		}

		public PedometerFs750[] newArray(int size) {
			return new PedometerFs750[size];
		}
	};

	protected PedometerFs750(Parcel in) {
		super(in);
		// Reads back in exactly the order writeToParcel wrote.
		mStepData = (PedometerFs750Data[]) in.createTypedArray(PedometerFs750Data.CREATOR);
		mPedometerId = in.createByteArray();
		mWeight = in.readInt();
		mHeight = in.readInt();
		mSex = in.readInt();
		mAge = in.readInt();
		int clockExists = in.readInt();
		if (clockExists != 0) {
			int year = in.readInt();
			int month = in.readInt();
			int mday = in.readInt();
			int hour = in.readInt();
			int min = in.readInt();
			int sec = in.readInt();
			mClock = Calendar.getInstance();
			// clear() resets the fields that are not set, and the month stays 0-based as it was
			// written.
			mClock.clear();
			mClock.set(year, month, mday, hour, min, sec);
		} else {
			mClock = null;
		}
	}

}
