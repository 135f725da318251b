package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * ドロップスTH-450から読み出される過去の存在した、1日の歩数です。
 *
 */
public class PedometerTh450Data extends PedometerData implements Parcelable {
    private int mModintSec;
    private int mStatus;

    /**
     * ポゼッションフラグが有効であることを表すステータス値。
     * <code>{@link PedometerTh450Data#getStatus()}</code>
     * で返す内容をこれと比較します。
     */
    public static final int STATUS_POSSESSION_FLAG_ENABLED = 1;

    /**
     * @param date 歩数データの日付を表すカレンダー
     * @param steps 歩数
     * @param modintSec 計測した時間
     * @param status モデル固有の情報
     */
    protected PedometerTh450Data(Calendar date, int steps, int modintSec, int status) {
        // Only the date and step count are known for this model; the other base-class values are
        // -1.
        super(date, steps, -1, -1, -1);

        mModintSec = modintSec;
        mStatus = status;
    }

    /**
     * 歩数データが測定された時間です。
     * @return 歩数データが測定された時間。秒数です。
     */
    public int getModintSec() {
        return mModintSec;
    }

    /**
     * モデル固有の情報です。
     * 詳細な情報は、{@link com.draratro.nfc.pedometer.PedometerTh450Data#STATUS_POSSESSION_FLAG_ENABLED}を参照してください。
     * @return モデル固有の情報です。
     */
    public int getStatus() {
        return mStatus;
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
        // The base class fields go first; the parcel constructor must read them back in the same
        // order.
        super.writeToParcel(out, flags);

        out.writeInt(mModintSec);
        out.writeInt(mStatus);
    }

    /**
     * {@code Parcelable} interface that should be used to get a instance of {@code PedometerTh450Data}.
     */
    public static final Parcelable.Creator<PedometerTh450Data> CREATOR =
            new Parcelable.Creator<PedometerTh450Data>() {
                /**
                 * @param in a Parcelable that contains {@code PedometerTh450Data} data
                 * to reconstruct {@code PedometerTh450Data}.
                 * @return A {@code PedometerTh450Data instance}.
                 */
                public PedometerTh450Data createFromParcel(Parcel in) {
                    return new PedometerTh450Data(in);
                }
                /**
                 * @param size size. reserved for extension.
                 */
                public PedometerTh450Data[] newArray(int size) {
                    return new PedometerTh450Data[size];
                }
            };

    /**
     * This class is to be used internally.
     * @param in a {@code Parcel} that contains {@code PedometerTh450Data} instance.
     */
    @SuppressWarnings("unchecked")
    protected PedometerTh450Data(Parcel in) {
        super(in);

        // Read in the same order writeToParcel writes them.
        mModintSec = in.readInt();
        mStatus = in.readInt();
    }
}
