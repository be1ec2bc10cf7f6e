/*
 * Chooses, wires and drives one active measurement event source, picked by an integer source code.
 * Each prepare path builds or fetches an IOxiObserver, then registers the shared hrvControl as its
 * listener and oxiResponseHandler as its observer, and marks the controller started. Subscribers
 * receive updates through both the response handler and hrvControl. Calls are expected in the
 * order prepareMeasure, startMeasure, then stopMeasure or exitMeasure. exitMeasure clears the
 * source, so a new prepare is needed before measuring again.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiBLE;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiBt;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiCam;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiGatt;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiGenerator;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiHxM;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiMic;
import com.zalvadex.stresslocatorcommon.oxiobservers.WakerOxiUSB;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.IOxiData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.InputStream;

public class OxiViewControl implements IOxiController {

    /**
     * SRC_FILE is the code handed to WakerOxiBt by prepareMeasure(InputStream).
     */
    public static final int SRC_FILE = 0;
    public static final int SRC_OXIDEMO = 1;
    public static final int SRC_OXI = 2;

    private IOxiData oxiData;
    private HrvControl hrvControl;
    private OxiResponseHandler oxiResponseHandler;
    /**
     * The one current source: prepare paths replace it and exitMeasure sets it to null.
     */
    private IOxiObserver eventSource;
    /**
     * Set only by a prepare path that attached a source; exitMeasure checks it so its teardown
     * runs once per successful prepare.
     */
    private boolean isStarted = false;
    private IOxiBt oxiBt;
    /**
     * Kept across calls: when oxiBt is null, a stream captured by an earlier prepareMeasureSLOXI
     * call still lets that path proceed.
     */
    private InputStream is = null;

    @Override
    public IOxiObserver getEventSource() {
        return eventSource;
    }

    public OxiViewControl(IOxiData oxiData, HrvControl hrvControl, OxiResponseHandler oxiResponseHandler, IOxiBt oxiBt) {
        this.oxiData = oxiData;
        this.hrvControl = hrvControl;
        this.oxiResponseHandler = oxiResponseHandler;
        this.oxiBt = oxiBt;
        // Registered once here, so hrvControl is linked to the response handler whichever source
        // is prepared later.
        oxiResponseHandler.addListener(hrvControl);
    }


    @Override
    public void prepareMeasure(int src) {
        // Codes 4, 2, 5, 6, 7, 3 and 8 select a specific source; any other value, such as 0, 1 or
        // 9, falls through to prepareMeasureSLOXI.
        if (src == 4) // HxM over Bluetooth
        {
            prepareMeasureHxM();
        } else if (src == 2) // face camera
        {
            prepareMeasureCam();
        } else if (src == 5) // microphone
        {
            prepareMeasureMic();
        } else if (src == 6) // GATT
        {
            prepareMeasureGat();
        } else if (src == 7) // generator
        {
            prepareMeasureGenerator();
        } else if (src == 3) { // USB
            prepareMeasureUSB();
        } else  if (src == 8) // BLE
        {
            prepareMeasureBLE();
        } else {
            prepareMeasureSLOXI();
        }
    }

    private void prepareMeasureMic() {
        // The previous source is told to exit and dropped before the new one is attached; the
        // generator, GATT, USB, BLE and camera paths do the same.
        if (eventSource != null) {
            eventSource.oxiExit();
            eventSource = null;
        }
        eventSource = new WakerOxiMic();
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);
        isStarted = true;
    }


    private void prepareMeasureGenerator() {
        Log.d("STLOC-OxiViewControl", "prepareMeasureGenerator");
        if (eventSource != null) {
            eventSource.oxiExit();
            eventSource = null;
        }
        eventSource = new WakerOxiGenerator();
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);
        isStarted = true;
    }

    private void prepareMeasureGat() {
        if (eventSource != null) {
            eventSource.oxiExit();
            eventSource = null;
        }
        eventSource = new WakerOxiGatt();
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);
        isStarted = true;
    }

    private void prepareMeasureUSB() {
        if (eventSource != null) {
            eventSource.oxiExit();
            eventSource = null;
        }
        eventSource = new WakerOxiUSB();
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);
        isStarted = true;
    }

    private void prepareMeasureBLE() {
        if (eventSource != null) {
            eventSource.oxiExit();
            eventSource = null;
        }
        eventSource = new WakerOxiBLE();
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);
        isStarted = true;
    }

    private void prepareMeasureCam() {
        if (eventSource != null) {
            eventSource.oxiExit();
            eventSource = null;
        }
        eventSource = new WakerOxiCam();
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);
        isStarted = true;
    }

    public IOxiData getOxiData() {
        return oxiData;
    }

    private void prepareMeasureSLOXI() {
        Log.d("STLOC-", "prepareMeasureSLOXI oxiBt = " + oxiBt + ", is = " + is);
        if (oxiBt != null) {
            is = oxiBt.getMmInputStream();
        }
        // With no stream, eventSource and isStarted are left as they were and only a log line is
        // written.
        if (is != null) {
            // The source comes from the shared BluetoothDeviceLocator instance instead of being
            // constructed here.
            eventSource = BluetoothDeviceLocator.getInstance().getEventSource();
            eventSource.addListener(hrvControl);
            eventSource.addOxiObserver(oxiResponseHandler);
            isStarted = true;
        } else {
            Log.d("STLOC-", "Nenalezeno");
        }
    }

    public void prepareMeasureHxM() {
        // Passes source code 4, the same code that selects this path in prepareMeasure.
        eventSource = new WakerOxiHxM(oxiBt, 4);
        eventSource.addListener(hrvControl);
        eventSource.addOxiObserver(oxiResponseHandler);
        isStarted = true;
    }

    /**
     * Replays data from the given stream through WakerOxiBt, tagged SRC_FILE, with the user
     * directory; a null stream only logs.
     */
    public void prepareMeasure(InputStream is) {
        if (is != null) {
            eventSource = new WakerOxiBt(is, SRC_FILE, Settings.getUserDirectory());
            eventSource.addListener(hrvControl);
            eventSource.addOxiObserver(oxiResponseHandler);
            isStarted = true;
        } else {
            Log.d("STLOC-", "Nenalezeno");
        }
    }

    @Override
    public void subscribeData(IOxiViewSubscriber oxiViewSubscriber) {
        // The subscriber is registered with both objects, so it receives updates from each.
        oxiResponseHandler.addOxiView(oxiViewSubscriber);
        hrvControl.addOxiView(oxiViewSubscriber);
    }
    @Override
    public void stopMeasure() {
        // oxiData is stopped even when no source has been prepared; the source is stopped only if
        // one exists.
        oxiData.stop();
        if (eventSource != null) {
            eventSource.oxiStop();
        }
    }

    @Override
    public void startMeasure() {
        android.util.Log.i("STLOC-", "startMeasure()");
        // Data is reset and the handler started before the source starts, so its first samples
        // reach a running handler.
        oxiData.restartMeasure();
        oxiResponseHandler.start();
        if (eventSource != null) {
            eventSource.oxiStart();
        }
    }
    @Override
    public void exitMeasure() {
        android.util.Log.i("STLOC-", "exitMeasure()");
        if (isStarted) {
            // The handler exits first, then stopMeasure runs before the reference is dropped; when
            // eventSource is already null, oxiData is not stopped here.
            if (oxiResponseHandler != null) {
                oxiResponseHandler.exit();
            }
            if (eventSource != null) {
                stopMeasure();
                eventSource = null;
            }
            isStarted = false;
        }
    }
}
