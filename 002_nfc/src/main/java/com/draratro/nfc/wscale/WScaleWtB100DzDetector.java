/*
 * Detects WtB-100-Dz tags and, depending on how it was built, reads a measurement from them.
 * detect first lets the base detector recognise a dynamic tag. Only if its IDm matches
 * WScaleWtB100Dz.IDM_MATCH does it wrap the tag, report it through callTagDetected and possibly
 * call readScaleData. The constructors fix the read type and can also set height, age and sex and
 * a sequence number, weight and date. detect uses height or age of -1 to mean "not given" and a
 * null date to mean "no specific record", and chooses the readScaleData overload from these.
 */
package com.draratro.nfc.wscale;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;

/**
 * WtB-100-Dzタグ検出クラス。
 * 
 * WScaleWtB100DzDetectorはNFCタグからFeliCa Plug方式でタグ情報を取得するためのNfcDynamicTagDetectorクラスである。
 */
public class WScaleWtB100DzDetector extends NfcDynamicTagDetector {
    private static final String TAG = "WScaleWtB100DzDetector";

    /** 読み取りタイプ。計測データを読み取らない。*/
    public static final int READ_NONE = 0;
    /** 読み取りタイプ。計測データを読み取る。*/
    public static final int READ_DATA = 1;
    /** 読み取りタイプ。最新の計測データを読み取る。*/
    public static final int READ_NEWEST_DATA = 2;
    /**
     * READ_DATA is kept only by the private no-argument constructor. Every public constructor sets
     * the read type explicitly.
     */
    private int mReadType = WScaleWtB100DzDetector.READ_DATA;
    /**
     * -1 marks "not supplied" for height and age. detect checks both for >= 0, and the
     * constructors never store values in the range 0..89 or 0..9, so any set value passes that
     * check.
     */
    private int mHeight = -1;
    private int mAge = -1;
    private boolean mIsMale = true;
    private int mSequenceNum = 0;
    private int mWeight = 0;
    /**
     * Non-null only after one of the sequence-number constructors, which reject a null date.
     * detect treats null as "read without identifying a record".
     */
    private Calendar mDate = null;

    /**
     * コンストラクタ。
     * WScaleWtB100DzDetectorを生成する。
     */
    private WScaleWtB100DzDetector(){
    }

    /**
     * コンストラクタ。
     * WScaleWtB100DzDetectorを生成する。
     * @param type 読み取り方法を指定する。<br>
     *             READ_DATA: 最後に測定した計測データを読み取る。<br>
     *             READ_NEWEST_DATA: タグに記録されている全てのデータについて最新かどうかを確認し、<br>
     *             新しい計測データが存在する場合は一番新しい計測データを読み取る。<br>
     */
    public WScaleWtB100DzDetector(int type) {
        // type is not checked. Any value other than READ_DATA or READ_NEWEST_DATA, READ_NONE
        // included, makes detect skip reading and only return the wrapped tag.
        this.mReadType = type;
        this.mHeight = -1;
        this.mAge = -1;
        this.mIsMale = true;
        this.mSequenceNum = 0;
        this.mWeight = 0;
        this.mDate = null;
    }

    /**
     * コンストラクタ。
     * WScaleWtB100DzDetectorを生成する。
     * @param type 読み取り方法を指定する。<br>
     *             READ_DATA: 最後に測定した計測データを読み取る。<br>
     *             READ_NEWEST_DATA: タグに記録されている全てのデータについて最新かどうかを確認し、<br>
     *             新しい計測データが存在する場合は一番新しい計測データを読み取る。<br>
     * @param height 身長(cm)を設定する。<br>
     *               90 から 220までの値とする。<br>
     * @param age 年齢を設定する。<br>
     *            10 から 99までの値とする。<br>
     * @param isMale 性別を設定する。<br>
     *               true：男性<br>
     *               false：女性<br>
     * @throws IllegalArgumentException heightやageに不正な値が指定されている場合。
     */
    public WScaleWtB100DzDetector(int type, int height, int age, boolean isMale) throws IllegalArgumentException {
        // Both ranges are inclusive. For example, height 90 and age 99 are accepted, while height
        // 89 or age 100 throw.
        if((height < 90 || height > 220) ||
           (age < 10 || age > 99)){
            throw new IllegalArgumentException();
        }

        this.mReadType = type;
        this.mHeight = height;
        this.mAge = age;
        this.mIsMale = isMale;
        this.mSequenceNum = 0;
        this.mWeight = 0;
        this.mDate = null;
    }

    /**
     * コンストラクタ。
     * WScaleWtB100DzDetectorを生成する。
     * READ_DATAタイプでのコンストラクタ。
     * @param sequenceNum 測定データを特定するための測定データのシーケンス番号を指定する。<br>
     *                    1 から 65535までの値を指定する。<br>
     * @param weight 測定データを特定するための体重を指定する。<br>
     *               0 から 65535までの値を指定する。<br>
     * @param date 測定データを特定するための計測時刻を指定する。<br>
     * @throws IllegalArgumentException sequenceNumやweightが許容値の範囲外、またはdateが不正である場合。
     */
    public WScaleWtB100DzDetector(int sequenceNum, int weight, Calendar date) throws IllegalArgumentException {
        // Bounds are inclusive: sequenceNum 0 or 65536 and weight -1 or 65536 throw.
        if((sequenceNum < 1 || sequenceNum > 65535) || 
           (weight < 0 || weight > 65535) || 
            date == null){
            throw new IllegalArgumentException();
        }

        // The read type is forced to READ_DATA. Because date is non-null, detect then takes the
        // branch that passes the stored sequence number, weight and date.
        this.mReadType = READ_DATA;
        this.mSequenceNum = sequenceNum;
        this.mWeight = weight;
        this.mDate = date;
        this.mHeight = -1;
        this.mAge = -1;
        this.mIsMale = true;
    }

