package com.draratro.nfc.pedometer;

import com.draratro.nfc.err.NfcTagException;

/**
 * A device tag that records steps.
 */
public interface Pedometer {
    /**
     * @return the step data read last, or null if none has been read
     */
    PedometerData[] getStepData();

    /**
     * Reads the step data from the device.
     * @return the step data read
     * @throws NfcTagException if any errors occurred while accessing the tag
     */
    PedometerData[] readStepData() throws NfcTagException;
}
