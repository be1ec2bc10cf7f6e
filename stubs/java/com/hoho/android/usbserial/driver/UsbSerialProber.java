// Stand-in for usb-serial-for-android's (old API) UsbSerialProber: finds the first usable serial device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbSerialProber {

    private UsbSerialProber() {
    }

    /**
     * Returns a driver for the first attached device that the app may open and
     * that has an interface with a bulk IN endpoint, or null when there is none.
     * The driver is not open yet.
     */
    public static UsbSerialDriver findFirstDevice(UsbManager usbManager) {
        if (usbManager == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (!usbManager.hasPermission(device)) {
                continue;
            }
            if (UsbSerialDriver.findDataInterface(device) != null) {
                return new UsbSerialDriver(usbManager, device);
            }
        }
        return null;
    }
}
