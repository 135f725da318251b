package com.draratro.nfc;

import com.draratro.nfc.err.NfcTagException;

/**
 * An interface for receiving NfcTags.
 */
public interface NfcTagListener {
    /**
     * Called when NfcTagManager.startDetect has succeeded.
     */
    void started();

    /**
     * Called when NfcTagManager.stopDetect has succeeded.
     */
    void stopped();

    /**
     * Called when an error occurred while Detecting NfcTag or communicating
     * with NfcTag.
     * @param e Cause of the error occurrence
     *
     */
    void errorOccurred(NfcTagException e);

    /**
     * Called when a tag is detected.
     * @param tag NfcTag that has been detected
     */
    void tagDetected(NfcTag tag);

    /**
     * Called when the TagManager has read data from a tag.
     * @param tag NfcTag that has been detected
     */
    void dataRead(NfcTag tag);
}
