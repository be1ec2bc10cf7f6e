/*
 * Runs as a started Android service that finds a Bluetooth LE heart rate sensor, connects to it
 * over GATT and rebroadcasts each measurement as intents limited to this app's package.
 * onStartCommand queues the last saved device address and starts one of three scan mechanisms.
 * Each address found is added to the devices queue, and connect() tries the queued addresses one
 * at a time. The GATT callback discovers services and either subscribes to the heart rate
 * measurement or closes the connection and moves to the next address. broadcastUpdate parses each
 * measurement into heart rate and RR extras, while three Handler runnables bound the scan time,
 * the discovery time and how long data may stay silent, stopping or restarting the service.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.annotation.TargetApi;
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.movisens.smartgattlib.Characteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeHrService extends Service {
    /**
     * Compared with each characteristic's UUID to choose the heart rate parser in broadcastUpdate
     * and to decide whether setCharacteristicNotification writes the notification descriptor.
     */
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);
    private final static int STATE_DISCONNECTED = 0;
    private final static int STATE_CONNECTING = 1;
    private final static int STATE_CONNECTED = 2;
    /**
     * Intent actions sent by this service: HR_FOUND once the measurement is subscribed,
     * DATA_AVAILABLE for each measurement with EXTRA_DATA, and RR_DATA with its values in
     * RR_DATA_INT.
     */
    public final static String ACTION_GATT_CONNECTED = "com.urbandroid.sleep.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.urbandroid.sleep.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.urbandroid.sleep.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_HR_FOUND = "com.example.bluetooth.le.ACTION_GATT_HR_FOUND";
    public final static String ACTION_DATA_AVAILABLE = "com.urbandroid.sleep.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.urbandroid.sleep.bluetooth.le.EXTRA_DATA";
    public final static String RR_DATA = "com.example.bluetooth.le.RR_DATA";
    public final static String RR_DATA_INT = "com.example.bluetooth.le.RR_DATA_INT";

    private BluetoothManager btManager;
    private BluetoothAdapter btAdapter;
    /**
     * The single open client connection; while it is non-null, connect() will not open another.
     */
    private BluetoothGatt btGatt;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * Time of the last broadcast measurement; dataCheck measures silence from it, and
     * onStartCommand resets it.
     */
    private long lastDataTimestamp = System.currentTimeMillis();

    private Handler handler;
    private boolean scanning = false;
    /**
     * Queue of device addresses waiting to be tried: addDevice drops duplicates, connect() takes
     * from the front and stopScan empties it. A new list is created on every onStartCommand.
     */
    private List<String> devices;
    /**
     * Set once the heart rate characteristic is subscribed, so dataCheck can poll it with an
     * explicit read when notifications stop.
     */
    private BluetoothGattCharacteristic characteristic = null;
    /**
     * First runs 10 minutes after onStartCommand, then every 10 s. Silence between 15 s and 2
     * minutes triggers a read; longer silence restarts the service. E.g. 30 s of silence reads and
     * checks again in 10 s, and 3 minutes restarts.
     */
    private Runnable dataCheck = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            long passed = now - lastDataTimestamp;
            if (passed > 1000 * 15 && passed <= 1000 * 60 * 2) {
                Logger.logInfo("BTLE HR data check no data");
                if (characteristic != null) {
                    readCharacteristic(characteristic);
                }
                // Removing before re-posting keeps a single pending copy of this check.
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000 * 10);
            } else if (passed > 1000 * 60 * 2) {
                handler.removeCallbacks(this);
                // The restart is posted, so it runs on a later pass of the handler's loop. start()
                // applies its own BLE and setting checks, so a disabled setting leaves the service
                // stopped.
                stopSelf();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
					    Logger.logInfo("BTLE HR old data restarting service");
                        BluetoothLeHrService.start(getApplicationContext());
                    }
                });
            } else {
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000 * 10);
            }
        }
    };

    /**
     * Posted 30 s after a GATT connection. If onServicesDiscovered has not removed it by then,
     * this device is dropped and the next queued address is tried.
     */
    private Runnable discoveryFinishedCheck = new Runnable() {
        @Override
        public void run() {
            Logger.logInfo("BTLE discovery timeout");
            disconnectGatt();
            connect();
        }
    };

    /**
     * Calls both disconnect and close to release the client. Nulling btGatt is what allows
     * connect() to open a new connection. It is synchronized with connect() so the two cannot
     * interleave on btGatt.
     */
    private synchronized void disconnectGatt() {
        if (btGatt != null) {
            btGatt.disconnect();
            btGatt.close();
            btGatt = null;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Starts service discovery and arms its 30 s timeout; the results arrive in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.logInfo("BTLE: Connected to GATT server: " + printDev(gatt.getDevice()));
                Logger.logInfo("BTLE: Attempting to start service discovery:" + btGatt.discoverServices());
                Logger.logInfo("BTLE scheduling discovery timeout check");
                handler.postDelayed(discoveryFinishedCheck, 30000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closes the connection and tries the next queued address. If the queue is empty,
                // connect() does nothing, and the service waits for a scan result or a timer.
                Logger.logInfo("BTLE: GATT disconnected: " + printDev(gatt.getDevice()));
                disconnectGatt();
                connect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // A failing status is only logged; the pending discoveryFinishedCheck later moves on
            // to the next device.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                List<BluetoothGattService> services = getSupportedGattServices();

                for (BluetoothGattService service : services) {
                    UUID serviceUUID = service.getUuid();
                    if (com.movisens.smartgattlib.Service.HEART_RATE.equals(serviceUUID)) {

                        Logger.logInfo("BTLE: has HR service: " + printDev(gatt.getDevice()));

                        List<BluetoothGattCharacteristic> gattCharacteristics =
                                service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {

                            UUID charUuid = characteristic.getUuid();
                            if (Characteristic.HEART_RATE_MEASUREMENT.equals(charUuid)) {

                                Logger.logInfo("BTLE: has HR characteristic: " + printDev(gatt.getDevice()));

                                handler.removeCallbacks(discoveryFinishedCheck);

                                // Saving the address puts it at the front of the queue on the next
                                // onStartCommand, so this sensor is tried before any scan result.
                                SharedApplicationContext.getSettings().setLastBtleDeviceAddress(gatt.getDevice().getAddress());

                                setCharacteristicNotification(characteristic, true);

                                BluetoothLeHrService.this.characteristic = characteristic;

                                // stopScan also empties the queue. After a later disconnect,
                                // connect() therefore finds nothing to try, and recovery is left
                                // to dataCheck's restart after 2 minutes of silence.
                                stopScan();
                                broadcastUpdate(ACTION_GATT_HR_FOUND);
                                Logger.logInfo("BTLE: CONNECTED");

                                // The first matching characteristic wins; no further services are
                                // examined.
                                return;
                            }
                        }
                    }
                }

                // Reached on success when no heart rate measurement was found: the timeout is
                // cancelled and this device is dropped for the next one.
                Logger.logInfo("BTLE: no HR service found: " + printDev(gatt.getDevice()));
                 Logger.logInfo("BTLE removing discovery timeout check");
                handler.removeCallbacks(discoveryFinishedCheck);

                disconnectGatt();
                connect();
            } else {
                Logger.logInfo("BTLE: onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            // Both callbacks log only until changeLogged is set after the first 61 measurements.
            if (!changeLogged) Logger.logInfo("BTLE: onCharacteristicRead(), status=" + status);
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications enabled by setCharacteristicNotification land here, while reads
            // requested by dataCheck land in onCharacteristicRead; both are broadcast in the same
            // way.
            if (!changeLogged) Logger.logInfo("BTLE: onCharacteristicChanged()");
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    /**
     * Sends a bare action. setPackage limits delivery to receivers in this app.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The counter counts measurements since the last onStartCommand. Once it passes 60, the
     * per-measurement logs stop; onStartCommand resets both.
     */
    private boolean changeLogged = false;
    private int changeLoggedCounter = 0;

    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());

        // Bit 0 of the flags byte picks a 16-bit or an 8-bit read. The heart rate is always read
        // at offset 1.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // For example, flags 0x00 read the rate as UINT8 at offset 1, while flags 0x01 read it
            // as UINT16 across offsets 1 and 2.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            intent.putExtra(EXTRA_DATA, heartRate);

            final byte[] data = characteristic.getValue();
            // The RR intent is sent only when the value has at least one byte.
            if (data != null && data.length > 0) {
                final StringBuffer stringBuilder = new StringBuffer();
                for (int i = 0; i < data.length; i++) {
                    stringBuilder.append(String.format("%d;", data[i]));
                }
                String rr_data = "";
                // When flag bit 4 is set, every full 2-byte unsigned little-endian pair after the
                // heart rate (1 or 2 bytes) and the energy expended (2 bytes, when bit 3 is set)
                // becomes one RR value, joined by ';'. Flags 0x10 with 6 bytes give e.g.
                // "800;812". Without RR values an empty string is still broadcast.
                int first = ((flag & 0x01) != 0 ? 3 : 2) + ((flag & 0x08) != 0 ? 2 : 0);
                for (int INDX = first; (flag & 0x10) != 0 && INDX+1 < data.length; INDX +=2){
                    Long RR = Long.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, INDX));
                    if (INDX == first){
                        rr_data += RR;
                    }
                    else {
                        rr_data += (";" + RR);
                    }
                }
                // The RR broadcast goes out before the ACTION_DATA_AVAILABLE intent for the same
                // measurement.
                final Intent rrExtra = new Intent(RR_DATA);
                rrExtra.setPackage(getPackageName());
                rrExtra.putExtra(RR_DATA_INT, ""+rr_data);
                sendBroadcast(rrExtra);
            }
        } else {
            // For other characteristics, EXTRA_DATA holds the bytes decoded as a String in the
            // platform charset, then a newline, then a hex dump with two upper-case digits and a
            // space per byte, e.g. byte 10 becomes "0A ".
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data) stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
                if (!changeLogged)
                    Logger.logInfo("BTLE: HR " + new String(data) + "\n" + stringBuilder.toString());
            }
        }
        sendBroadcast(intent);

        // Updated for every characteristic broadcast, including empty values; this timestamp is
        // what dataCheck measures.
        lastDataTimestamp = System.currentTimeMillis();
        changeLoggedCounter++;

        // For example, the 61st call brings the counter to 61, which is greater than 60, so
        // logging stops from the next call.
        if (changeLoggedCounter > 60) changeLogged = true;
    }

    /**
     * Binding inside the process hands back the service instance itself; getService is visible
     * only within this package.
     */
    public class LocalBinder extends Binder {
        BluetoothLeHrService getService() {
            return BluetoothLeHrService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnectGatt();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Stores the manager and adapter in their fields. It returns false when either is missing or
     * the adapter is disabled, and onStartCommand then stops the service.
     */
    public boolean initialize() {
        btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        Logger.logInfo("BTLE: manager init");
        if (btManager == null) {
            Logger.logSevere("BTLE: Unable to initialize BluetoothManager.");
            return false;
        }

        btAdapter = btManager.getAdapter();
        if (btAdapter == null) {
            Logger.logSevere("BTLE: Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (!btAdapter.isEnabled()) {
            Logger.logInfo("BTLE: adapter not enabled");
            return false;
        }

        Logger.logInfo("BTLE: adapter init discovering " + btAdapter.isDiscovering() + " enabled " + btAdapter.isEnabled());

        return true;
    }

    /**
     * Opens at most one connection: only when btGatt is null and the queue is non-empty, using the
     * front address. With autoConnect false it makes a direct attempt, whose outcome arrives in
     * onConnectionStateChange. Every scan callback calls this, so results that arrive while a
     * connection is open stay queued.
     */
    public synchronized boolean connect() {
        if (btAdapter == null) {
            Logger.logWarning("BTLE: BluetoothAdapter not initialized or unspecified address");
            return false;
        }

        if (btGatt == null && hasNextDevice(devices)) {
            final BluetoothDevice device = btAdapter.getRemoteDevice(removeNextDevice(devices));
            btGatt = device.connectGatt(this, false, mGattCallback);
            Logger.logDebug("BTLE: Trying to create a new Gatt connection: " + printDev(device));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is bound to the thread running onCreate, the service's main thread, so every
        // posted runnable runs there.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops scanning, cancels all three timers and closes the connection, so no silence check
        // or scan timeout outlives the service.
        stopScan();
        handler.removeCallbacks(scanTimeoutRunnable);
        handler.removeCallbacks(discoveryFinishedCheck);
        if (discoveryReceiver != null) {
            try {
                unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                Logger.logSevere(e);
            }
        }
        handler.removeCallbacks(dataCheck);
        characteristic = null;
        Logger.logWarning("BTLE: onDestroy()");
        disconnectGatt();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScan() {
        Logger.logInfo("BTLE: stop scan ");
        if (btAdapter != null) {
            try {
                clearDevices(devices);
                scanning = false;
                if (discoveryReceiver != null) {
                    Logger.logInfo("BTLE: cancel discovery");
                    btAdapter.cancelDiscovery();
                    try {
                        unregisterReceiver(discoveryReceiver);
                    } catch (Exception e) {
                        Logger.logSevere(e);
                    }
                    // Nulling the receiver keeps a later call, such as the one in onDestroy, from
                    // cancelling or unregistering again.
                    discoveryReceiver = null;
                } else {
                    if (Environment.isLollipopOrGreater()) {
                        if (btAdapter.getBluetoothLeScanner() != null && lscanCallback != null) {
                            btAdapter.getBluetoothLeScanner().stopScan((ScanCallback) lscanCallback);
                        }
                    } else if (scanCallback != null) {
                        btAdapter.stopLeScan((android.bluetooth.BluetoothAdapter.LeScanCallback) scanCallback);
                    }
                }
            } catch (Exception e) {
                Logger.logSevere(e);
            }
        }
    }

    /**
     * The queue helpers are synchronized on the service, so scan callbacks and connect() see the
     * same queue state.
     */
    private synchronized void clearDevices(List<String> devices) {
        devices.clear();
    }

    private synchronized void addDevice(List<String> devices, String add) {
        if (!devices.contains(add)) devices.add(add);
    }

    private synchronized boolean hasNextDevice(List<String> devices) {
        return devices.size() > 0;
    }

    /**
     * Returns null when the queue is empty; connect() calls it only after hasNextDevice returns
     * true.
     */
    private synchronized String removeNextDevice(List<String> devices) {
        if (hasNextDevice(devices)) {
            return devices.remove(0);
        } else {
            return null;
        }
    }

    private BroadcastReceiver discoveryReceiver;

    /**
     * Formats a device as "address;name" for logs.
     */
    private String printDev(BluetoothDevice device) {
        if (device == null) {
            return "BTLE: Unknown device";
        } else {
            return device.getAddress() + ";" + device.getName();
        }
    }

    /**
     * Hold whichever scan callback onStartCommand created; stopScan casts each back to the type it
     * needs.
     */
    private Object scanCallback = null;
    private Object lscanCallback = null;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.logInfo("BTLE: onStartCommand()");

        // Each start resets the logging counter and replaces the queue, dropping addresses queued
        // by an earlier start.
        changeLogged = false;
        changeLoggedCounter = 0;

        devices = new ArrayList<String>();
        lastDataTimestamp = System.currentTimeMillis();

        // The 10 minute first delay leaves time to scan and connect before silence starts to
        // count.
        handler.removeCallbacks(dataCheck);
        handler.postDelayed(dataCheck, 1000 * 60 * 10);

        if (SharedApplicationContext.getSettings().getLastBtleDeviceAddress() != null) {
            addDevice(devices, SharedApplicationContext.getSettings().getLastBtleDeviceAddress());
        }

        if (initialize()) {

            // One of three scan mechanisms is started: classic discovery with a broadcast
            // receiver, the LE scanner, or the older startLeScan. Each result queues its address
            // and calls connect().
            if (Environment.isMOrGreater()) {
                discoveryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            Logger.logInfo("BTLE: discovery result " + printDev(device));
                            addDevice(devices, device.getAddress());
                            connect();
                        }
                    }
                };

                registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

                Logger.logInfo("BTLE: start discovery");
                btAdapter.startDiscovery();
            } else if (Environment.isLollipopOrGreater() && btAdapter.getBluetoothLeScanner() != null) {
                    lscanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            Logger.logInfo("BTLE: scan result " + printDev(result.getDevice()));
                            addDevice(devices, result.getDevice().getAddress());
                            connect();
                        }

                        @Override
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);
                            Logger.logInfo("BTLE: scan failed " + errorCode);
                        }
                    };
                    Logger.logInfo("BTLE: start scan ");
                    btAdapter.getBluetoothLeScanner().startScan((ScanCallback) lscanCallback);

            } else if (!Environment.isMOrGreater()) {
                // Ask for scan result
                scanCallback =
                        new android.bluetooth.BluetoothAdapter.LeScanCallback() {
                            @Override
                            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                                Logger.logInfo("BTLE: BT found device " + printDev(device));
                                addDevice(devices, device.getAddress());
                                connect();
                            }
                        };
                Logger.logInfo("BTLE: start scan old " + btAdapter.startLeScan((android.bluetooth.BluetoothAdapter.LeScanCallback) scanCallback));
            }
            scanning = true;

            // If the heart rate is not found within 5 minutes, so stopScan was never called, the
            // scan timeout stops the service.
            handler.removeCallbacks(scanTimeoutRunnable);
            handler.postDelayed(scanTimeoutRunnable, 1000 * 60 * 5);

            return START_STICKY;
        } else {
            // With no usable or enabled adapter, START_NOT_STICKY keeps the system from recreating
            // the service.
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Acts only while scanning is true; stopScan clears that flag when a sensor is found.
     */
    private Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                Logger.logInfo("BTLE scan timeout, stopping service");
                stopScan();
                stopSelf();
            }
        }
    };

    /**
     * The read is asynchronous, and its result reaches onCharacteristicRead and is then broadcast.
     * It does nothing without an open connection.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {

        if (btAdapter == null || btGatt == null) {
            Logger.logWarning("BTLE: BluetoothAdapter not initialized");
            return;
        }

        btGatt.readCharacteristic(characteristic);
    }

    /**
     * Enabling the notification locally only routes notifications to the callback. For the heart
     * rate measurement, the client characteristic configuration descriptor is also written with
     * ENABLE_NOTIFICATION_VALUE so the sensor starts sending; other characteristics get only the
     * local flag.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {

        if (btAdapter == null || btGatt == null) {
            Logger.logWarning("BTLE: BluetoothAdapter not initialized");
            return;
        }

        btGatt.setCharacteristicNotification(characteristic, enabled);

        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            Logger.logWarning("BTLE: subscribe to HR caracteristics");
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            btGatt.writeDescriptor(descriptor);
        } else {
            Logger.logWarning("BTLE: NOT subscribing to HR caracteristics");
        }
    }

    /**
     * Returns null without a connection; otherwise returns the services discovered on btGatt.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (btGatt == null) return null;
        return btGatt.getServices();
    }

    /**
     * Starts the service only when the platform check, the BLE feature and the HR setting all
     * pass; otherwise it does nothing. dataCheck also uses it to restart the service.
     */
    public static void start(Context context) {
        if (Environment.isJellyBean43OrGreater() && (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) && SharedApplicationContext.getSettings().isHrBt()) {
            Logger.logInfo("BTLE: start()");
            context.startService(new Intent(context, BluetoothLeHrService.class));
        }

    }

    /**
     * stopService leads to onDestroy, which stops scanning, cancels the timers and closes the
     * connection.
     */
    public static void stop(Context context) {
        // Not gated by the HR setting, so a service started before the setting was turned off
        // still stops.
        if (Environment.isJellyBean43OrGreater() && (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE))) {
            Logger.logInfo("BTLE: stop()");
            context.stopService(new Intent(context, BluetoothLeHrService.class));
        }
    }



}
