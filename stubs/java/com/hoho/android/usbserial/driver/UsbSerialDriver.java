// Stand-in for usb-serial-for-android's (old API) UsbSerialDriver: reads a USB serial device's bulk IN endpoint.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * Plain bulk-transfer driver: no line settings are sent, the device's
 * defaults are used. open() and close() may be called again and again.
 */
public class UsbSerialDriver {

    private final UsbManager usbManager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;

    UsbSerialDriver(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    public void open() throws IOException {
        if (connection != null) {
            return;
        }
        UsbInterface intf = findDataInterface(device);
        if (intf == null) {
            throw new IOException("No bulk IN endpoint on " + device.getDeviceName());
        }
        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) {
            throw new IOException("Could not open " + device.getDeviceName());
        }
        if (!conn.claimInterface(intf, true)) {
            conn.close();
            throw new IOException("Could not claim interface " + intf.getId() + " of " + device.getDeviceName());
        }
        dataInterface = intf;
        readEndpoint = findBulkIn(intf);
        connection = conn;
    }

    public void close() throws IOException {
        if (connection == null) {
            return;
        }
        connection.releaseInterface(dataInterface);
        connection.close();
        connection = null;
        dataInterface = null;
        readEndpoint = null;
    }

    /**
     * Reads at most dest.length bytes, waiting up to timeoutMillis.
     * Returns the count read, 0 when nothing came in time.
     */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        if (connection == null) {
            throw new IOException("Not open");
        }
        int n = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
        return n < 0 ? 0 : n;
    }

    /** The first interface with a bulk IN endpoint (for CDC devices, the data interface), or null. */
    static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (findBulkIn(intf) != null) {
                return intf;
            }
        }
        return null;
    }

    private static UsbEndpoint findBulkIn(UsbInterface intf) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                return ep;
            }
        }
        return null;
    }
}
