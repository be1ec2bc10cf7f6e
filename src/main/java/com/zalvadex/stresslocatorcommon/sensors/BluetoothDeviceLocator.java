/*
 * Singleton that finds a paired Bluetooth device by name, opens an insecure RFCOMM socket to it,
 * sends a rename frame and reports the outcome through an IBTStatus handler. scan runs the
 * connection on a background thread, guarded by a static flag so only one attempt runs at a time.
 * Every new input stream is handed to a WakerOxiBt event source. checkLiveDevice uses that
 * source's last-receive time and read count to decide whether an existing link is still alive.
 * close tears down the event source, the device wrapper and the socket, in that order.
 * setMessageHandler has to be called before scan does anything.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiBt;
import com.zalvadex.stresslocatorcommon.utils.BluetoothDeviceUtils;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothDeviceLocator {

    public final static int CONNECTED = 0;
    public final static int DISCONNECTED = 1;
    private WakerOxiBt eventSource = null;
    private static final int ENOUGH_READ_BYTES = 256;


    private IOxiBt iOxiBt = null;
    private static BluetoothDeviceLocator instance = null;

    private BluetoothDeviceLocator(){
    }

    /**
     * Lazily creates the instance without synchronization.
     */
    public static BluetoothDeviceLocator getInstance(){
        if ( instance == null)instance = new BluetoothDeviceLocator();
        return instance;
    }

    /**
     * Drops the instance, so the next getInstance returns a fresh one with no handler or socket.
     */
    public static void clear(){
        instance = null;
    }

    private IBTStatus eventHandler = null;



    private String deviceName;

    private InputStream inputStream;

    private BluetoothSocket mmSocket;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * A link counts as live only if data arrived within this many milliseconds.
     */
    private static final long CHECK_TIME_LIMIT = 1000;
    /**
     * Static, so the guard is shared even across instances created after clear.
     */
    private static volatile boolean isScanning = false;
    public void scan(final String deviceName) {
        this.deviceName = deviceName;
        Log.i("STLOC-BT", "scan00 - " + deviceName  + " isScanning = " + isScanning  + ", eventHandler = " + eventHandler);
        // The non-short-circuit | evaluates both sides. The method returns early when a scan is
        // already running or no handler is set, and in either case isScanning is left unchanged.
        if(isScanning | eventHandler==null) return;
        isScanning = true;


        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Thread t = new Thread() {
            @Override
            public void run() {
                // An existing link is reused only if it passes checkLiveDevice. Otherwise it is
                // closed and rebuilt, and only the live case reports onConnected from here.
                if (!isConnected(deviceName)) {
                    connectWithPairedBtDevice();
                }
                else{
                    if(!checkLiveDevice()){
                        close();
                        connectWithPairedBtDevice();
                    }
                    else {
                        isScanning = false;
                        if(eventHandler== null)return;
                        eventHandler.onConnected();
                    }
                }
            }
        };
        t.start();
    }

    public boolean checkLiveDevice(){
        if(eventSource == null){
            return isConnected(deviceName);
        }
        long now = System.currentTimeMillis();
        long last = eventSource.getLastReceiveDataTime();
        int n = eventSource.getNReadData();
        // Evaluates as (recent and n > 0) or not initialised. For example, last data 1500 ms ago
        // on an initialised source gives false and closes the link.
        if((now - last < CHECK_TIME_LIMIT) && (n > 0) || !eventSource.isInitialed()){
            return true;
        }
        else{
            close();
            return false;
        }
    }

    public Set<BluetoothDevice> deviceList;
    public void connectWithPairedBtDevice(){

        // Any discovery in progress is cancelled before the connect attempt.
        if(mBluetoothAdapter.isDiscovering()){
            mBluetoothAdapter.cancelDiscovery();
        }

        // Any previous stream and socket are released before a new socket is opened.
        if(getInputStream() != null) {
            close();
        }
        if(mmSocket != null){
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        List<String> ol = new ArrayList<String>();
        List<String> vl = new ArrayList<String>();
        // These lists are used only for the log lines below.
        BluetoothDeviceUtils.populateDeviceLists(BluetoothAdapter.getDefaultAdapter(), ol, vl);
        for(int i =0; i< ol.size(); i++)
            Log.d("STLOC-DeviceActivity", "ol("+i+") = " +ol.get(i));
        for(int i =0; i< vl.size(); i++)
            Log.d("STLOC-DeviceActivity", "vl("+i+") = " +vl.get(i));

        iOxiBt = null;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Log.d("STLOC-BT","connectWithPairedBtDevice: " + deviceName);
        BluetoothDevice mmDevice = null;



        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // The first bonded device whose name exactly equals deviceName is used.
                if(deviceName.equals(device.getName())){
                    Log.d("STLOC-BT","found device");
                    mmDevice = device;
                    break;
                }
            }
        }

        // With no match, the handler is told pairing is needed and no socket is opened. isScanning
        // is still cleared at the end.
        if(mmDevice == null) eventHandler.onMustBePaired();

        if (mmDevice != null) {
            Log.d("STLOC-BT","Device name:" + mmDevice.getName() + ",cc = " + mBluetoothAdapter.isDiscovering());
            // This is the standard Serial Port Profile UUID.
            UUID muuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            try {

                mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(muuid);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d("STLOC-BT","cc = " + mBluetoothAdapter.isDiscovering());
                Log.d("STLOC-BT","before connect");
                // Blocks until connected or throws IOException, which lands in the catch below.
                mmSocket.connect();
                Log.d("STLOC-BT","XConnected to " + mmDevice.getName());
                // Also creates or updates the WakerOxiBt event source with this stream.
                setMmInputStream(mmSocket.getInputStream());
                Log.d("STLOC-BT","XConnected - is = " + mmSocket.getInputStream());

                // Rename command: 0, length, name bytes
                byte[] data1 = "2StressLocator2".getBytes();
                // The frame is a 0 byte, a length byte, then the name bytes, so the 15-byte name
                // becomes a 17-byte frame starting 0, 15.
                byte[] data = new byte[data1.length + 2];
                data[0] = 0;
                data[1] = (byte) data1.length;
                System.arraycopy(data1, 0, data, 2, data1.length);

                mmSocket.getOutputStream().write(data, 0, data.length);
                Log.d("STLOC-BT", "XConnected - RENAMED to 2StressLocator2 ");
                mmSocket.getOutputStream().flush();

            } catch (IOException mConnectException) {
                Log.d("STLOC-BT",mConnectException.getMessage());
                // On any failure the stream is cleared, and the event source is handed null as
                // well.
                setMmInputStream(null);
            }
            if(mBluetoothAdapter.isDiscovering()){
                mBluetoothAdapter.cancelDiscovery();
            }

            Log.d("STLOC-BT","eventHandler = " + eventHandler + " is = " + getInputStream());
            if(eventHandler != null) {

                if (getInputStream() != null) {
                    iOxiBt = new OxiBtDevice(inputStream, mmSocket);
                    eventHandler.onConnected();
                } else {
                    if(eventHandler!= null) {
                        // On failure, discovery is started and onDisconnected is sent 1 s later
                        // from another thread, which also clears isScanning.
                        mBluetoothAdapter.startDiscovery();
                        Log.d("STLOC-BT", "DISCONNECTED");
                        Thread t = new Thread() {
                            @Override
                            public void run() {

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                if (eventHandler != null) {
                                    try {
                                        isScanning = false;
                                        eventHandler.onDisconnected();
                                    } catch (Exception e) {
                                        Log.e("STLOC-BT", "eventHandler = " +eventHandler );
                                    }
                                }
                            }
                        };
                        t.start();
                    }
                }
            }
        }
        Log.i("STLOC-", "scan00 - endScan");
        isScanning = false;
    }

    private void setMmInputStream(InputStream is){
        setInputStream(is);
    }

    public boolean hasUserPairedDevice(){
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        Log.d("STLOC-BT","Checking if BT device paired");
        if(pairedDevices.size() > 0){
            for(BluetoothDevice device : pairedDevices){
                // Matches the fixed Settings.PAIRING_NAME, not the deviceName last passed to scan.
                if(device.getName().equals(Settings.PAIRING_NAME)){
                    Log.d("STLOC-BT", "Device MAC adress: " + device.getAddress());
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isConnected(String sdevice){
        Log.d("STLOC-BT", "isCONNECTED?: " + mmSocket + ", sdevice = " + sdevice + ", iOxiBt = " + iOxiBt);

        // Connected means a socket, a name and an IOxiBt wrapper exist, the wrapper is open, a
        // stream is set, and the stored name matches sdevice.
        if(mmSocket == null || sdevice == null || iOxiBt == null) return false;
        if(iOxiBt.isClosed()){
            return false;
        }
        else{
            return (getInputStream() != null) && deviceName.equals(sdevice);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean isSocketConnectedApi14(){
        if(inputStream == null ) return false;
        if(mmSocket == null ) return false;
        return mmSocket.isConnected();
    }

    public void setMessageHandler(IBTStatus handler){
        this.eventHandler = handler;
        Log.d("STLOC-BT", "hasCONNECTED handler = " + eventHandler);
    }

    private InputStream getInputStream() {
        return inputStream;
    }

    /**
     * The first stream creates the event source with the user directory as its data path. Later
     * streams, including null, are passed to that same source.
     */
    private void setInputStream(InputStream is) {
         this.inputStream = is;
         String dataPath = Settings.getUserDirectory();
         if(eventSource == null) {
             eventSource = new WakerOxiBt(is, 1, dataPath);
         }
         else{
             eventSource.setInputStream(is);
         }
    }

    /**
     * Wraps whatever stream and socket are current at the time of the call.
     */
    public IOxiBt getIOxiBt(){
        if(iOxiBt == null){
            iOxiBt = new OxiBtDevice(inputStream,mmSocket);
        }

        return iOxiBt;
    }


    public void close(){


        // The event source is told to exit and then dropped, so getEventSource returns null until
        // a new stream is set.
        if(eventSource != null){
            eventSource.setExit(true);
            eventSource = null;
        }
        if(isConnected(deviceName)){
            getIOxiBt().closeSocket();
        }

        if(mmSocket != null){
            try {
                mmSocket.close();
                // The socket reference is cleared only when close succeeds. After an IOException
                // it is kept.
                mmSocket = null;
            } catch (IOException e) {
                Log.d("STLOC-BT", "mmSocket.close() - " + e.toString());
            }
        }
        inputStream = null;
    }

    public IOxiObserver getEventSource() {
        return eventSource;
    }
}
