/*
 * Runs an Android service that scans over Bluetooth LE for devices named "HC-08" and connects to
 * the first match over GATT. After service discovery, it enables notifications on either the
 * standard heart rate measurement characteristic or the serial module characteristic, and stops
 * the scan. Each notified or read value comes back through the GATT callback and goes out as a
 * broadcast limited to this app's package: heart rate readings are parsed into a beats value plus
 * a separate RR-interval broadcast, and other characteristics are sent as text. Clients bind
 * through LocalBinder to call connect, write and the other methods. Unbinding or destroying the
 * service closes the GATT client.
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
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.zalvadex.stresslocatorcommon.utils.Log;
import com.movisens.smartgattlib.Characteristic;

import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeHrServiceSerial extends Service {



    /**
     * Holds the serial module characteristic once discovery finds it, and stays null until then.
     * write() sends only through it, and close() clears it.
     */
    public BluetoothGattCharacteristic characteristic=null;


    /**
     * Intent actions for the broadcasts sent by broadcastUpdate. ACTION_GATT_HR_FOUND is sent both
     * when a heart rate characteristic is found and when a serial characteristic is found.
     */
    public final static String ACTION_GATT_CONNECTED           = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED        = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_HR_FOUND            = "com.example.bluetooth.le.ACTION_GATT_HR_FOUND";
    public final static String ACTION_DATA_AVAILABLE           = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA                      = "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * RR_DATA is a separate broadcast action whose RR_DATA_INT extra carries the RR intervals as
     * one semicolon-joined string.
     */
    public static final String RR_DATA = "com.example.bluetooth.le.RR_DATA";
    public static final String RR_DATA_INT = "com.example.bluetooth.le.RR_DATA_INT";
    /**
     * broadcastUpdate compares against this UUID to decide whether a value is parsed as a heart
     * rate measurement or sent on as text.
     */
    public final static UUID   UUID_HEART_RATE_MEASUREMENT     = UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);

    private              int    mConnectionState = STATE_DISCONNECTED;
    private static final int    STATE_DISCONNECTED = 0;
    private static final int    STATE_CONNECTING   = 1;
    private static final int    STATE_CONNECTED    = 2;


    @Override
    public void onCreate() {
        Log.i("STLOC-", "Service onCreated");
        super.onCreate();
    }

    /**
     * btManager is fetched once by initialize(). btAdapter is fetched again on every initialize()
     * call. btGatt exists from connect() until close().
     */
    private BluetoothManager btManager;
    private BluetoothAdapter btAdapter;
    private BluetoothGatt    btGatt;
    /**
     * The address used for the latest new connection. connect() compares against it to reuse
     * btGatt for the same device.
     */
    private String deviceAddress;


    /**
     * Bluetooth invokes these callbacks on its own binder thread, not on the main thread. They
     * share characteristic, btGatt and mConnectionState with the public methods.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        // Only newState decides the branch, and status is not checked. On disconnect, btGatt is
        // kept, so a later connect() to the same address reuses it.
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {          String intentAction;
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                intentAction = ACTION_GATT_CONNECTED;
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate(intentAction);
                Logger.logInfo("BTLE: Connected to GATT server.");
                // Service discovery is asynchronous. The logged boolean only says whether the
                // request started, and the services arrive in onServicesDiscovered.
                Logger.logInfo("BTLE: Attempting to start service discovery:" +
                        gatt.discoverServices());
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                intentAction = ACTION_GATT_DISCONNECTED;
                mConnectionState = STATE_DISCONNECTED;
                Logger.logInfo("BTLE: Disconnected from GATT server.");
                broadcastUpdate(intentAction);
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // On failure, only a warning is logged, and no characteristic gets notifications until
            // discovery runs again.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                for (BluetoothGattService gattService : gatt.getServices())
                {
                    Logger.logInfo("BTLE: services = " + gattService.getUuid());
                    // Both the heart rate and the serial checks run for each service, so a device
                    // that offers both gets notifications enabled on both.
                    if (com.movisens.smartgattlib.Service.HEART_RATE.equals(gattService.getUuid()))
                    {
                        Logger.logInfo("BTLE: found HR ");
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
                        {
                            UUID uuid = gattCharacteristic.getUuid();
                            if (Characteristic.HEART_RATE_MEASUREMENT.equals(uuid))
                            {
                                Logger.logInfo("BTLE: setCharacteristicNotification");
                                // The scan is stopped as soon as a usable characteristic is found,
                                // so scan callbacks stop calling connect().
                                stopScan();
                                setCharacteristicNotification(gattCharacteristic, true);
                                broadcastUpdate(ACTION_GATT_HR_FOUND);
                                Logger.logInfo("BTLE: CONNECTED");
                            }
                        }
                    }

                    // BLE serial module service; its characteristic is used for reading and writing data
                    if( UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb").equals(gattService.getUuid())) {
                        Logger.logInfo("BTLE: found serial terminal");
                        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                            UUID uuid = gattCharacteristic.getUuid();
                            if(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb").equals(uuid)) {
                                Logger.logInfo("BTLE: setCharacteristicNotification Serial Tag");
                                stopScan();
                                setCharacteristicNotification(gattCharacteristic, true);
                                // Stored only after setCharacteristicNotification returns, and it
                                // is the handle that write() later uses.
                                characteristic=gattCharacteristic;
                                broadcastUpdate(ACTION_GATT_HR_FOUND);
                                Logger.logInfo("BTLE: CONNECTED");
                                // Sends the single byte "i" through write(), which works here
                                // because characteristic was set just above.
                                write("i");
                            }
                        }
                    }

                }
            }
            else
            {
                Logger.logWarning("BTLE: onServicesDiscovered received: " + status);
            }
        }

        // Results of readCharacteristic() arrive here, and only successful reads are broadcast.
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Logger.logInfo("BTLE: onCharacteristicRead");
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        // Each notification enabled in onServicesDiscovered arrives here and is broadcast with the
        // characteristic's current value.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    private void broadcastUpdate(String action)
    {
        Intent localIntent = new Intent(action);
        // setPackage limits delivery to receivers in this app's own package.
        localIntent.setPackage(getPackageName());
        sendBroadcast(localIntent);
    }

    public void write(String data)
    {
        // getBytes() encodes with the platform default charset. For example, "i" becomes the
        // single byte 0x69.
        write(data.getBytes());
    }
    public void write(byte[] data)
    {
        // Before discovery, or after close(), the data is dropped with only a log line. No
        // queueing or retry takes place.
        if(characteristic!=null) {
            characteristic.setValue(data);
            // The request is asynchronous, and this method returns before the device acknowledges
            // the write.
            btGatt.writeCharacteristic(characteristic);
            Logger.logInfo("BTLE: write");
        } else
        {
            Logger.logInfo("BTLE: not write");

        }
    }

    /**
     * Heart rate values produce two broadcasts: the RR_DATA intent first, then localIntent with
     * EXTRA_DATA. Any other characteristic produces one broadcast carrying its bytes as text.
     */
    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic)
    {
        Intent localIntent = new Intent(action);
        localIntent.setPackage(getPackageName());
        // The flags byte at offset 0 is read first, and its bits decide the heart rate width and
        // where the RR intervals start.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid()))
        {int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format ;
            // Bit 0 selects a 16-bit little-endian heart rate over an 8-bit one. For example,
            // flags 0x00 with byte 0x3C gives 60, and flags 0x01 with bytes 0x48 0x00 gives 72.
            if(( flag & 0x01) != 0)
            {
                format        = BluetoothGattCharacteristic.FORMAT_UINT16;
            }
            else
            {
                format        = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            int heartRate = characteristic.getIntValue(format, 1);
            localIntent.putExtra(EXTRA_DATA, heartRate);

            byte[] data ;
            data = characteristic.getValue();
            int len=0;
            if (data != null) {
                len = data.length;
            }
                StringBuffer SbtextA = new StringBuffer();
                for(int k=0; k<data.length; k++){
                    SbtextA.append(String.format("%d;", data[k]));
                }

            int interi=0;
            String rr_values="";
            // RR values follow the heart rate (1 or 2 bytes by flag bit 0) and the energy expended
            // (2 bytes when bit 3 is set), and are present only when bit 4 is set.
            int first = ((flag & 0x01) != 0 ? 3 : 2) + ((flag & 0x08) != 0 ? 2 : 0);
            //till (len-1) to prevent unknown number byte after the RR values
            for ( int k=first;(flag & 0x10) != 0 && k+1<data.length;k=k+2) {
                // Reads little-endian 16-bit pairs for as long as two bytes remain. With flags
                // 0x10 and 7 bytes, offsets 2 and 4 are read and offset 6 is skipped, which gives
                // for example "812;790".
                interi = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, k);
                // The first value has no leading separator, so two pairs read as 812 and 790 join
                // to "812;790".
                if (k==first)
                    rr_values+=""+interi;
                else
                    rr_values+=";"+interi;
            }
            // The RR broadcast is sent for every heart rate value, even when flag bit 4 is clear
            // and the string is empty.
            Intent intent = new Intent(RR_DATA);
            intent.setPackage(getPackageName());

            // This is an empty string when the value carries no RR pair.
            intent.putExtra(RR_DATA_INT,""+ rr_values );

            sendBroadcast(intent);

        }
        else
        {
            byte[] data ;
            data = characteristic.getValue();

            // An empty or missing value sends localIntent without EXTRA_DATA.
            if (data != null && data.length > 0)
            {

                final StringBuilder stringBuilder = new StringBuilder(data.length);

                // The mask turns each signed byte into 0 to 255 before %c. Without it, a byte like
                // 0xE9 would be -23, which %c rejects with an exception.
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%c", byteChar & 0xff));

                Logger.logInfo("BTLE: read " + stringBuilder.toString() );

                // Holds two renderings joined by a newline: the bytes decoded with the default
                // charset, and the byte-per-char form. For bytes "Hi", this gives "Hi\nHi". Bytes
                // at or above 0x80 can make the two lines differ.
                localIntent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());

            }
        }

        // Both branches end here, so the data-available broadcast goes out even when no extra was
        // added.
        sendBroadcast(localIntent);
    }

    /**
     * Gives bound clients in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder
    {
        BluetoothLeHrServiceSerial getService()
        {
            return BluetoothLeHrServiceSerial.this;
        }
    }

    public IBinder onBind(Intent intent)
    {
        return this.mBinder;
    }

    /**
     * onUnbind runs once all clients have unbound, and it closes the GATT client even if the
     * service keeps running as a started service.
     */
    public boolean onUnbind(Intent intent)
    {
        close();
        return super.onUnbind(intent);
    }
    private final IBinder mBinder = new LocalBinder();

    /**
     * Returns false when the manager or adapter is missing, or when Bluetooth is switched off.
     * onStartCommand then skips scanning entirely.
     */
    public boolean initialize()
    {
        if (this.btManager == null)
        {
            this.btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            Logger.logInfo("BTLE: manager init");
            if (this.btManager == null)
            {
                Logger.logSevere("BTLE: Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is re-read on every call, but the manager is only looked up the first time.
        this.btAdapter = this.btManager.getAdapter();
        if (this.btAdapter == null)
        {
            Logger.logSevere("BTLE: Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if(!this.btAdapter.isEnabled()){
            Logger.logInfo("BTLE: adapter not enabled");
            return false;
        }
        Logger.logInfo("BTLE: adapter init");
        return true;
    }

    /**
     * Returns true once a connection attempt has started, not once it is connected. Success is
     * reported later through ACTION_GATT_CONNECTED.
     */
    public boolean connect(final String address)
    {
        if ((this.btAdapter == null) || (address == null))
        {
            Logger.logWarning("BTLE: BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Repeated scan hits for the same device come here after the first one. They call
        // connect() on the existing btGatt instead of creating another client.
        if ((this.deviceAddress != null) && (address.equals(this.deviceAddress)) && (this.btGatt != null) )
        {
            Logger.logDebug("BTLE: Trying to use an existing btGatt for connection.");
            if (this.btGatt.connect())
            {
                this.mConnectionState = STATE_CONNECTING;
                return true;
            }
            else
            {
                return false;
            }
        }

        BluetoothDevice device = this.btAdapter.getRemoteDevice(address);
        if (device == null)
        {
            Logger.logWarning("BTLE: Device not found.  Unable to connect.");
            return false;
        }

        // With autoConnect false, this makes a direct connection attempt. The outcome arrives
        // later in onConnectionStateChange. A GATT to another device is closed first.
        close();
        this.btGatt = device.connectGatt(this, false, mGattCallback);
        Logger.logDebug("BTLE: Trying to create a new connection.");
        this.deviceAddress = address;
        this.mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Asks for a disconnect but keeps btGatt. The result arrives in onConnectionStateChange as
     * ACTION_GATT_DISCONNECTED.
     */
    public void disconnect()
    {
        if ((this.btAdapter == null) || (this.btGatt == null))
        {
            Logger.logWarning("BTLE: BluetoothAdapter not initialized");
            return;
        }

        this.btGatt.disconnect();
    }

    /**
     * Closes the GATT client and clears it and the serial characteristic. After it, read, write
     * and notification calls return early, and the next connect() creates a new GATT object.
     */
    public void close()
    {
        // Calling close() twice, or before any connect(), does nothing.
        if (btGatt == null) {
            return;
        }

        Logger.logWarning("BTLE: close()");

        this.btGatt.close();
        this.btGatt = null;
        this.characteristic = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logWarning("BTLE: onDestroy()");
        disconnect();
        close();
    }

    /**
     * These hold the active scan callbacks so stopScan can pass the same instance that started the
     * scan. They are typed Object and cast at each use.
     */
    private Object scanCallback = null;
    private Object lscanCallback = null;

    /**
     * Stops whichever scan API matches the running OS. It returns quietly when no scan was
     * started, and it logs and swallows any exception.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScan()
    {
        Logger.logInfo("BTLE: stop scan ");
        if ((this.btAdapter != null)){
            try {
                if(Environment.isLollipopOrGreater()) {
                    if((btAdapter.getBluetoothLeScanner() == null ) || (lscanCallback == null)){
                        return;
                    }
                    btAdapter.getBluetoothLeScanner().stopScan((ScanCallback) lscanCallback);
                } else {
                    if(scanCallback == null) {
                        return;
                    }
                    this.btAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) scanCallback);
                }
            } catch (Exception e){
                Logger.logSevere(e);
            }
        }
    }


        /**
         * Does nothing below Android 4.3, where BLE is not available.
         */
        public static void start(Context context) {
            if (Environment.isJellyBean43OrGreater()) {
                Logger.logInfo("BTLE: start()");
                context.startService(new Intent(context, BluetoothLeHrServiceSerial.class));
            }
        }

        /**
         * Stopping the service runs onDestroy, which disconnects and closes the GATT client.
         */
        public static void stop(Context context) {
            if(Environment.isJellyBean43OrGreater()){
                Logger.logInfo("BTLE: stop()");
                context.stopService(new Intent(context, BluetoothLeHrServiceSerial.class));
            }
        }

    /**
     * Posted from onStartCommand so the scan ends after a delay even if no matching device is
     * found.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfo("BTLE: onStartCommand()");
        // When initialize() fails, no scan starts, yet START_STICKY is still returned.
        if(initialize()) {
            // A scan left from an earlier start is stopped before its callback is replaced. Both
            // paths connect only to devices named "HC-08".
            stopScan();
            // Android 5.0 and above use BluetoothLeScanner. Older versions use the adapter's
            // startLeScan with a LeScanCallback.
            if (Environment.isLollipopOrGreater()){
                lolipopScanner();
            }  else {
                scanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        Logger.logInfo("BTLE: BT found device " + device + ", " +device.getName());

                        // Each advertisement from a device with this exact name calls connect(),
                        // so a device seen many times triggers many connect() calls until the scan
                        // stops.
                        if("HC-08".equals(device.getName())){
                            connect(device.getAddress());
                        }
                    }
                };
                Logger.logInfo("BTLE: start scan " + this.btAdapter.startLeScan( (BluetoothAdapter.LeScanCallback) scanCallback));
            }


            new Handler().removeCallbacks(stopScanRunnable);
            // postDelayed takes milliseconds, so the scan is stopped after 300000 ms, which is
            // five minutes.
            new Handler().postDelayed(stopScanRunnable, 300000);
        }

        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // does not read the intent, so a null intent on restart is handled the same way.
        return START_STICKY;
    }

    /**
     * Returns false without scanning when getBluetoothLeScanner() is null, which happens when
     * Bluetooth is off.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean lolipopScanner(){
        if(btAdapter.getBluetoothLeScanner() == null) {
            return false;
        }
        // The callback is stored in lscanCallback before startScan, so stopScan can cancel this
        // exact instance.
        lscanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                Logger.logInfo("BTLE: scan result " + result.getDevice());
                if("HC-08".equals(result.getDevice().getName())){
                    connect(result.getDevice().getAddress());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Logger.logInfo("BTLE: start failed " +errorCode);
            }
        };
        btAdapter.getBluetoothLeScanner().startScan((ScanCallback) lscanCallback);
        return true;
    }

    /**
     * The value arrives asynchronously in onCharacteristicRead, which broadcasts it only on
     * success.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic){
        if ((this.btAdapter == null) || (this.btGatt == null))
        {
            Logger.logWarning("BTLE: BluetoothAdapter not initialized");
            return;
        }
        this.btGatt.readCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        if ((this.btAdapter == null) || (this.btGatt == null))
        {
            Logger.logWarning("BTLE: BluetoothAdapter not initialized");
            return;
        }

        // This only enables delivery on the phone side. The device still needs its client
        // configuration descriptor written before it sends notifications.
        this.btGatt.setCharacteristicNotification(characteristic, enabled);

        // The descriptor is written only for heart rate measurement. For the serial
        // characteristic, only the phone-side call above is made.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid()))
        {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.btGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Returns null before connect() or after close(). The list is only filled in once discovery
     * has finished.
     */
    public List<BluetoothGattService> getSupportedGattServices()
    {
        if (this.btGatt == null)
        {
            return null;
        }

        return this.btGatt.getServices();
    }
}
