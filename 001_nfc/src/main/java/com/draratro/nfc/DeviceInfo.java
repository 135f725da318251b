package com.draratro.nfc;

/**
 * Identifies the device behind a device tag.
 */
public interface DeviceInfo {
    /**
     * @return the ID of the device, or null if it has not been read
     */
    String getDeviceId();

    /**
     * @return the name of the device, or null if it has none
     */
    String getDeviceName();
}
