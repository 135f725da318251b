package com.draratro.nfc;

import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagUnknownTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * An abstract class implemented to detect registered NFC tag types and
 * communicate with the tag.
 */
public abstract class NfcTagManager {
    private static final String TAG = "NfcTagManager";

    /** A listener for receiving NFC tags. */
    protected NfcTagListener mListener;

    /**
     * The interval between the starting of polling in milliseconds. Default is
     * 500msec.
     */
    protected int mPollingInterval = 500;

    /**
     * Starts looking for registered tag types.
     * @param detectors Tag detectors (tag type information) to be registered
     * @param listener NfcTagListener to receive the detected tag
     * @throws NfcTagException 
     */
    public abstract void startDetect(final NfcTagDetector[] detectors, final NfcTagListener listener)
            throws NfcTagException;

    /**
     * Stops detecting the NFC tag or communicating with the tag.
     * @throws NfcTagException 
     */
    public abstract void stopDetect() throws NfcTagException;

    /**
     * Sets the interval between the starting of polling in milliseconds.
     * @param interval Interval between polling in milliseconds
     */
    public void setPollingInterval(final int interval) {
        mPollingInterval = interval;
    }

    /**
     * Connects to a Type 3 Tag.
     * @throws NfcTagException 
     */
    protected abstract void connectType3() throws NfcTagException;

    /**
     * Disconnects from a Type 3 Tag.
     * @throws NfcTagException 
     */
    protected abstract void disconnectType3() throws NfcTagException;

    /**
     * Specifies a Type 3 Tag using IDm.
     * @param systemCode System Code; Code with "0x" omitted as 2-byte
     *            hexadecimal string is specified
     * @param requestCode Definition of communication protocol will be made
     *            extensible; "0x00FF" can be specified until the definition is
     *            made.
     * @param timeSlot Time Slot Number; Range: 0 to 15
     * @return Information about the detected device tag (Type3Tag)
     * @throws NfcTagException 
     */
    protected abstract Type3Tag selectType3(
            final int systemCode, final int requestCode, final int timeSlot)
            throws NfcTagException;

    /**
     * Sends a byte array to a Type 3 Tag and returns the tag's response byte
     * array to the received NfcMessage.
     * @param req Byte array sent to the tag
     * @return Byte array indicating the response returned from the tag
     * @throws NfcTagException 
     */
    protected abstract byte[] transceiveType3(final byte[] req) throws NfcTagException;

    /** Response time (msec) for select. */
    protected int mType3SelectTimeout = 100;

    /** Tag response time (msec) (after the detection). */
    protected int mType3Timeout = 400;

    /** Number of select retry in the case of error. */
    protected int mType3SelectRetryCount = 0;

    /** Number of retry in the case of error. */
    protected int mType3RetryCount = 2;

    /** true, if tagDetected has been called for the Tag. */
    protected boolean mTagDetectedCalled;

    /**
     * Sets a numerical value in milliseconds for the select process of Type 3
     * Tags.
     * @param timeout Response time in milliseconds
     */
    public void setType3SelectTimeout(final int timeout) {
        mType3SelectTimeout = timeout;
    }

    /**
     * Sets a numerical value in milliseconds for the communication processes of
     * Type 3 Tags.
     * @param timeout Response time in milliseconds
     */
    public void setType3Timeout(final int timeout) {
        mType3Timeout = timeout;
    }

    /**
     * Sets the number of retry attempts in case of select errors.
     * @param count Number of retry attempts in case of errors
     */
    public void setType3SelectRetryCount(final int count) {
        mType3SelectRetryCount = count;
    }

    /**
     * Sets the number of retry attempts in case of communication errors.
     * @param count Number of retry attempts in case of errors
     */
    public void setType3RetryCount(final int count) {
        mType3RetryCount = count;
    }

    /**
     * Gets the maximum number of blocks that can be simultaneously read from a
     * Type 3 Tag.
     * @return Maximum number of blocks
     */
    protected int getType3MaxReadBlocks() {
        return Type3Tag.MAX_READ_BLOCKS;
    }

    /**
     * Gets the maximum number of blocks that can be simultaneously written to a
     * Type 3 Tag.
     * @return Maximum number of blocks
     */
    protected int getType3MaxWriteBlocks() {
        return Type3Tag.MAX_WRITE_BLOCKS;
    }

    /**
     * This method is called after a tag has successfully been detected by the
     * tag manager.
     * @param tag Detected tag information
     * @param detectors Array of detectors registered in the tag manager
     * @return Tag information brought from the tag manager
     */
    protected NfcTag detect(final NfcTag tag, final NfcTagDetector[] detectors) {
        NfcLog.d(TAG, "detect");

        NfcTag cur = tag;
        // Reset for each tag so the unknown-tag error reflects callbacks from this pass only.
        mTagDetectedCalled = false;

        // Marks detectors excluded by an earlier failure; the flags exist only for this call.
        boolean[] undetectable = new boolean[detectors.length];
        for (int i = 0; i < detectors.length; i++) {
            // Runs NfcTag converter (NfcTagDetector) as necessary until none of
            // the converter is applicable.
            if (detectors[i] == null) {
                continue;
            }

            // The detector's target must be the same class as the current tag or a subclass of it,
            // so a tag can only be narrowed.
            if (!cur.getClass().isAssignableFrom(detectors[i].getTagClass())) {
                continue;
            }

            if (undetectable[i]) {
                continue;
            }

            NfcTag next = detectors[i].detect(cur);
            if (next == null) {
                // Only later detectors are asked, because earlier ones have already run.
                for (int j = i + 1; j < detectors.length; j++) {
                    if (detectors[j] == null) {
                        continue;
                    }
                    if (!detectors[j].isDetectableAfterFailed(cur, detectors[i])) {
                        undetectable[j] = true;
                    }
                }
                continue;
            }

            NfcLog.d(TAG, "Detect:" + next.getClass());
            // A partial conversion, for example Type3Tag to NfcDynamicTag, becomes the input for
            // the detectors that follow.
            cur = next;
            NfcLog.d(TAG, "REQ:" + detectors[i].getTagClass());

            if (cur.getClass().equals(detectors[i].getTagClass())) {
                // Stops detecting the tag when the tag class is equal to the
                // requested tag class.
                return cur;
            }
        }
        // The tag was announced to the listener but no detector finished the conversion, so the
        // listener receives an unknown-tag error; a tag that was never announced is dropped
        // silently.
        if (mTagDetectedCalled) {
            NfcLog.d(TAG, "unknown tag");
            mListener.errorOccurred(new NfcTagUnknownTagException());
        }
        return null;
    }

    /**
     * Calls NfcTagListener.tagDetected.
     */
    protected void callTagDetected(final NfcTag tag) {
        // Without a listener the flag stays false, so no unknown-tag error can be raised later.
        if (mListener != null) {
            mListener.tagDetected(tag);
            mTagDetectedCalled = true;
        }
    }
}
