/*
 * Recognises pedometer tags among dynamic NFC tags. The base detector's result is wrapped in a
 * PedometerFs750 when its IDm matches PedometerFs750.IDM_MATCH, and is otherwise returned as is.
 * If the read type given at construction asks for it, step data is read right after the wrapped
 * tag is reported.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * Sony Fs750series ペドメーター NFCタグをスキャンするクラスです。
 */
public class PedometerFs750Detector extends NfcDynamicTagDetector {

	private static final String TAG = "PedometerFs750Detector";
	

	/**
	 * readType 自動読み込みを行わない
	 */
	public static final int READ_NONE = 0;
	/**
	 * readType 歩数データを自動で読み込む
	 * @see #PedometerFs750Detector(int)
	 */
	public static final int READ_STEP_DATA = 1;
	
	/**
	 * Any value other than READ_STEP_DATA skips the automatic read, just as READ_NONE does.
	 */
	private int mReadType = READ_STEP_DATA;

	/**
	 * NFCタグをスキャンするクラスを生成します。
	 * <p>このコンストラクタは歩数データを自動で読み込みます。
	 * @see #PedometerFs750Detector(int)
	 */
	public PedometerFs750Detector() {
		this(READ_STEP_DATA);
	}
	
	/**
	 * NFCタグをスキャンするクラスを生成します。
	 * 
	 * @param readType 着用データを自動で読み込むかを指定します。<br/>
	 * READ_NONE:データを読み取りません。<br/>
	 * READ_STEP_DATA:歩数データを自動で読み込みます。<br/>
	 * @see #PedometerFs750Detector()
	 */
	public PedometerFs750Detector(int readType) {	
		mReadType = readType;
	}

	protected Class getTagClass() {
		return PedometerFs750.class;
	}

	protected NfcTag detect(NfcTag tag) {
		NfcLog.d(TAG, "detect");

		NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
		// A null from the base detector is passed on unchanged.
		if (dynTag == null) {
			return null;
		}

		if (matchIdm(dynTag, PedometerFs750.IDM_MATCH)) {
			PedometerFs750 pedoTag = new PedometerFs750(dynTag);
			// The tag is reported before readStepData runs, so the callback receives it without
			// step data.
			callTagDetected(pedoTag);
			try {
				if (mReadType == READ_STEP_DATA) {
					pedoTag.readStepData();
				}
			} catch (NfcTagException e) {
				NfcLog.d(TAG, "Error:" + e);
			}
			return pedoTag;
		} else {
			return dynTag;
		}
	}

}
