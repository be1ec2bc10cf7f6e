/*
 * Fills two caller-supplied lists in step with the names and addresses of bonded Bluetooth
 * devices, leaving out devices whose major class is computer or phone.
 */
package com.zalvadex.stresslocatorcommon.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Set;

public class BluetoothDeviceUtils {

    private BluetoothDeviceUtils() {
    }

    public static void populateDeviceLists(BluetoothAdapter bluetoothAdapter, List<String> listNames, List<String> listAddreses) {
        // Discovery is stopped before the bonded set is read.
        bluetoothAdapter.cancelDiscovery();

        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice dev : bondedDevices) {
            BluetoothClass bluetoothClass = dev.getBluetoothClass();
            // Bonded devices that report no class are left out, as well as computers and phones.
            if (bluetoothClass != null) {
                int devClass = bluetoothClass.getMajorDeviceClass();
                //skip computers and phones
                if ((devClass != BluetoothClass.Device.Major.COMPUTER) && (devClass != BluetoothClass.Device.Major.PHONE)) {
                    // Address and name are appended together, so index i in both lists refers to
                    // the same device; the lists are appended to, not cleared first.
                    listAddreses.add(dev.getAddress());
                    listNames.add(dev.getName());
                }
            }
        }
    }

}
