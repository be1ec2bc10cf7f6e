package com.zalvadex.stresslocatorcommon.sensors;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.zalvadex.stresslocatorcommon.oxiobservers.UsbRecvRunnable;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SerialUSBService extends IntentService implements DataUnpackage.DataFullCallback {

    /**
     * Broadcast action and extras carrying the USB oximeter data
     */
    public final static String USB_RR_DATA =
            "com.example.bluetooth.le.USB_RR_DATA";
    /**
     * Extras on the USB_RR_DATA broadcast. onDataFull sets all three, but onNewData sets only
     * USB_RR_DATA_INT, so receivers cannot count on the rate and SpO2 extras.
     */
    public final static String USB_PR_DATA_INT =
            "com.example.bluetooth.le.USB_PR_DATA_INT";
    public final static String USB_RR_DATA_INT =
            "com.example.bluetooth.le.USB_RR_DATA_INT";
    public final static String USB_SPO2_DATA_INT =
            "com.example.bluetooth.le.USB_SPO2_DATA_INT";

    // Actions this IntentService can perform
    private static final String ACTION_START = "com.zalvadex.stresslocatorcommon.sensors.action.FOO";
    private static final String ACTION_STOP = "com.zalvadex.stresslocatorcommon.sensors.action.BAZ";

    private UsbManager mUsbManager;
    private UsbSerialDriver mUsbSerialDriver;
    private UsbRecvRunnable mUsbRecvRunnable;
    private static Thread mUsbRecvThread;

    // Parameters of the execution
    private static final String EXTRA_PARAM1 = "com.zalvadex.stresslocatorcommon.sensors.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.zalvadex.stresslocatorcommon.sensors.extra.PARAM2";

    /**
     * Message types sent to the Handler
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECT_FAIL = 6;
    public static final int MESSAGE_BT_CONNECT_LOSE = 7;

    /**
     * Key names received by the Handler
     */
    public static final String TOAST = "toast";

    public static final int MACHART_MAX_DATA_DISP = 300;

    /**
     * This is never reset, so only the first MESSAGE_READ after the service is constructed logs
     * the connect message.
     */
    private boolean firstUSBRead = true;
    private DataUnpackage mDataUnpackage;


    /**
     * The Handler that gets information back from the USB receiving thread
     */
    private final Handler mHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that creates the service. The
        // reader thread's messages are therefore handled there, not on the IntentService worker or
        // the reader thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_READ:

                    if (firstUSBRead) {
                        firstUSBRead = false;
                        Log.d("STLOC-", "USB received character - CONNECTED");
                    }
                    // The raw bytes go out unparsed. Message types other than READ and TOAST are
                    // dropped.
                    byte[] readBuf = java.util.Arrays.copyOf((byte[]) msg.obj, msg.arg1);

                    final Intent intent = new Intent(BluetoothLeService.ACTION_SPO2_DATA_AVAILABLE);
                    intent.setPackage(getPackageName());
                    intent.putExtra(BluetoothLeService.EXTRA_DATA, readBuf);
                    sendBroadcast(intent);

                   break;
                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
              }
        }
    };

    public SerialUSBService() {
        super("SerialUSBService");
    }

    /**
     * Starts this service to perform action Start with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionStart(Context context, String param1, String param2) {
        Intent intent = new Intent(context, SerialUSBService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    /**
     * Starts this service to perform action Stop with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionStop(Context context, String param1, String param2) {
        Intent intent = new Intent(context, SerialUSBService.class);
        intent.setAction(ACTION_STOP);
        intent.putExtra(EXTRA_PARAM1, param1);
        intent.putExtra(EXTRA_PARAM2, param2);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored.
            if (ACTION_START.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                handleActionStart(param1, param2);
            } else if (ACTION_STOP.equals(action)) {
                final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                handleActionStop(param1, param2);
            }
        }
    }

    /**
     * Handle action Start in the provided background thread with the provided
     * parameters.
     */
    private void handleActionStart(String param1, String param2) {

        // A reader left running by an earlier start is ended before the device is opened again.
        if (mUsbRecvThread != null) {
            mUsbRecvThread.interrupt();
            try {
                mUsbRecvThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Every start clears the earlier driver and reader references. Because mUsbRecvRunnable
        // was just cleared, the null check below always passes.
        mUsbManager = null;
        mUsbRecvThread = null;
        mUsbSerialDriver = null;
        mUsbRecvRunnable = null;
        mDataUnpackage = new DataUnpackage(this);

        // Initialize the USB driver
        if (null == mUsbRecvRunnable){
            mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            // Only the first serial device found is used. If none is found, no thread starts and
            // no error is reported.
            mUsbSerialDriver = UsbSerialProber.findFirstDevice(mUsbManager);

            if (null != mUsbSerialDriver) {
                mUsbRecvRunnable = new UsbRecvRunnable(mUsbSerialDriver, mHandler);
            }
        }
        if (null != mUsbRecvRunnable)
        {
            // Reading runs on its own thread because onHandleIntent returns at once, and
            // IntentService stops itself once its queue is empty.
            mUsbRecvThread = new Thread(mUsbRecvRunnable);
            mUsbRecvThread.start();
        }
    }

    /**
     * Handle action Stop in the provided background thread with the provided
     * parameters.
     */
    private void handleActionStop(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onProbeError() {

    }

    @Override
    public void onSpo2Low() {

    }

    @Override
    public void onDataFull() {

        int spo2, pulseRate, pulseWave;

        spo2        = mDataUnpackage.getSpo2();
        pulseRate   = mDataUnpackage.getPulseRate();
        mDataUnpackage.getPI();
        pulseWave   = mDataUnpackage.getPulseWave();

        // Full frame: pulse wave, pulse rate and SpO2 go in one broadcast.
        final Intent intent = new Intent(USB_RR_DATA);
        intent.setPackage(getPackageName());
        intent.putExtra(USB_RR_DATA_INT, pulseWave);
        intent.putExtra(USB_PR_DATA_INT, pulseRate);
        intent.putExtra(USB_SPO2_DATA_INT, spo2);
        sendBroadcast(intent);

    }

    @Override
    public void onNewData() {
        int pulseWave;

        pulseWave   = mDataUnpackage.getPulseWave();

        // Same action as the full-frame broadcast, but only the pulse-wave extra is set.
        final Intent intent = new Intent(USB_RR_DATA);
        intent.setPackage(getPackageName());
        intent.putExtra(USB_RR_DATA_INT, pulseWave);
        sendBroadcast(intent);
    }

    @Override
    public void onSearchPulse() {

    }

    @Override
    public void onSearchTimeLong() {

    }
}
