package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * <p/>
 * Detector for SleepMonitorFs760.<br>
 */
public class SleepMonitorFs760Detector extends NfcDynamicTagDetector {
	private static final String TAG = "SleepMonitorFs760Detector";
	/**
	 * Identifier of not reading step data when the Pedometer detected.
	 */
	public static final int READ_NONE = 0;
	/**
	 * Identifier of Reading step data when the Pedometer detected.
	 */
	public static final int READ_STEP_DATA = 1;
	
	// Keep value of what kind of reading when the Pedometer detected.
	private int mReadType = READ_STEP_DATA;
	/**
	 * Default constructor.<br>
	 */
	public SleepMonitorFs760Detector() {
		// By default, step data is read as soon as the device is detected.
		this(READ_STEP_DATA);
	}

	/**
	 * Constructor.<br>
	 * Specify if you wish to perform reading of the contents of memory when detecting the device.
	 * @param readType READ_STEP_DATA or READ_NONE
	 */
	public SleepMonitorFs760Detector(int readType) {
		// Any value other than READ_STEP_DATA skips the read on detection, not just READ_NONE.
		mReadType = readType;
	}
	
	/**
	 * Return the class of the object called from SleepMonitorFs760Detector.
	 * @return Class
	 */
	@Override
	protected Class getTagClass() {
		return SleepMonitorFs760.class;
	}

	/**
	 * Return the object extended the NfcTag if the NFC is registered to this detector.<br>
	 * @return NfcTag NfcTag with the acquired memory data of this device
	 */
	@Override
	protected NfcTag detect(NfcTag tag) {
		NfcLog.d(TAG, "detect");
		NfcDynamicTag dynTag = (NfcDynamicTag) super.detect(tag);
		if (dynTag == null) {
			return null;
		}
		
		
		// Check the NFC is this device.
		if (matchIdm(dynTag, SleepMonitorFs760.IDM_MATCH)) {
			SleepMonitorFs760 sleepMonitorTag = new SleepMonitorFs760(dynTag);
			
			// Listeners are told before the memory read, so at that point the tag has no step data
			// or profile yet.
			callTagDetected(sleepMonitorTag);
			
			try {
				// Read data of the device's memory when detecting NFC.
				if (mReadType == READ_STEP_DATA) {
					// Read step data
					sleepMonitorTag.readStepData();
				}
			} catch (NfcTagException e) {
				NfcLog.d(TAG, "Error:" + e);
			}
			return sleepMonitorTag;
		}		
		// Tags whose IDm does not match are passed on unchanged, so other detectors can still
		// handle them.
		return dynTag;
	}
}
