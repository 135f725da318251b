/*
 * Holds one pedometer record, either a day's totals or a two-minute sample. It adds total calorie,
 * attitude and momentum to the PedometerData fields. PedometerFs750 sets to -1 the fields that the
 * building read does not supply: daily reads leave attitude and momentum at -1, and the two-minute
 * read leaves every count at -1. In the Parcel, these three ints follow the base fields.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class PedometerFs750Data extends PedometerData implements Parcelable {

	private int mTotalCalorie; //total kcal in units of 1e-2 [kcal] (only daily data)
	/**
	 * Attitude and momentum are -1 outside two-minute samples.
	 */
	private int mAttitude;	// 姿勢
	private int mMomentum;	// 運動量

	protected PedometerFs750Data(Calendar date, int step, int activeStep
			, int calorie, int ex, int totalCalorie, int attitude, int momentum) {
		super(date, step, activeStep, calorie, ex);
		mTotalCalorie = totalCalorie;
		mAttitude = attitude;
		mMomentum = momentum;
	}

	/**
	 * アクティブな活動時に消費されたカロリーを取得します。（2分データでは取得できません。）
	 * @return カロリーをkcal*100単位で返します。
	 */
	public int getActiveCalorie() {
		// Returns the base calorie value unchanged; only daily records also carry a separate
		// total.
		return getCalorie();
	}
	/**
	 * 1日の合計消費カロリーを取得します。（２分データでは取得できません。）
	 * @return カロリーをkcal*100単位で返します。
	 */
	public int getTotalCalorie() {
		return mTotalCalorie;
	}

	/**
	 * 姿勢を取得します。（2分データのみ）
	 * @return 姿勢を0から7の値で返します。取得できない場合は-1です。
	 */
	public int getAttitude() {
		return mAttitude;
	}

	/**
	 * 運動量を取得します。（2分データのみ）
	 * @return 運動量を0から31の値で返します。取得できない場合は-1です。
	 */
	public int getMomentum() {
		return mMomentum;
	}
	
	// Parcel周りの実装

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// These three ints must follow the base fields in the same order that the Parcel
		// constructor reads them.
		super.writeToParcel(out, flags);
		out.writeInt(mTotalCalorie);
		out.writeInt(mAttitude);
		out.writeInt(mMomentum);
	}

	public static final Parcelable.Creator<PedometerFs750Data> CREATOR = new Parcelable.Creator<PedometerFs750Data>() {
		public PedometerFs750Data createFromParcel(Parcel in) {
			return new PedometerFs750Data(in);
		}

		public PedometerFs750Data[] newArray(int size) {
			return new PedometerFs750Data[size];
		}
	};

	protected PedometerFs750Data(Parcel in) {
		super(in);
		mTotalCalorie = in.readInt();
		mAttitude = in.readInt();
		mMomentum = in.readInt();
	}

}
