package com.draratro.nfc.pedometer;

/**
 * A device tag that records steps.
 */
public interface Pedometer {
    /**
     * @return the step data read last, or null if none has been read
     */
    PedometerData[] getStepData();
}
