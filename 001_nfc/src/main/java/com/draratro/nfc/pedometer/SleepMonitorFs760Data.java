package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Data class keeps SleepMonitorFs760 data.
 */
public class SleepMonitorFs760Data extends PedometerData implements Parcelable {
	// Total Pedometer Calorie.
	private int mTotalCalorie;
	// attitude.
	private int mAttitude;
	// momentum.
	private int mMomentum;

	/**
	 * Constructor. Called from SleepMonitorFs760.
	 * @param clock Calendar
	 * @param step Steps
	 * @param activeStep Active steps
	 * @param calorie Calorie
	 * @param ex Exercise value
	 * @param totalCalorie Total calorie
	 * @param attitude Attitude
	 * @param momentum Momentum
	 */
	protected SleepMonitorFs760Data(Calendar clock, int step, int activeStep, int calorie, int ex, int totalCalorie, int attitude, int momentum) {
		// Fields a given read does not supply are passed as -1. Daily reads leave attitude and
		// momentum at -1, and two-minute reads leave the step and calorie fields at -1.
		super(clock, step, activeStep, calorie, ex);
		// Total calorie is only filled by readLongDailyData. Other reads leave it at -1.
		mTotalCalorie = totalCalorie;
		mAttitude = attitude;
		mMomentum = momentum;
	}
	/**
	 * Get total Calorie Consumed.
	 * @return Total Calorie Consumed.
	 */
	public int getTotalCalorie() {
		return mTotalCalorie;
	}
	public int getAttitude() {
		return mAttitude;
	}
	public int getMomentum() {
		return mMomentum;
	}

	/* Parcelable */
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The parent's fields come first, then these three in the order the Parcel constructor
		// reads them. Changing either side breaks unparcelling.
		super.writeToParcel(out, flags);
		out.writeInt(mTotalCalorie);
		out.writeInt(mAttitude);
		out.writeInt(mMomentum);
	}

	public static final Parcelable.Creator<SleepMonitorFs760Data> CREATOR = new Parcelable.Creator<SleepMonitorFs760Data>() {
		public SleepMonitorFs760Data createFromParcel(Parcel in) {
			return new SleepMonitorFs760Data(in);
		}
		public SleepMonitorFs760Data[] newArray(int size) {
			return new SleepMonitorFs760Data[size];
		}
	};

	protected SleepMonitorFs760Data(Parcel in) {
		super(in);
		mTotalCalorie = in.readInt();
		mAttitude = in.readInt();
		mMomentum = in.readInt();
	}
}
