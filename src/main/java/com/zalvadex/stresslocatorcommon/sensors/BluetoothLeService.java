/*
 * Connects a BLE oximeter and turns its notifications into broadcasts. onStartCommand either
 * connects the device address saved by an earlier run or starts a scan, and connect stops that
 * scan. Once connected, onServicesDiscovered finds the Berry data service, saves its address and
 * subscribes to the receive characteristic, and onCharacteristicChanged broadcasts each packet.
 * btGatt is the shared connection: set in connect and cleared on disconnect or onDestroy, and null
 * means no link, which write checks.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The BLE pulse oximeter: connects the oximeter that advertises the Berry data service (its UUIDs
 * are in BluetoothLeHrServicePN), subscribes to its receive characteristic and broadcasts every
 * notified packet as ACTION_SPO2_DATA_AVAILABLE, which ChartsActivity parses with its
 * PackageParser. write sends to a characteristic (PackageParser.modifyBluetoothName).
 */
public class BluetoothLeService extends Service {
    /**
     * setPackage on each broadcast limits delivery to receivers inside this app.
     */
    public final static String ACTION_SPO2_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_SPO2_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    private BluetoothAdapter btAdapter;
    private BluetoothGatt btGatt;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Only a result that arrives while btGatt is null connects, so results already queued
            // after the first one do not open a second connection.
            if (btGatt == null) connect(result.getDevice());
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts only after the link is up; its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.logInfo("BLE oximeter: disconnected");
                gatt.close();
                btGatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(BluetoothLeHrServicePN.BERRY_UUID_SERVICE_DATA);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) return;
            // The address is stored only when the Berry service is present, so the next start
            // connects to this device directly without scanning.
            SharedApplicationContext.getSettings().setLastBtleDeviceAddress(gatt.getDevice().getAddress());
            BluetoothGattCharacteristic receive = service.getCharacteristic(BluetoothLeHrServicePN.BERRY_UUID_CHARACTER_RECEIVE);
            if (receive != null) {
                // Enabling notification locally is not enough: writing ENABLE_NOTIFICATION_VALUE
                // to the client configuration descriptor makes the device start sending.
                gatt.setCharacteristicNotification(receive, true);
                BluetoothGattDescriptor descriptor = receive.getDescriptor(BluetoothLeHrServicePN.BERRY_UUID_CLIENT_CHARACTER_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Packets from other characteristics are dropped. The raw bytes go out unparsed as
            // EXTRA_DATA.
            if (BluetoothLeHrServicePN.BERRY_UUID_CHARACTER_RECEIVE.equals(characteristic.getUuid())) {
                Intent intent = new Intent(ACTION_SPO2_DATA_AVAILABLE);
                intent.setPackage(getPackageName());
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                sendBroadcast(intent);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = manager == null ? null : manager.getAdapter();
        // Without an adapter or with Bluetooth off, the service stops itself and START_NOT_STICKY
        // keeps the system from restarting it.
        if (btAdapter == null || !btAdapter.isEnabled()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String last = SharedApplicationContext.getSettings().getLastBtleDeviceAddress();
        if (last != null) {
            connect(btAdapter.getRemoteDevice(last));
        } else if (btAdapter.getBluetoothLeScanner() != null) {
            btAdapter.getBluetoothLeScanner().startScan(scanCallback);
        }
        // START_STICKY lets the system restart the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    private void connect(BluetoothDevice device) {
        if (btAdapter.getBluetoothLeScanner() != null) btAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        Logger.logInfo("BLE oximeter: connecting " + device.getAddress());
        // autoConnect false makes a direct connection attempt rather than waiting for the device
        // to appear.
        btGatt = device.connectGatt(this, false, gattCallback);
    }

    /**
     * Returns false with no connection or a null characteristic. Otherwise it returns
     * writeCharacteristic's result, which says only whether the write was started.
     */
    public boolean write(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (btGatt == null || characteristic == null) return false;
        characteristic.setValue(data);
        return btGatt.writeCharacteristic(characteristic);
    }

    @Override
    public void onDestroy() {
        if (btGatt != null) {
            btGatt.disconnect();
            btGatt.close();
            btGatt = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void start(Context context) {
        context.startService(new Intent(context, BluetoothLeService.class));
    }
}
