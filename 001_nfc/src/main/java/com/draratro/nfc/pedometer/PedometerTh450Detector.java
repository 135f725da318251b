/*
 * Recognizes TH-450 pedometers among detected NFC tags. The superclass supplies a dynamic tag,
 * whose IDm is compared with PedometerTh450.IDM_MATCH. A match is wrapped, announced through
 * callTagDetected and then read according to the type chosen at construction. Tags that do not
 * match are returned as the plain dynamic tag.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * <p>
 * ドロップスTH-450のタグ検出クラスです。
 * </p>
 * <p>
 * 本クラスでは、タグのタッチを検出した際に、歩数データ、機器の情報のいずれかを取得することが可能です。
 * </p>
 *
 */
public class PedometerTh450Detector extends NfcDynamicTagDetector {
    private static final String TAG = "PedometerTh450Detector";

    /**
     * 機器に接触時に何も読み取らないことを示すフラグ。
     * コンストラクタでこの値を指定すると、機器の歩数データを読み取りません。
     */
    public static final int READ_NONE = 0;

    /**
     * 機器に接触時に歩数データを読み取ることを示すフラグ。
     * コンストラクタでこの値を指定すると、機器の歩数データを
     * それ以外の機器の情報と共に読み取ります。
     */
    public static final int READ_STEP_DATA = 1;

    /**
     * 機器に接触時に機器の情報を読み取ることを示すフラグ。
     * コンストラクタでこの値を指定すると、機器の歩数データ以外の
     * 機器の情報のみを読み取ります。
     */
    public static final int READ_DEVICE_INFO = 2;

    private int mReadType = READ_STEP_DATA;

    /**
     * コンストラクタ。歩数データが取得されます。
     */
    public PedometerTh450Detector() {
        this(READ_STEP_DATA);
    }

    /**
     * コンストラクタ。
     * @param readType 接触時に読み取る内容 {@link #READ_NONE} || {@link #READ_STEP_DATA}
     * || {@link #READ_DEVICE_INFO}
     */
    public PedometerTh450Detector(int readType) {
        // The value is not validated; anything other than READ_STEP_DATA or READ_DEVICE_INFO makes
        // detect read nothing, like READ_NONE.
        mReadType = readType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class getTagClass() {
        return PedometerTh450.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NfcTag detect(NfcTag tag) {
        NfcLog.d(TAG, "detect");

        NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
        // Null from the superclass is passed straight on.
        if (dynTag == null) {
            return null;
        }

        if (matchIdm(dynTag, PedometerTh450.IDM_MATCH)) {
            PedometerTh450 pedoTag = new PedometerTh450(dynTag);
            // Listeners are called before the read, so at that point the tag's data fields are
            // still unset.
            callTagDetected(pedoTag);

            try {
                if (mReadType == READ_STEP_DATA) {
                    pedoTag.readStepData();
                } else if (mReadType == READ_DEVICE_INFO) {
                    pedoTag.readDeviceInfo();
                }
            } catch (NfcTagException e) {
                NfcLog.d(TAG, "Error:" + e);
            }

            return pedoTag;
        }

        return dynTag;
    }
}
