/*
 * Passes heart-beat data to Observable observers. updateRR turns an RR value into OxiBtData with a
 * running time and a heart rate, and updateOxiData forwards packets unchanged while started.
 * oxiStart and oxiStop toggle the stop flag and forward to the HrvControl set by addListener; stop
 * also closes the data log writer. The no-argument constructor leaves the stop flag false and sets
 * no source.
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

public class WakerOxiUSB extends Observable implements IOxiObserver, Runnable{
    private IOxiBt oxibt;
    private boolean isStop;
    private boolean exit;
    private HrvControl hrvControl;
    private long readCounter;
    private double time;
    BufferedWriter bw = null;
    private static boolean DATA_LOG = false;

    public WakerOxiUSB(){
        readCounter = 0;
        time = 0;
    }

    /**
     * sourceType is accepted but not stored. The logging flag is copied from Settings once, here.
     */
    public WakerOxiUSB(IOxiBt oxibt, int sourceType) {
        this.readCounter =  0;
        this.time = 0;
        this.oxibt = oxibt;
        this.setExit(false);
        this.setStop(true);
            
        DATA_LOG = Settings.DATA_LOG;
    }

    @Override
    public void oxiStart() {
        if(isStop()){
            Log.d("STLOC-WAKERHXM", "start");
            // The counter restarts at 0 on each start, so readCounter numbers the points within
            // one session.
            readCounter = 0;
            setStop(false);
            hrvControl.hrvStart();
        }
    }

    @Override
    public void addOxiObserver(OxiResponseHandler ecgResp) {
        this.addObserver(ecgResp);
    }

    void newData(int RR, int AMP){
        int absRR = Math.abs(RR);
        // Values above 10000 are treated as 16-bit wrapped. For example, RR = 65000 gives ad =
        // 536, while RR = 800 stays 800.
        int ad = (absRR > 10000) ? (65536 - absRR) : absRR;
        // Time advances by ad / 1000, so ad = 800 adds 0.8 to the running time.
        double time1 = Math.abs(ad / 1000.0);
        OxiBtData oData = new OxiBtData();
        oData.signalStrenght = 0;
        time += time1;
        Log.d("STLOC-RR", "RR["+time+"] = " + RR);
        oData.time = time;
        oData.ad = Math.abs(ad);
        oData.sar = 0;
        oData.pulse = AMP;
        oData.spO2 = 0;
        // Post-increment, so the first point after a start carries 0.
        oData.readCounter = readCounter++;
        setChanged();
        notifyObservers(oData);
    }

    @Override
    public void updateOxiData(OxiBtData oxiData) {
        // Packets arriving while stopped are dropped.
        if(!isStop) {
            setChanged();
            notifyObservers(oxiData);
        }
    }

    @Override
    public void updateRR(int RR, int AMP) {
        // Non-positive RR values are skipped. Integer division turns RR = 800 into 75, and any RR
        // above 60000 into 0. This path does not check the stop flag.
        if (RR > 0) {
            int heartRate = 60000/RR;
            newData(RR, heartRate);
        }
        Log.i("STLOC-", "BTLE: updateRR = " + RR);
    }

    @Override
    public void oxiStop() {
        if(!isStop()) {
            Log.d("STLOC-WAKER", "stop");
            setStop(true);

            // hrvControl must have been set through addListener, or this dereferences null.
            hrvControl.hrvStop();
            closeDataLog();
        }
    }

    @Override
    public void oxiExit() {
    }

    @Override
    public void addListener(HrvControl hrv) {
        hrvControl = hrv;
    }

    @Override
    public void run() {
        Log.d("STLOC-WAKER", "RUN");
    }

    /**
     * Flushes and closes the data log writer when data logging is enabled.
     */
    public void closeDataLog() {
        // Gated on the current Settings value rather than the copy taken in the constructor.
        if(Settings.DATA_LOG && bw != null) {
            try {
                bw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isStop() {
        return isStop;
    }


    public void setStop(boolean stop) {
        isStop = stop;
    }


    public boolean isExit() {
        return exit;
    }


    public void setExit(boolean exit) {
        this.exit = exit;
    }

}
