/*
 * Holds the measurement values of one WtB-100-Dz reading: the base fields (date, weight, BMI,
 * body-fat rate, basal metabolism) plus a sequence number, impedance, muscle mass and body water.
 * It can be sent through an Android Parcel. writeToParcel writes the base fields first and then
 * the four extra ints, and the Parcel constructor reads them back in that same order. Changing the
 * order on one side only would shift every value after the change.
 */
package com.draratro.nfc.wscale;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * WtB-100-Dzの計測データクラス。
 */
public class WScaleWtB100DzData extends WeighingScaleData implements Parcelable {
    /** Sequence No. */
    private int mSequenceNum;

    /** Impedance */
    private int mImpedance;

    /** Muscle mass */
    private int mMuscle;

    /** Body water content */
    private int mWater;

    /**
     * WeighingScaleDataのサブクラスのコンストラクタ
     */
    protected WScaleWtB100DzData(int sequenceNum, Calendar date, int weight,
            int bmi, int bodyFatRate, int basalMetabolism, int impedance,
            int muscle, int water) {
        // The shared measurement fields are kept by the superclass, so only the four
        // model-specific values are stored here.
        super(date, weight, bmi, bodyFatRate, basalMetabolism);

        mSequenceNum = sequenceNum;
        mImpedance = impedance;
        mMuscle = muscle;
        mWater = water;
    }

    /**
     * シーケンス番号を取得する。
     * 
     * @return シーケンス番号
     */
    public int getSequenceNum() {
        return mSequenceNum;
    }

    /**
     * インピーダンスを取得する。
     * 
     * @return インピーダンス
     */
    public int getImpedance() {
        return mImpedance;
    }

    /**
     * 筋肉量を取得する。
     * 
     * @return 筋肉量
     */
    public int getMuscle() {
        return mMuscle;
    }

    /**
     * 体水分率を取得する。
     * 
     * @return 体水分率
     */
    public int getWater() {
        return mWater;
    }

    /*
     * (Javadocなし)
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents() {
        return 0;
    }
    
    /*
     * (Javadocなし)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass fields go first because the Parcel constructor calls super(in) before
        // reading the extra ints.
        super.writeToParcel(out, flags);
        out.writeInt(mSequenceNum);
        out.writeInt(mImpedance);
        out.writeInt(mMuscle);
        out.writeInt(mWater);
    }

    /** 本クラスをParcelableとするためのクラスフィールド */
    public static final Parcelable.Creator<WScaleWtB100DzData> CREATOR = new Parcelable.Creator<WScaleWtB100DzData>() {

        /*
         * (Javadocなし)
         *
         * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
         */
        @Override
        public WScaleWtB100DzData createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads the fields in the order
            // writeToParcel wrote them.
            return new WScaleWtB100DzData(in);
        }

        /*
         * (Javadocなし)
         *
         * @see android.os.Parcelable.Creator#newArray(int)
         */
        @Override
        public WScaleWtB100DzData[] newArray(int size) {
            return new WScaleWtB100DzData[size];
        }
    };

    /**
     * Parcelクラスからの復元用コンストラクタ。
     */
    protected WScaleWtB100DzData(Parcel in) {
        super(in);
        // Reads the ints in the same order as writeToParcel: sequence number, impedance, muscle,
        // then water.
        mSequenceNum = in.readInt();
        mImpedance = in.readInt();
        mMuscle = in.readInt();
        mWater = in.readInt();
    }

}
