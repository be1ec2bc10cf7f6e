/*
 * Turns RR intervals and oximeter packets from a Bluetooth source into OxiBtData notifications for
 * the Observers added through addOxiObserver. The object starts stopped. oxiStart and oxiStop flip
 * isStop and start or stop the HrvControl set by addListener, and updateRR and updateOxiData drop
 * their input while stopped. updateRR builds each packet through newData, which derives a pulse
 * and a cumulative timestamp from the interval, whereas updateOxiData forwards packets as
 * received. oxiStop also closes the data log writer when logging is enabled and a writer is set.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.util.Log;

import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiBt;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Observable;

public class WakerOxiBLE extends Observable implements IOxiObserver, Runnable {

    private IOxiBt oxibt;
    private boolean isStop;
    private boolean exit;

    private static boolean DATA_LOG;
    BufferedWriter bufferedWriter;

    private HrvControl hrvControl;
    /**
     * Numbers the packets built by newData and is reset to 0 by oxiStart.
     */
    private long readCounter = 0;
    private int crr = 0;


    public WakerOxiBLE() { }

    public WakerOxiBLE(IOxiBt oxiBt, int sourceType) {
        this.oxibt = oxiBt;
        setExit(false);
        // Starts stopped, so updates are ignored until oxiStart is called.
        setStop(true);
        DATA_LOG = Settings.DATA_LOG;
    }

    @Override
    public void oxiStart() {
        // hrvControl comes from addListener, which must run before oxiStart or oxiStop changes
        // state.
        if (isStop()) {
            Log.d("STLOC-WAKERHXM", "start");
            readCounter = 0;
            setStop(false);
            hrvControl.hrvStart();
        }
    }

    @Override
    public void addOxiObserver(OxiResponseHandler oxiResponseHandler) {
        this.addObserver(oxiResponseHandler);
    }

    /**
     * Running sum of intervals in seconds, used as each packet's timestamp; oxiStart does not
     * reset it.
     */
    private double time = 0.0;
    void newData(int rr, int pulse) {
        // A wrapped 16-bit value (above 10000) counts as its corrected interval, as in ad below.
        double sec = Math.abs(rr) > 10000 ? 65536 - Math.abs(rr) : rr;
        sec /= 1000;
        sec = Math.abs(sec);
        OxiBtData packet = new OxiBtData();
        packet.signalStrenght = 0;
        packet.time = time += sec;
        Log.d("STLOC-RR", "RR["+time+"] = " + rr);
        rr = Math.abs(rr);
        packet.ad = Math.abs(rr>10000?65536-rr:rr);
        packet.sar = 0;
        packet.pulse = pulse;
        packet.spO2 = 0;
        packet.readCounter = readCounter++;
        // setChanged is needed before notifyObservers, otherwise Observable delivers nothing.
        setChanged();
        notifyObservers(packet);
    }

    @Override
    public void oxiStop() {
        if (!isStop()) {
            Log.d("STLOC-WAKER", "stop");
            setStop(true);
            hrvControl.hrvStop();
            closeDataLog();
        }
    }

    @Override
    public void addListener(HrvControl hrvControl) {
        this.hrvControl = hrvControl;
    }

    @Override
    public void oxiExit() {

    }


    @Override
    public void run() {
        Log.d("STLOC-WAKER", "RUN");
    }

    public void closeDataLog() {
        if (Settings.DATA_LOG && bufferedWriter != null) {
            // flush and close are in separate try blocks so that close still runs when flush
            // fails.
            try {
                bufferedWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isStop() {
        return this.isStop;
    }

    public void setStop(boolean stop) {
        this.isStop = stop;
    }

    public boolean isExit() {
        return exit;
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }

    @Override
    public void updateRR(int rr, int pulse) {
        if (isStop) return;
        if (rr > 0) {
            // The pulse argument is replaced by 60000 / rr, so 750 ms gives 80 bpm; the rr > 0
            // test keeps this from dividing by zero.
            newData(rr, 60000 / rr);
        }
        Log.i("STLOC-", "BTLE: updateRR = " + rr);
    }

    @Override
    public void updateOxiData(OxiBtData oxiData) {
        // oxiData is passed on unchanged, unlike updateRR, which builds its own packet.
        if (isStop) return;
        setChanged();
        notifyObservers(oxiData);
    }
}
