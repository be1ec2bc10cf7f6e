/*
 * Runs an Android service that finds a nearby heart-rate or pulse-oximeter sensor, connects to it,
 * and rebroadcasts its readings inside the app as "ACTION_EXTRA_DATA_UPDATE" intents.
 * onStartCommand seeds a candidate list with the last saved device address, then starts a scan or
 * discovery that appends every device it finds and calls connect(). connect() opens a GATT
 * connection to one candidate at a time, and the GATT callback either subscribes to a heart-rate
 * or oximeter characteristic or disconnects and tries the next candidate. Readings flow through
 * broadcastUpdate or readFromSocket, both of which refresh lastDataTimestamp. The dataCheck
 * watchdog on the shared Handler polls the socket, re-reads the characteristic, or restarts the
 * service when data goes stale.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zalvadex.stresslocatorcommon.model.OximeterData.DataParser;
import com.zalvadex.stresslocatorcommon.model.OximeterData.PackageParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bound and started service that also receives parsed oximeter values as the PackageParser
 * listener. Its state is shared between the main-thread Handler, GATT and scan callbacks, and
 * background AsyncTasks, and the device-list helpers, connect() and disconnectGatt() lock on the
 * service instance.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeHrServicePN extends LoggingService implements PackageParser.OnDataChangeListener{



    /**
     * UI progress broadcasts: DEVICE is sent from connect() with the device name or address in
     * EXTRA_DEVICE, START from onCreate and END from onDestroy.
     */
    public static final String ACTION_BT_UI_DEVICE = "com.urbandroid.sleep.ACTION_BT_UI_DEVICE";
    public static final String ACTION_BT_UI_START = "com.urbandroid.sleep.ACTION_BT_UI_START";
    public static final String ACTION_BT_UI_END = "com.urbandroid.sleep.ACTION_BT_UI_END";
    public static final String EXTRA_DEVICE = "device";

    // Adverticing service UUID
    public final static UUID BERRY_UUID_SERVICE_DATA = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");

    // Received data UUID
    public final static UUID BERRY_UUID_CHARACTER_RECEIVE = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");

    // Change BLE name
    public final static UUID BERRY_UUID_MODIFY_BT_NAME = UUID.fromString("00005343-0000-1000-8000-00805F9B34FB");

    // Description service UUID
    public final static UUID BERRY_UUID_CLIENT_CHARACTER_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final static int BERRY_MESSAGE_OXIMETER_PARAMS	    = 0x07d3;
    public final static int BERRY_MESSAGE_OXIMETER_WAVE 		= 0x07d4; // Wave Data


    public final static UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);

    /**
     * Watchdog periods in milliseconds: 10 s while only a GATT source may exist, and 1 s once an
     * oximeter socket is held or a characteristic has been subscribed.
     */
    private final static int DATA_POLL_RATE = 10 * 1000;
    private final static int DATA_POLL_RATE_OXIMETER = 1 * 1000;
    /**
     * Created lazily by the first package from dataParser; dataParser exists only after the
     * oximeter data characteristic is found and is nulled in onDestroy.
     */
    private PackageParser packageParser;
    private DataParser dataParser;


    /**
     * Kept so onDestroy can turn notifications off on the same characteristic it turned on.
     */
    private BluetoothGattCharacteristic spo2Characteristics;

    /**
     * True as soon as an RFCOMM socket has been created, even before it is connected, which
     * switches dataCheck to the 1 s period.
     */
    private boolean hasOximeter() {
        return btSocket != null;
    }

    @Override
    public void onSpO2WaveChanged(long now) {

    }

    /**
     * Parsed SpO2 values are only logged here; the SpO2 broadcast comes from readFromSocket
     * instead.
     */
    @Override
    public void onSpO2ParamsChanged() {

        Logger.logInfo("BTLE: SPO2 " + packageParser.getOxiParams().getSpo2());
    }


    /**
     * stopSelf runs first, and the posted start() runs later on the Handler thread, so the new
     * start request is issued only after this one finishes. start() does nothing unless the
     * settings still enable HR or oximeter.
     */
    private void restart() {

        stopSelf();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.logInfo("BTLE HR old data restarting service");
                BluetoothLeHrServicePN.start(getApplicationContext());
            }
        });

    }



    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private Handler handler;

    /**
     * Watchdog that reschedules itself on every run. It polls the oximeter socket, re-requests the
     * GATT characteristic when data is slightly stale, and restarts the service when data is very
     * stale.
     */
    private Runnable dataCheck = new Runnable() {
        @Override
        public void run() {

            // Age of the newest reading in milliseconds. Only broadcastUpdate, readFromSocket and
            // onStartCommand reset lastDataTimestamp.
            long dataage = System.currentTimeMillis() - lastDataTimestamp;

            // Reading a socket stream blocks, so it runs on an AsyncTask and not on the Handler
            // thread.
            if (btSocket != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        readFromSocket(btSocket);
                        return null;
                    }
                }.execute();
            }

            // Removing first keeps at most one pending dataCheck, because other code also posts it
            // when a device is found.
            handler.removeCallbacks(this);
            handler.postDelayed(this, hasOximeter() ? DATA_POLL_RATE_OXIMETER : DATA_POLL_RATE);


            // Example: an age of 30 000 ms falls in the 15 s to 2 min window and triggers one
            // read. An age of 150 000 ms exceeds 120 000 ms and triggers a restart. An age of 10
            // 000 ms does nothing.
            if (dataage > (15 * 1000l) && dataage <= (2 * 60 * 1000l)) {
                Logger.logInfo("BTLE HR data check no data");
                if (characteristic != null) {

                    // read one more time
                    readCharacteristic(characteristic);
                }
            } else if (dataage > (2 * 60 * 1000l)) {

                Logger.logInfo("BTLE HR no data " + dataage + " last TS " + lastDataTimestamp);
                // Cancels the run posted just above so the stopped service leaves no watchdog
                // pending.
                handler.removeCallbacks(this);
                restart();

            }
        }

    };


    /**
     * Posted 30 s after a GATT connection. It fires only if onServicesDiscovered has not cancelled
     * it, and it drops that device so connect() moves on to the next candidate.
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
     * Candidate addresses, tried in insertion order. The list is replaced on each onStartCommand
     * and emptied by stopScan once a sensor is chosen.
     */
    private List<String> devices;


    private BluetoothAdapter btAdapter;


    private BluetoothManager btManager;

    private BluetoothSocket btSocket;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private BluetoothGatt btGatt;

    private int mConnectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Starts at construction time, so the first staleness check measures from service creation or
     * start.
     */
    private long lastDataTimestamp = System.currentTimeMillis();

    /**
     * True between the start of scanning and stopScan; scanTimeoutRunnable acts only while it is
     * true.
     */
    private boolean scanning = false;

    /**
     * The subscribed heart-rate measurement characteristic that dataCheck re-reads; it stays null
     * for oximeter-only connections.
     */
    private BluetoothGattCharacteristic characteristic = null;

    /**
     * GATT events arrive on a binder thread, not the Handler thread, which is why timers are
     * posted through the handler.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            // Discovery is started on btGatt, the connection connect() just opened. The 30 s
            // timeout is scheduled whether or not discoverServices reported success.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                Logger.logInfo("BTLE: Connected to GATT server: " + printDev(gatt.getDevice()));

                Logger.logInfo("BTLE: Attempting to start service discovery:" +
                        btGatt.discoverServices());

                Logger.logInfo("BTLE scheduling discovery timeout check");

                // discovery timeout 30 seconds
                handler.postDelayed(discoveryFinishedCheck, 30 * 1000);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                Logger.logInfo("BTLE: GATT disconnected: " + printDev(gatt.getDevice()));

                // On disconnect, a device whose lower-cased name matches one of the three oximeter
                // names is treated as a serial-port oximeter. Any other device is dropped in
                // favour of the next candidate.
                if (gatt.getDevice().getName() != null &&
                        ("stresslocator".equals(gatt.getDevice().getName().toLowerCase())||
                        gatt.getDevice().getName().toLowerCase().startsWith("berrymed")||
                        gatt.getDevice().getName().toLowerCase().equals("pulse oximeter"))) {


                    Logger.logInfo("BTLE: Found Oximeter");

                    // serial port profile UUID
                    final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    try {
                        // The socket is created unconnected. The first readFromSocket call from
                        // dataCheck finds it disconnected and connects it, and later polls read
                        // from it.
                        btSocket = gatt.getDevice().createInsecureRfcommSocketToServiceRecord(uuid);
                        SharedApplicationContext.getSettings().setLastBtleDeviceAddress(gatt.getDevice().getAddress());
                        Logger.logInfo("BTLE: Oximeter connected");
                        handler.removeCallbacks(dataCheck);
                        // The first socket poll runs 1 s later and then repeats every 1 s because
                        // hasOximeter() is now true.
                        handler.postDelayed(dataCheck, DATA_POLL_RATE_OXIMETER);
                        // Stopping the scan also clears the candidate list, so no further devices
                        // are tried.
                        stopScan();
                    } catch (IOException e) {
                        Logger.logSevere(e);
                    }
                }else {
                    // btGatt must be null before connect() will open a connection to the next
                    // candidate.
                    disconnectGatt();
                    connect();
                }

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Uses btGatt's service list, which is filled once discovery succeeds.
                for (BluetoothGattService service : getSupportedGattServices()) {


                    if (com.movisens.smartgattlib.Service.HEART_RATE.equals(service.getUuid())) {
                        Logger.logInfo("BTLE: has HR service: " + printDev(gatt.getDevice()));
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            final UUID uuid = characteristic.getUuid();
                            if (com.movisens.smartgattlib.Characteristic.HEART_RATE_MEASUREMENT.equals(uuid)) {
                                Logger.logInfo("BTLE: has HR characteristic: " + printDev(gatt.getDevice()));
                                // Cancelling the timeout keeps this connection; otherwise
                                // discoveryFinishedCheck would close it after 30 s.
                                handler.removeCallbacks(discoveryFinishedCheck);
                                SharedApplicationContext.getSettings().setLastBtleDeviceAddress(gatt.getDevice().getAddress());

                                setCharacteristicNotification(characteristic, true);
                                // Stored in the field so dataCheck can request a fresh read when
                                // notifications stop.
                                BluetoothLeHrServicePN.this.characteristic = characteristic;
                                handler.removeCallbacks(dataCheck);
                                handler.postDelayed(dataCheck, DATA_POLL_RATE_OXIMETER);
                                stopScan();
                                return;
                            }
                        }
                    } else if (service.getUuid().equals(BERRY_UUID_SERVICE_DATA)){

                        Logger.logInfo("BTLE: found BERRY service ");

                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                            if(characteristic.getUuid().equals(BERRY_UUID_CHARACTER_RECEIVE)){

                                spo2Characteristics = characteristic;

                                SharedApplicationContext.getSettings().setLastBtleDeviceAddress(gatt.getDevice().getAddress());
                                // Raw notification bytes go into dataParser via broadcastUpdate.
                                // Each complete package is passed to packageParser, whose
                                // callbacks land in onSpO2WaveChanged and onSpO2ParamsChanged.
                                dataParser = new DataParser(DataParser.Protocol.BCI, new DataParser.onPackageReceivedListener() {
                                    @Override
                                    public void onPackageReceived(int[] data) {
                                        // Created on the first package only, then reused for every
                                        // later package.
                                        if (packageParser == null) {
                                            packageParser = new PackageParser(BluetoothLeHrServicePN.this);
                                        }
                                        packageParser.parse(data);
                                    }
                                });
                                dataParser.start();
                                setCharacteristicNotification(characteristic, true);
                                // The descriptor is written here explicitly because
                                // setCharacteristicNotification writes the client configuration
                                // descriptor only for the heart-rate UUID.
                                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BERRY_UUID_CLIENT_CHARACTER_CONFIG);
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                btGatt.writeDescriptor(descriptor);
                                Logger.logInfo("BTLE: found BERRY DATA characteristics");
                                // Like the HR branch, this keeps the GATT open.
                                handler.removeCallbacks(discoveryFinishedCheck);
                                stopScan();
                                return;
                            }
                        }
                    }
                }

                // Reached whenever no HR measurement or oximeter data characteristic returned early
                // above.
                Logger.logInfo("BTLE: no HR service found: " + printDev(gatt.getDevice()));
                Logger.logInfo("BTLE removing discovery timeout check");
                handler.removeCallbacks(discoveryFinishedCheck);
                // Closing this GATT and nulling it lets connect() move to the next address in the
                // candidate list; if the list is empty, nothing more happens until a scan adds
                // one.
                disconnectGatt();
                connect();
            } else {
                // A failed discovery leaves the 30 s discoveryFinishedCheck pending, and that
                // check moves on to the next device.
                Logger.logInfo("BTLE: onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Log lines are suppressed after the first 61 updates; see changeLoggedCounter.
            if (!changeLogged)
                Logger.logInfo("BTLE: onCharacteristicRead(), status=" + status);
            // Read responses, such as those requested by dataCheck, are handled the same way as
            // notifications.
            broadcastUpdate("ACTION_EXTRA_DATA_UPDATE", characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (!changeLogged)
                Logger.logInfo("BTLE: onCharacteristicChanged()");

            broadcastUpdate("ACTION_EXTRA_DATA_UPDATE", characteristic);
        }
    };

    /**
     * Unlike the two-argument form, this sends the intent without restricting it to this app's
     * package.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Throttles per-reading logs. Both fields are reset in onStartCommand, and the counter
     * increments on every GATT update.
     */
    private boolean changeLogged = false;
    private int changeLoggedCounter = 0;

    /**
     * Decodes one characteristic value into a heart rate and broadcasts it if plausible. Every
     * call refreshes lastDataTimestamp, including oximeter bytes and out-of-range values, which is
     * what keeps the dataCheck watchdog quiet.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        // Limits delivery to receivers in this app.
        intent.setPackage(getPackageName());

        int hr = -1;
        // This is special handling for the Heart Rate Measurement profile.
        int format = -1;
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {

            // parsing for the heart rate measurement characteristic is performed
            // according to the Bluetooth specification (HRM.SPEC_V10):
            //
            // 		HR Flags: 8uint, AA bit suggests a 16-bit value
            // 		Bit 0: 1=16-bit value
            //		Bit 1-2: 1=sensor detected
            //      Bit 3: 1=energy expended present
            //      Bits 4-5: 0=RR interval absent, 1=RR interval present
            //      Bits 6-7: unused
            format = ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) & 0x01) != 0) ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;

            // Example: bytes 0x00 0x48 have flag bit 0 clear, so the value is read as UINT8 at
            // offset 1, giving 72. With flags 0x01 the value is read as UINT16 from offsets 1 and
            // 2.
            hr = characteristic.getIntValue(format, 1);
            if (!changeLogged) Logger.logInfo("BTLE: HR " + hr);

            intent.putExtra("EXTRA_DATA_HR", hr);
        } else if (characteristic.getUuid().equals(BERRY_UUID_CHARACTER_RECEIVE)){

            // The bytes go to the DataParser; hr stays -1, so nothing is broadcast for them here.
            byte[] data = characteristic.getValue();
            // After onDestroy nulls dataParser, late notifications are dropped here.
            if (dataParser != null) dataParser.add(data);

        }
        else {
            try {
                byte[] data = characteristic.getValue();
                if (data != null && data.length > 0) {
                    // The hex dump is built only for the log line below.
                    final StringBuilder stringBuilder = new StringBuilder(data.length);

                    for (byte byteChar : data)
                        stringBuilder.append(String.format("%02X ", byteChar));

                    // Other characteristics are treated as ASCII digits; for example, bytes "72"
                    // give 72. Non-numeric text throws NumberFormatException, which is logged, and
                    // hr stays -1.
                    hr = Integer.parseInt(new String(data));
                    intent.putExtra("EXTRA_DATA_HR", hr);

                    if (!changeLogged)
                        Logger.logInfo("BTLE: HR " + new String(data) + "\n" + stringBuilder.toString());

                }
            } catch (NumberFormatException e) {
                Logger.logSevere(e);
            }
        }
        // Only values from 20 to 250 inclusive are broadcast; for example, 15 or 300 is silently
        // dropped.
        if (hr != -1 && hr >= 20 && hr <= 250) {
            sendBroadcast(intent);
        }
        // Updated even when nothing was broadcast.
        lastDataTimestamp = System.currentTimeMillis();

        changeLoggedCounter++;
        // The counter passes 60 on the 61st call, after which logging stops until the next
        // onStartCommand.
        if (changeLoggedCounter > 60) changeLogged = true;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Gives same-process clients that bind to the service direct access to it.
     */
    public class LocalBinder extends Binder {
        BluetoothLeHrServicePN getService() {
            return BluetoothLeHrServicePN.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only the GATT connection is closed here; scanning, the socket and the timers keep
        // running until onDestroy.
        disconnectGatt();
        return super.onUnbind(intent);
    }

    /**
     * Caches btManager and btAdapter. It returns false when either is unavailable or Bluetooth is
     * turned off, and onStartCommand then stops the service without restart.
     */
    @SuppressLint("MissingPermission")
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.

        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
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

    @SuppressLint("MissingPermission")
    public synchronized boolean connect() {
        if (btAdapter == null) {
            Logger.logWarning(
                    "BTLE: BluetoothAdapter not initialized or unspecified address");
            return false;
        }

        // Try the next candidate device.
        if (btGatt == null && hasNextDevice(devices)) {

            // removeNextDevice takes the list head, so the saved last address, added first in
            // onStartCommand, is tried before scan results.
            final BluetoothDevice device = btAdapter.getRemoteDevice(removeNextDevice(devices));

            // Tells the UI which device is being tried, using the address when the name is
            // unknown.
            Intent intent = new Intent(ACTION_BT_UI_DEVICE);
            intent.putExtra(EXTRA_DEVICE, device.getName() != null ? device.getName() : device.getAddress());
            sendBroadcast(intent);
            // autoConnect is false, so this is a direct connection attempt. Results arrive in
            // mGattCallback.
            btGatt = device.connectGatt(this, false, mGattCallback);

            Logger.logDebug("BTLE: Trying to create a new Gatt connection: " + printDev(device));
            return true;
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the thread running onCreate, so every posted Runnable runs on that thread's
        // looper.
        handler = new Handler();
        sendBroadcast(new Intent(ACTION_BT_UI_START));
    }

    @Override
    public void onDestroy() {
        // Cancels scanning and timers first so no callback starts a new connection while the
        // service is torn down.
        super.onDestroy();
        sendBroadcast(new Intent(ACTION_BT_UI_END));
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

        // Notifications are switched off before disconnectGatt, because
        // setCharacteristicNotification does nothing once btGatt is null.
        if (dataParser != null) {
            dataParser.stop();
            dataParser = null;
            setCharacteristicNotification(spo2Characteristics, false);
        }

        handler.removeCallbacks(dataCheck);
        characteristic = null;

        Logger.logWarning("BTLE: onDestroy()");
        disconnectGatt();
        // The socket is closed only when it is connected; the reference is cleared in both cases.
        if (btSocket != null && btSocket.isConnected()) {
            try {
                btSocket.close();
            } catch (IOException e) {
                Logger.logSevere(e);
            }
        }
        btSocket = null;
    }

    /**
     * Synchronized with connect(), so a GATT is never opened and closed at the same moment. After
     * closing, btGatt is null, which lets connect() start the next one.
     */
    private synchronized void disconnectGatt() {
        if (btGatt != null) {
            btGatt.disconnect();
            btGatt.close();
            btGatt = null;
        }
    }


    private BroadcastReceiver discoveryReceiver;
    private Object scanCallback = null;
    private Object lscanCallback = null;
    /**
     * Posted 5 minutes after onStartCommand. If no sensor has been chosen by then (stopScan not
     * yet called), the scan and the whole service are stopped.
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

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScan() {
        Logger.logInfo("BTLE: stop scan ");

        if (btAdapter == null) return;

        try {

            // Emptying the list stops connect() from trying further devices after one has been
            // chosen.
            clearDevices(devices);
            scanning = false;

            // A non-null receiver means classic discovery was used. The receiver is nulled so a
            // second stopScan, or onDestroy, does not unregister it twice.
            if (discoveryReceiver != null) {

                Logger.logInfo("BTLE: cancel discovery");
                btAdapter.cancelDiscovery();
                try {
                    unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {
                    Logger.logSevere(e);
                }
                discoveryReceiver = null;
            } else {

                if (Environment.isLollipopOrGreater()) {

                    if (btAdapter.getBluetoothLeScanner() != null && lscanCallback != null) {
                        btAdapter.getBluetoothLeScanner().stopScan((ScanCallback) lscanCallback);

                    }

                } else if (scanCallback != null)
                    btAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
            }
        } catch (Exception e) {
            Logger.logSevere(e);
        }

    }

    /**
     * These helpers lock on the service instance because scan callbacks, GATT callbacks and
     * Handler tasks all touch the list.
     */
    private synchronized void clearDevices(List<String> devices) {
        devices.clear();
    }

    /**
     * Duplicates are ignored, so a device reported many times by a scan is queued once.
     */
    private synchronized void addDevice(List<String> devices, String address) {
        if (!devices.contains(address)) {
            devices.add(address);
        }
    }

    private synchronized boolean hasNextDevice(List<String> devices) {
        return devices.size() > 0;

    }

    /**
     * Returns null on an empty list; connect() checks hasNextDevice first, so it does not receive
     * null.
     */
    private synchronized String removeNextDevice(List<String> devices) {
        if (hasNextDevice(devices)) {
            return devices.remove(0);
        }
        return null;
    }

    /**
     * Log label as address;name, with a fixed text for a null device.
     */
    private String printDev(BluetoothDevice device) {
        if (device == null) return "Unknown device";
        return device.getAddress() + ";" + device.getName();
    }

    /**
     * Resets counters and the candidate list, arms a first dataCheck 10 minutes out, and starts
     * the search. When initialization fails the service stops with START_NOT_STICKY; otherwise it
     * returns START_STICKY with a 5-minute scan timeout.
     */
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfo("BTLE: onStartCommand()");
        changeLogged = false;
        changeLoggedCounter = 0;
        // The new list replaces the old one for all callbacks, since they read the field and do
        // not keep a copy.
        devices = new ArrayList<String>();

        lastDataTimestamp = System.currentTimeMillis();
        handler.removeCallbacks(dataCheck);
        // The first staleness check is delayed 10 minutes to give scanning and connection time to
        // work.
        handler.postDelayed(dataCheck, 10 * 60 * 1000l);

        // The saved device goes in first, so it is connected to before any scan result.
        if (SharedApplicationContext.getSettings().getLastBtleDeviceAddress() != null)
            addDevice(devices, SharedApplicationContext.getSettings().getLastBtleDeviceAddress());


        if (!initialize()) {

            stopSelf();
            return START_NOT_STICKY;
        }

        // Marshmallow and newer use classic discovery instead of LE scanning
        if (!Environment.isMOrGreater() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // LE scanning is used only below Marshmallow on devices with the BLE feature. Lollipop
            // and newer use the BluetoothLeScanner API; older releases use the adapter's legacy LE
            // scan.
            if (Environment.isLollipopOrGreater() && btAdapter.getBluetoothLeScanner() != null) {

                lscanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        Logger.logInfo("BTLE: scan result " + printDev(result.getDevice()));
                        // Each result is queued and connect() is called. connect() returns without
                        // acting while another GATT connection is open.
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
                scanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi,
                                         byte[] scanRecord) {
                        Logger.logInfo("BTLE: BT found device " + printDev(device));
                        addDevice(devices, device.getAddress());
                        connect();
                    }
                };
                Logger.logInfo("BTLE: start scan old " + btAdapter.startLeScan((BluetoothAdapter.LeScanCallback) scanCallback));
            }

        } else {
            // Marshmallow and newer, or devices without the BLE feature, use classic discovery.
            // Found devices arrive as ACTION_FOUND broadcasts and are queued the same way.
            discoveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice scannedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        Logger.logInfo("BTLE: discovery result " + printDev(scannedDevice));
                        addDevice(devices, scannedDevice.getAddress());
                        connect();
                    }
                }
            };

            registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            Logger.logInfo("BTLE: start discovery");
            btAdapter.startDiscovery();

        }

        // Set after the search starts so that stopScan and scanTimeoutRunnable see an active
        // search.
        scanning = true;


        handler.removeCallbacks(scanTimeoutRunnable);
        // Replaces any earlier timeout so repeated start commands keep one 5-minute deadline.
        handler.postDelayed(scanTimeoutRunnable, 5 * 60 * 1000l);

        // Returning START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Asks the GATT server for the current value; the answer arrives in onCharacteristicRead. It
     * does nothing when no connection is open.
     */
    @SuppressLint("MissingPermission")
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (btAdapter == null || btGatt == null) {
            Logger.logWarning("BTLE: BluetoothAdapter not initialized");
            return;
        }
        btGatt.readCharacteristic(characteristic);
    }

    /**
     * Turns local notification delivery on or off for the characteristic, and for the heart-rate
     * measurement UUID also writes the remote client configuration descriptor. Other
     * characteristics need their own descriptor write by the caller.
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
        }else {

            Logger.logWarning("BTLE: NOT subscribing to HR caracteristics");
        }
    }

    /**
     * Reads one oximeter package from the serial socket and broadcasts its heart rate and SpO2. An
     * unconnected socket is connected instead, so the read happens on the next poll. IOExceptions
     * end the attempt without a broadcast.
     */
    private void readFromSocket(BluetoothSocket socket) {
        if (socket == null) return;

        try {
            if (socket.isConnected()) {

                InputStream is = socket.getInputStream();
                byte[] buffer = new byte[1024];
                int bytesRead;
                int counter = 0;

                List<Float> hrVals = new ArrayList<>();
                List<Float> spO2Vals = new ArrayList<>();

                boolean startRead = false;
                int i = 0;
                int packageReadStatus = 0;
                // Keeps reading chunks of up to 1024 bytes until one SpO2 byte has been taken
                // (counter > 0) or read returns -1 at end of stream.
                do {

                    bytesRead = is.read(buffer, 0, buffer.length);
                    for (i = 0; i < bytesRead && i < buffer.length; i++) {

                        // a byte with the high bit set starts a package
                        if ((buffer[i] & 0x80) == 0x80) {

                            // The header byte itself carries no value; the bytes after it are
                            // counted from here.
                            startRead = true;
                            continue;
                        }

                        // The first byte after a header resets the position to 1, so a new header
                        // in mid-package restarts counting.
                        if (startRead) packageReadStatus = 1;


                        if (packageReadStatus > 0) {

                            // Trace: header H, then bytes b1, b2, b3, b4, b5 take positions 2, 3,
                            // 4, 5 and 6. So b3 is the heart rate, b4 is SpO2, and b5 ends the
                            // package.
                            switch (++packageReadStatus) {

                                case 4:

                                    // Only the low 7 bits are used, so the value ranges from 0 to
                                    // 127 before the range check.
                                    int hr = (buffer[i] & 0x7F);

                                    if (hr >= 20 && hr <= 250) {

                                        hrVals.add((float) hr);
                                    }

                                    break;

                                case 5:

                                    int spO2Val = (buffer[i] & 0x7F);

                                    if (spO2Val >= 0 && spO2Val <= 100) {
                                        spO2Vals.add((float) spO2Val);
                                    }


                                    // Counting SpO2 bytes is what ends the outer read loop.
                                    counter++;
                                    break;

                            }

                            // package complete, stop reading this buffer
                            if (packageReadStatus > 5) {
                                // Leaves the byte loop once the package is complete; the outer
                                // loop then exits because counter is positive.
                                break;
                            }
                        }

                        // Cleared after each data byte so only the byte right after a header
                        // resets the position.
                        startRead = false;


                    }

                } while (counter <= 0 && bytesRead >= 0);


                Intent intent = new Intent("ACTION_EXTRA_DATA_UPDATE");
                intent.setPackage(getPackageName());
                // The last values read go out, under the same HR extra as the GATT readings.
                if (!hrVals.isEmpty()) intent.putExtra("EXTRA_DATA_HR", hrVals.get(hrVals.size() - 1).intValue());
                if (!spO2Vals.isEmpty()) intent.putExtra("EXTRA_DATA_SPO2", spO2Vals.get(spO2Vals.size() - 1).intValue());

                // Sent even when neither list has a value, and the data timestamp is refreshed
                // either way.
                sendBroadcast(intent);

                lastDataTimestamp = System.currentTimeMillis();

            } else {
                Logger.logInfo("BTLE: Oximeter socket not connected");
                socket.connect();
            }
        } catch (IOException e) {

        }
    }

    /**
     * Returns null when no GATT connection is open.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (btGatt == null) return null;

        return btGatt.getServices();
    }

    /**
     * Starts the service only on Android 4.3 or newer, and only when the settings enable a
     * Bluetooth heart-rate sensor or an oximeter.
     */
    public static void start(Context context) {

        if (Environment.isJellyBean43OrGreater() && (SharedApplicationContext.getSettings().isHrBt() || SharedApplicationContext.getSettings().isOximeter())) {
            Logger.logInfo("BTLE: start()");
            context.startService(new Intent(context, BluetoothLeHrServicePN.class));
        }
    }

    /**
     * Stopping runs onDestroy, which closes the GATT connection and the socket and cancels every
     * timer.
     */
    public static void stop(Context context) {
        if (Environment.isJellyBean43OrGreater()) {
            Logger.logInfo("BTLE: stop()");
            context.stopService(new Intent(context, BluetoothLeHrServicePN.class));
        }
    }




}
