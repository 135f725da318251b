/*
 * Talks to a sleep-monitor pedometer through an NFC dynamic tag. It sends 15-byte commands padded
 * to a 16-byte block with a trailing byte checksum, and decodes checksummed responses whose
 * numbers are packed BCD. Each read method sends one command code, reassembles the responses,
 * verifies the checksum, then overwrites the shared device ID, user profile, clock and mStepData
 * fields that the getters return. setMode and clearMemory send control commands without touching
 * those fields. The whole state is written to a Parcel and restored from it in one fixed order.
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

public class SleepMonitorFs760 extends NfcDynamicTag implements Pedometer, DeviceInfo, Parcelable {
	private static final String TAG = "SleepMonitorFs760";
	
	// Byte array of IDm to check whether a dynamic tag is this device.
	protected static final byte[] IDM_MATCH = { 0x00, 0x10, 0x01, 0x10, 0x01, 0x21 };

	// PedometerData array contains the data read from Pedometer.
	private SleepMonitorFs760Data[] mStepData;

	// Device ID of the Pedometer.
	private byte[] mSleepMonitorId;

	// User Profile data of the Pedometer
	private int mWeight = -1;
	private int mHeight = -1;
	/**
	 * Sex is the raw unsigned byte from the device, not BCD. Only readLongDailyData and
	 * readTwoMinutesData set it and mAge, so after readStepData alone both stay -1.
	 */
	private int mSex = -1;
	private int mAge = -1;

	// Clock data of the Pedometer.
	private Calendar mClock;

	
	/**
	 * Constructor. Called from SleepMonitorFs760Detector.
	 * @param dynTag NfcDynamicTag
	 */
	protected SleepMonitorFs760(NfcDynamicTag dynTag) {
		super(dynTag);
	}

	/**
	 * Get step data array read from the Pedometer.
	 * @return array of PedometerData
	 */
	public PedometerData[] getStepData() {
		// Returns the array from whichever read ran last, or null before any read; after
		// readTwoMinutesData it holds 720 sample entries rather than daily entries.
		return mStepData;
	}
	/**
	 * Get device id of the Pedometer.
	 * @return device id of the Pedometer
	 */
	public String getDeviceId() {
		if (mSleepMonitorId != null) {
			return NfcLog.toHexString(mSleepMonitorId);
		}
		return null;
	}
	/**
	 * Get device name of the Pedometer.
	 * Return null. Because this method does not support.
	 * @return device name of the Pedometer.
	 */
	public String getDeviceName() {
		return null;
	}
	
	/**
	 * Get device id of the Pedometer.
	 * @return device id of the Pedometer
	 */
	public byte[] getSleepMonitorId() {
		return mSleepMonitorId;
	}

	/**
	 * Get the clock of the Pedometer read with the last data.
	 * 
	 * @return clock of the Pedometer
	 */
	public Calendar getClock() {
		return mClock;
	}
	/**
	 * Get user weight. -1 if not available.
	 * @return user weight
	 */
	public int getWeight() {
		return mWeight;
	}
	/**
	 * Get user height. -1 if not available.
	 * @return user height
	 */
	public int getHeight() {
		return mHeight;
	}
	/**
	 * Get user sex. -1 if not available.
	 * @return user sex
	 */
	public int getSex() {
		return mSex;
	}
	/**
	 * Get user age. -1 if not available.
	 * @return user age
	 */
	public int getAge() {
		return mAge;
	}
	
	
	/**
	 * Read step data from the Pedometer.
	 * @return array of PedometerData represents 15 days of step data
	 * @throws NfcTagException
	 */
	public PedometerData[] readStepData() throws NfcTagException {
		NfcLog.d(TAG, "readStepData");
		
		// Response layout: a 16-byte header, then 15 day records of 11 bytes each starting at byte
		// 16, so the records end at byte 180.
		final int lines = 15;
		final int bytesPerLine = 16;
		final int sleepInfoBytesPerLine = 11;

		// Command code 0xa0; bytes 10 to 14 get the phone's current minute, hour, day, month and
		// two-digit year as BCD, which fills the 15-byte command exactly.
		byte[] command = new byte[15];
		command[0] = (byte) 0xa0;
		command[3] = 0x01;
		command[4] = 0x30;
		command[5] = 0x00;
		command[6] = 0x60;
		command[7] = 0x00;
		command[8] = 0x70;
		command[9] = 0x01;
		fillCurrentCalendarDateAsBcd(command, 10);

		sendCommand(command);
		byte[] res = receiveResponse();

		// Byte 15 of the header must be zero, and the byte sum of the response must match its last
		// byte; either failure throws before any field is changed.
		if (res[15] != 0) {
			throw new NfcTagInvalidDataException();
		}
		if (!verifyCheckSum(res)) {
			throw new NfcTagInvalidDataException();
		}

		
		// The 5-byte ID is stored in reverse, so response byte 4 becomes the first byte.
		mSleepMonitorId = new byte[5];
		mSleepMonitorId[0] = res[4];
		mSleepMonitorId[1] = res[3];
		mSleepMonitorId[2] = res[2];
		mSleepMonitorId[3] = res[1];
		mSleepMonitorId[4] = res[0];
		
		// Values are BCD byte pairs with the low pair first: weight bytes 0x50, 0x06 give (50 +
		// 6*100)*100 = 65000; height is scaled by 10 instead.
		mWeight = (parseBcd(res[5]) + parseBcd(res[6]) * 100) * 100;
		mHeight = (parseBcd(res[7]) + parseBcd(res[8]) * 100) * 10;
		// The clock occupies bytes 9 to 13 as minute, hour, day, month, year; mClock gets its own
		// copy because date is moved back one day per record below.
		Calendar date = parseCalendarDateBcd(res, 9);
		mClock = (Calendar) date.clone();

		mStepData = new SleepMonitorFs760Data[lines];

		for (int i = 0; i < mStepData.length; i++) {
			// Each record holds steps and active steps as 3 BCD bytes each, low pair first (0x45
			// 0x23 0x01 gives 12345), then a 3-byte moving calorie value and a 2-byte value, both
			// scaled by 100.
			int step = parseBcd(res[bytesPerLine + sleepInfoBytesPerLine * i + 0]) + parseBcd(res[bytesPerLine + sleepInfoBytesPerLine * i + 1]) * 100
					+ parseBcd(res[bytesPerLine + sleepInfoBytesPerLine * i + 2]) * 10000;
			int activeStep = parseBcd(res[bytesPerLine + sleepInfoBytesPerLine * i + 3]) + parseBcd(res[bytesPerLine + sleepInfoBytesPerLine * i + 4]) * 100
					+ parseBcd(res[bytesPerLine + sleepInfoBytesPerLine * i + 5]) * 10000;
			int movingKcal = (parseBcd(res[bytesPerLine + sleepInfoBytesPerLine * i + 6]) + parseBcd(res[bytesPerLine + sleepInfoBytesPerLine * i + 7]) * 100
					+ parseBcd(res[bytesPerLine + sleepInfoBytesPerLine * i + 8]) * 10000) * 100;
			int fat = (parseBcd(res[bytesPerLine + sleepInfoBytesPerLine * i + 9]) + parseBcd(res[bytesPerLine + sleepInfoBytesPerLine * i + 10]) * 100) * 100;

			/* get time of this sleep info */
			Calendar newDate = (Calendar) date.clone();

			// Record i is dated i days before the device clock, newest first, and keeps the
			// clock's hour and minute; total calorie, attitude and momentum are -1 because this
			// response carries none of them.
			mStepData[i] = new SleepMonitorFs760Data(newDate, step, activeStep, movingKcal, fat, -1, -1, -1);

			date.add(Calendar.DAY_OF_MONTH, -1);
		}

		return mStepData;
	}

	/**
	 * Reads ndays daily records, 10 to 91 inclusive, with command 0xb0 whose second byte is ndays
	 * - 1 in BCD, so 91 sends 0x90.
	 */
	public SleepMonitorFs760Data[] readLongDailyData(final int ndays) throws NfcTagException {
		NfcLog.d(TAG, "readLongDailyData");
		final int lines = ndays;
		final int linesPerPacket = 12;
		final int bytesPerLine = 16;
		final int sleepLogBytesPerLine = 16;
		final int sleepLogLinesPerPacket = ((linesPerPacket * bytesPerLine) / sleepLogBytesPerLine);
		// two header lines and one checksum line besides the data lines
		final int packets = (2 + lines + 1 + (sleepLogLinesPerPacket - 1)) / sleepLogLinesPerPacket;
		final int lineOffset = 2 * bytesPerLine;
		final int bytesPerPacket = linesPerPacket * bytesPerLine;

		if (ndays < 10 || ndays > 91) {
			throw new NfcTagInvalidParamException();
		}

		byte[] readData = new byte[packets * linesPerPacket * bytesPerLine];
		byte[] command = new byte[15];
		command[0] = (byte) (0xb0);
		command[1] = getBcd(ndays - 1);

		NfcLog.d(TAG, NfcLog.toHexString(command));

		// The same command is sent once per packet; each response must hold at least 192 bytes,
		// which are copied into the next slice of readData.
		for (int i = 0; i < packets; i++) {
			sendCommand(command);
			byte[] res = receiveResponse();
			NfcLog.d(TAG, NfcLog.toHexString(res));
			System.arraycopy(res, 0, readData, bytesPerPacket * i, bytesPerPacket);
		}

		// The checksum covers the whole reassembled buffer, including any bytes after the last
		// record, with its final byte compared against the sum of everything before it.
		if (!verifyCheckSum(readData)) {
			throw new NfcTagInvalidDataException();
		}

		mSleepMonitorId = new byte[5];
		mSleepMonitorId[0] = readData[4];
		mSleepMonitorId[1] = readData[3];
		mSleepMonitorId[2] = readData[2];
		mSleepMonitorId[3] = readData[1];
		mSleepMonitorId[4] = readData[0];
		NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mSleepMonitorId));
		
		mSex = readData[0 + bytesPerLine ] & 0xff;
		mAge = parseBcd(readData[1 + bytesPerLine]) + parseBcd(readData[2 + bytesPerLine]) * 100;
		mWeight = (parseBcd(readData[3 + bytesPerLine]) + parseBcd(readData[4 + bytesPerLine]) * 100) * 100;
		mHeight = (parseBcd(readData[5 + bytesPerLine]) + parseBcd(readData[6 + bytesPerLine]) * 100) * 10;
		Calendar date = parseCalendarDateBcd(readData, 7 + bytesPerLine);
		mClock = (Calendar) date.clone();

		mStepData = new SleepMonitorFs760Data[ndays];

		for (int i = 0; i < mStepData.length; i++) {
			// Records start after the two header lines, at byte 32. Their first two BCD bytes say
			// how many days before the device clock the record belongs, so a record's date comes
			// from its own data, not its position.
			int beforeDate = parseBcd(readData[0 + lineOffset + bytesPerLine * i]) + parseBcd(readData[1 + lineOffset + bytesPerLine * i]) * 100;

			int step = parseBcd(readData[2 + lineOffset + bytesPerLine * i]) + parseBcd(readData[3 + lineOffset + bytesPerLine * i]) * 100 + parseBcd(readData[4 + lineOffset + bytesPerLine * i])
					* 10000;
			int activeStep = parseBcd(readData[5 + lineOffset + bytesPerLine * i]) + parseBcd(readData[6 + lineOffset + bytesPerLine * i]) * 100 + parseBcd(readData[7 + lineOffset + bytesPerLine * i]) * 10000;
			// Bytes 8 to 10 are total calories and bytes 11 to 13 moving calories, both 3-byte BCD
			// scaled by 100.
			int totalKcal = (parseBcd(readData[8 + lineOffset + bytesPerLine * i]) + parseBcd(readData[9 + lineOffset + bytesPerLine * i]) * 100 + parseBcd(readData[10 + lineOffset + bytesPerLine * i])
					* 10000) * 100;
			int movingKcal = (parseBcd(readData[11 + lineOffset + bytesPerLine * i]) + parseBcd(readData[12 + lineOffset + bytesPerLine * i]) * 100 + parseBcd(readData[13 + lineOffset + bytesPerLine * i])
					* 10000) * 100;
			int fat = (parseBcd(readData[14 + lineOffset + bytesPerLine * i]) + parseBcd(readData[15 + lineOffset + bytesPerLine * i]) * 100) * 100;

			/* get time of this sleep info */
			Calendar newDate = (Calendar) date.clone();
			newDate.add(Calendar.DAY_OF_MONTH, -beforeDate);
			mStepData[i] = new SleepMonitorFs760Data(newDate, step, activeStep, movingKcal, fat, totalKcal, -1, -1);

		}

		return mStepData;
	}

	/**
	 * Reads one day of 720 two-minute samples for the given date with command 0xb3; only the
	 * date's day, month and year are sent.
	 */
	public SleepMonitorFs760Data[] readTwoMinutesData(Calendar date) throws NfcTagException {
		NfcLog.d(TAG, "readTwoMinutesData");
		final int lines = 1440 / 2;
		final int linesPerPacket = 12;
		final int bytesPerLine = 16;
		// Four packets of 192 bytes give 768 bytes: 32 header bytes, 720 one-byte samples ending
		// at byte 751, and the checksum in byte 767.
		final int packets = 4;
		final int lineOffset = 2 * bytesPerLine;
		final int bytesPerPacket = linesPerPacket * bytesPerLine;

		byte[] readData = new byte[packets * linesPerPacket * bytesPerLine];
		byte[] command = new byte[15];
		// A copy gets hour, minute and second set to zero, so the caller's Calendar stays
		// unchanged and sample times count from the start of that day.
		Calendar dstDate = (Calendar)date.clone();
		dstDate.set(Calendar.HOUR_OF_DAY, 0);
		dstDate.set(Calendar.MINUTE, 0);
		dstDate.set(Calendar.SECOND, 0);
		command[0] = (byte) (0xb3);
		fillCurrentCalendarDateYMDAsBcd(dstDate, command, 1);

		NfcLog.d(TAG, NfcLog.toHexString(command));

		for (int i = 0; i < packets; i++) {
			sendCommand(command);
			byte[] res = receiveResponse();
			NfcLog.d(TAG, NfcLog.toHexString(res));
			System.arraycopy(res, 0, readData, bytesPerPacket * i, bytesPerPacket);
		}

		if (!verifyCheckSum(readData)) {
			throw new NfcTagInvalidDataException();
		}

		mSleepMonitorId = new byte[5];
		mSleepMonitorId[0] = readData[4];
		mSleepMonitorId[1] = readData[3];
		mSleepMonitorId[2] = readData[2];
		mSleepMonitorId[3] = readData[1];
		mSleepMonitorId[4] = readData[0];
		NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mSleepMonitorId));
		
		mSex = readData[0 + bytesPerLine ] & 0xff;
		mAge = parseBcd(readData[1 + bytesPerLine]) + parseBcd(readData[2 + bytesPerLine]) * 100;
		mWeight = (parseBcd(readData[3 + bytesPerLine]) + parseBcd(readData[4 + bytesPerLine]) * 100) * 100;
		mHeight = (parseBcd(readData[5 + bytesPerLine]) + parseBcd(readData[6 + bytesPerLine]) * 100) * 10;
		Calendar clock = parseCalendarDateBcd(readData, 7 + bytesPerLine);
		mClock = (Calendar) clock.clone();

		mStepData = new SleepMonitorFs760Data[lines];

		for (int i = 0; i < mStepData.length; i++) {
			// Each sample byte packs attitude in its top 3 bits and momentum in its low 5 bits:
			// 0xA3 gives attitude 5 and momentum 3. The mask also drops the sign bits that
			// shifting a negative byte adds.
			int attitude = (readData[0 + lineOffset + i] >> 5) & 0x07;
			int momentum = (readData[0 + lineOffset + i] >> 0) & 0x1f;

			/* get time of this sleep info */
			Calendar newDate = (Calendar) dstDate.clone();
			// Sample i is stamped 2*i minutes after the start of the day, so the last one, i =
			// 719, falls at 23:58.
			newDate.add(Calendar.MINUTE, i * 2);
			mStepData[i] = new SleepMonitorFs760Data(newDate, -1, -1, -1, -1, -1, attitude, momentum);

		}

		return mStepData;
	}

	/**
	 * Sends command 0xcd with the sleep flag in byte 2 and modintMets in byte 3; the response is
	 * read but not inspected.
	 */
	public void setMode(boolean notSleepMode, int modintMets) throws NfcTagException {
		NfcLog.d(TAG, "setMode");
		// Accepts zero or 10 through 200, so 5 and 201 both throw. The value is sent as a plain
		// unsigned byte, not BCD, so 200 goes as 0xC8.
		if ((modintMets != 0 && modintMets < 10) || modintMets > 200) {
			throw new NfcTagInvalidParamException();
		}

		byte[] command = new byte[15];
		command[0] = (byte) (0xcd);
		if (!notSleepMode) {
			command[2] = 0x00;
		} else {
			command[2] = 0x01;
		}
		command[3] = (byte) modintMets;
		command[4] = 0x00;

		sendCommand(command);
		receiveResponse();
	}

	/**
	 * Sends command 0xba with 0x71 in byte 1. It returns normally only when the first 16 response
	 * bytes start with zero and carry a valid checksum.
	 */
	public void clearMemory() throws NfcTagException {
		NfcLog.d(TAG, "clearMemory");
		byte[] command = new byte[15];
		command[0] = (byte) (0xba);
		command[1] = (byte) (0x71);

		sendCommand(command);
		byte[] res = receiveResponse();
		byte[] readData = new byte[16];
		// The first 16 bytes are checked: byte 0 must be zero, and byte 15 is the checksum.
		System.arraycopy(res, 0, readData, 0, 16);

		if (readData[0] != 0) {
			throw new NfcTagInvalidDataException();
		}
		if (!verifyCheckSum(readData)) {
			throw new NfcTagInvalidDataException();
		}
	}

	private void sendCommand(byte[] command) throws NfcTagException {
		// Rounds the length up to the next multiple of 16 past the command length; the 15-byte
		// commands used here give one 16-byte block whose last byte holds the checksum.
		byte[] buf = new byte[(command.length + 16) / 16 * 16];

		System.arraycopy(command, 0, buf, 0, command.length);

		byte sum = 0;

		// The loop reads command[i] up to index buf.length - 2, so the command must be at least
		// that long; byte overflow keeps the sum modulo 256.
		for (int i = 0; i < buf.length - 1; i++) {
			sum += (command[i] & 0xff);
		}

		buf[buf.length - 1] = sum;

		write(buf);
	}

	private byte[] receiveResponse() throws NfcTagException {
		return read(12);
	}

	/**
	 * Adds every byte except the last, with byte wraparound, and compares the result to the last
	 * byte, the same scheme sendCommand uses to build its checksum.
	 */
	private static boolean verifyCheckSum(byte[] response) {
		byte sum = 0;

		for (int i = 0; i < response.length - 1; i++) {
			sum += response[i];
		}

		return (sum == response[response.length - 1]);
	}

	/**
	 * Packs 0 to 99 into two decimal digits: 25 becomes 0x25.
	 */
	private static byte getBcd(int n) {
		return (byte) ((n / 10) * 16 + (n % 10));
	}

	/**
	 * Inverse of getBcd: 0x59 gives 5*10 + 9 = 59; nibbles above 9 are not rejected.
	 */
	private static int parseBcd(byte b) {
		return ((b & 0xf0) / 16) * 10 + (b & 0x0f);
	}

	/**
	 * Writes the phone's current time as five BCD bytes in the order minute, hour, day, month,
	 * two-digit year; Calendar months are 0-based, hence the + 1.
	 */
	private static void fillCurrentCalendarDateAsBcd(byte[] command, int offset) {
		Calendar date = Calendar.getInstance();
		command[offset + 0] = getBcd(date.get(Calendar.MINUTE));
		command[offset + 1] = getBcd(date.get(Calendar.HOUR_OF_DAY));
		command[offset + 2] = getBcd(date.get(Calendar.DAY_OF_MONTH));
		command[offset + 3] = getBcd(date.get(Calendar.MONTH) + 1);
		command[offset + 4] = getBcd(date.get(Calendar.YEAR) % 100);
	}

	private static void fillCurrentCalendarDateYMDAsBcd(Calendar date, byte[] command, int offset) {
		command[offset + 0] = getBcd(date.get(Calendar.DAY_OF_MONTH));
		command[offset + 1] = getBcd(date.get(Calendar.MONTH) + 1);
		command[offset + 2] = getBcd(date.get(Calendar.YEAR) % 100);
	}

	/**
	 * Reads five BCD bytes in the order fillCurrentCalendarDateAsBcd writes them, adding 2000 to
	 * the year and subtracting 1 from the month; seconds stay 0 because of clear().
	 */
	private static Calendar parseCalendarDateBcd(byte[] bytes, int offset) {
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(parseBcd(bytes[offset + 4]) + 2000, parseBcd(bytes[offset + 3]) - 1, parseBcd(bytes[offset + 2]), parseBcd(bytes[offset + 1]), parseBcd(bytes[offset + 0]));
		return date;
	}

	/**
	 * Binary variant: two year bytes are combined as first*100 + second, followed by month, day,
	 * hour, minute and second, each read unsigned.
	 */
	private static Calendar parseCalendarDateBin(byte[] bytes, int offset) {
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(((bytes[offset + 0] & 0xff) * 100 + (bytes[offset + 1] & 0xff)), (bytes[offset + 2] & 0xff) - 1, (bytes[offset + 3] & 0xff), (bytes[offset + 4] & 0xff),
				(bytes[offset + 5] & 0xff), (bytes[offset + 6] & 0xff));
		return date;
	}

	
	/* Parcelable */
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must match the Parcel constructor exactly. The clock is written as a
		// presence flag and six ints, so its time zone and milliseconds are not kept.
		super.writeToParcel(out, flags);
		out.writeTypedArray(mStepData, flags);
		out.writeByteArray(mSleepMonitorId);
		out.writeInt(mWeight);
		out.writeInt(mHeight);
		out.writeInt(mSex);
		out.writeInt(mAge);
		if (mClock != null) {
			out.writeInt(1);
			out.writeInt(mClock.get(Calendar.YEAR));
			out.writeInt(mClock.get(Calendar.MONTH));
			out.writeInt(mClock.get(Calendar.DAY_OF_MONTH));
			out.writeInt(mClock.get(Calendar.HOUR_OF_DAY));
			out.writeInt(mClock.get(Calendar.MINUTE));
			out.writeInt(mClock.get(Calendar.SECOND));
		} else {
			out.writeInt(0);
		}
	}

	public static final Parcelable.Creator<SleepMonitorFs760> CREATOR = new Parcelable.Creator<SleepMonitorFs760>() {
		public SleepMonitorFs760 createFromParcel(Parcel in) {
			return new SleepMonitorFs760(in);
		}

		public SleepMonitorFs760[] newArray(int size) {
			return new SleepMonitorFs760[size];
		}
	};

	protected SleepMonitorFs760(Parcel in) {
		super(in);
		mStepData = in.createTypedArray(SleepMonitorFs760Data.CREATOR);
		mSleepMonitorId = in.createByteArray();
		 mWeight = in.readInt();
		 mHeight = in.readInt();
		 mSex = in.readInt();
		 mAge = in.readInt();
		
		// A zero flag means no clock had been read before parceling; otherwise the clock is
		// rebuilt in the default time zone from the six ints.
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
			mClock.set(year, month, mday, hour, min, sec);
		} else {
			mClock = null;
		}
	}
}
