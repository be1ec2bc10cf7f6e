/*
 * Holds one remembered device address string in memory, while both sensor-type checks return true
 * unconditionally.
 */
package com.zalvadex.stresslocatorcommon.sensors;

public class NalevkaSettings {
    public void setLastBtleDeviceAddress(String address) {
        lastBtleDeviceAddress = address;
    }

    public String getLastBtleDeviceAddress() {
        return lastBtleDeviceAddress;
    }

    public boolean isHrBt() {
        return true;
    }

    public boolean isOximeter() {
        return true;
    }

    private String lastBtleDeviceAddress;
}
