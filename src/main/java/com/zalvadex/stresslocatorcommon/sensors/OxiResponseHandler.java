package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.OxiData;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class for handling oximeter data to calculate heart rate variability.
 * Works as observer - handles update() call from oximeter
 */
public class OxiResponseHandler implements Observer, Serializable {

    private static final long serialVersionUID = -6593241997093847365L;
    private IOxiData oxiData = null;
    private HrvControl hrvControl = null;
    private IHrvData hrvData = null;
    private IOxiViewSubscriber oxiView = null;
    /**
     * Makes the very first packet skip showCurrentOxiData.
     */
    private boolean first = true;
    private boolean isStop = false;
    ReentrantLock lock = new ReentrantLock();

    /**
     * Create new instance
     *
     * @param oxiData, hrvData
     */
    public OxiResponseHandler(IOxiData oxiData, IHrvData hrvData) {
        this.oxiData = oxiData;
        this.hrvData = hrvData;
    }

    /**
     * Add display subscriber
     *
     * @param oxiView
     */
    public void addOxiView(IOxiViewSubscriber oxiView) {
        this.oxiView = oxiView;
    }

    /*
     * Callback function called from oximeter observable
     */
    @Override
    public void update(Observable o, Object arg) {

        // From exit() to the next start() every call is ignored, including disconnect notices.
        if(isStop){
            return;
        }

        // A null argument signals a disconnect; any other argument must be an OxiBtData.
        if(arg == null){ //disconnect
            if(oxiView!=null) oxiView.disconnect();
            Log.d("STLOC-", "Disconnect");
            return;
        }
        OxiBtData oxiBtData = (OxiBtData) arg;
        long ad = oxiBtData.ad;
        // Falls back to the shared instance when none was given.
        if(oxiData==null) oxiData = OxiData.getInstance();
        if (oxiData != null) {
            // Serializes storage and view callbacks; hrvControl.insert additionally takes its own
            // lock.
            lock.lock();
            try{
                oxiData.insert(oxiBtData);
                // Data is always stored, but pulse display and HRV computation run only while a
                // view is attached, and addListener must have been called first.
                if (oxiView != null) {
                    if(oxiData.hasNextPulse()){
                        oxiView.showNextPulse(oxiData,hrvData);
                    }
                    if (oxiData.hasNextNN()) { //has next successful heart rate variability
                        hrvControl.insert();
                        oxiView.hasNextNN();
                    }
                    if(first){
                        first = false;
                    }else{
                        // Current oximeter values are shown only for packets without an RR value.
                        if(oxiBtData.rr==0) oxiView.showCurrentOxiData(ad);
                    }
                }
            }finally{
                lock.unlock();
            }

        }
    }

    public void addListener(HrvControl hrvControl) {
        this.hrvControl = hrvControl;
    }

    public void exit(){
        this.isStop=true;
    }

    public void start(){
        this.isStop=false;
    }


}