    /**
     * コンストラクタ。
     * WScaleWtB100DzDetectorを生成する。
     * READ_DATAタイプでのコンストラクタ。
     * @param sequenceNum 測定データを特定するための測定データのシーケンス番号を指定する。<br>
     *                    1 から 65535までの値を指定する。<br>
     * @param weight 測定データを特定するための体重を指定する。<br>
     *               0 から 65535までの値を指定する。<br>
     * @param date 測定データを特定するための計測時刻を指定する。<br>
     * @param height 身長(cm)を設定する。<br>
     *               90 から 220までの値とする。<br>
     * @param age 年齢を設定する。<br>
     *            10 から 99までの値とする。<br>
     * @param isMale 性別を設定する。<br>
     *               true：男性<br>
     *               false：女性<br>
     * @throws IllegalArgumentException sequenceNum、weight、heightやageが許容値の範囲外、またはdateが不正である場合。
     */
    public WScaleWtB100DzDetector(int sequenceNum, int weight, Calendar date, int height, int age, boolean isMale) throws IllegalArgumentException {
        // Applies the same inclusive range checks as the two shorter constructors combined.
        if((sequenceNum < 1 || sequenceNum > 65535) || 
            (weight < 0 || weight > 65535) || 
             date == null ||
            (height < 90 || height > 220) || 
            (age < 10 || age > 99)){
             throw new IllegalArgumentException();
         }

        this.mReadType = READ_DATA;
        this.mSequenceNum = sequenceNum;
        this.mWeight = weight;
        this.mDate = date;
        this.mHeight = height;
        this.mAge = age;
        this.mIsMale = isMale;
    }

    /*
     * (Javadocなし)
     * 読み取り対象のダイナミックタグクラスを取得する。
     */
    @Override
    protected Class getTagClass() {
        return WScaleWtB100Dz.class;
    }

    /*
     * (Javadocなし)
     * NfcTagとして認知したタグに対し、処理を実行する。
     */
    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");
        // A null result from the base detector means the tag was not recognised, so nothing is
        // reported or read.
        NfcDynamicTag dynTag = (NfcDynamicTag)super.detect(tag);
        if (dynTag == null) {
            return null;
        }

        // A dynamic tag whose IDm does not match is returned unwrapped at the end without any
        // read.
        if (matchIdm(dynTag, WScaleWtB100Dz.IDM_MATCH)) {
            WScaleWtB100Dz wsTag = new WScaleWtB100Dz(dynTag);
            // The tag is reported before any read is tried, so it is reported even when reading
            // later fails.
            callTagDetected(wsTag);
            if(this.mReadType == WScaleWtB100DzDetector.READ_DATA ||
                this.mReadType == WScaleWtB100DzDetector.READ_NEWEST_DATA){
                try {
                    if(this.mReadType == WScaleWtB100DzDetector.READ_NEWEST_DATA){
                        // Height and age are passed only when both were set. Otherwise zeros and
                        // true for the fourth flag are passed in their place.
                        if((this.mHeight >= 0) && (this.mAge >= 0)){
                            // With READ_NEWEST_DATA, the record-identifying arguments are zero,
                            // zero and null.
                            wsTag.readScaleData(0, 0, null, this.mHeight, this.mAge, this.mIsMale, false, false, false, null);
                        }
                        else{
                            wsTag.readScaleData(0, 0, null, 0, 0, true, true, false, false, null);
                        }
                    }
                    else{
                        // A date is present only when a sequence number and weight were also
                        // given, so all three identify the record to read.
                        if(this.mDate != null){
                            if((this.mHeight >= 0) && (this.mAge >= 0)){
                                wsTag.readScaleData(this.mSequenceNum, this.mWeight, this.mDate, this.mHeight, this.mAge, this.mIsMale, false, false, false, null);
                            }
                            else{
                                wsTag.readScaleData(this.mSequenceNum, this.mWeight, this.mDate, 0, 0, true, true, false, false, null);
                            }
                        }
                        else{
                            // With no identifying record, the shorter overloads are used, with or
                            // without the body profile.
                            if((this.mHeight >= 0) && (this.mAge >= 0)){
                                wsTag.readScaleData(this.mHeight, this.mAge, this.mIsMale, null);
                            }
                            else{
                                wsTag.readScaleData(null);
                            }
                        }
                    }
                } catch (NfcTagException e) {
                    // Read failures are only logged. The wrapped tag is still returned below, so
                    // callers cannot tell from the return value whether data was read.
                    NfcLog.d(TAG, "Error:" + e);
                }
            }
            return wsTag;
        }

        return dynTag;
    }
}
