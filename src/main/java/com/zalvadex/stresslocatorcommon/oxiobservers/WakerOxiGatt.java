/*
 * Turns RR intervals delivered through updateRR into OxiBtData samples for observers, with a clock
 * equal to the running sum of the intervals. It starts no thread, run only logs, and oxiExit does
 * nothing. oxiStart and oxiStop flip the stop flag, reset the sample counter and drive the
 * HrvControl set through addListener. newData does not check the stop flag.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiBt;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Observable;

public class WakerOxiGatt extends Observable implements IOxiObserver, Runnable {
	private boolean isStop;
	private boolean exit;
	private IOxiBt oxibt;
	
	private static boolean DATA_LOG;
	
	public WakerOxiGatt() {
	}

	public WakerOxiGatt(IOxiBt oxibt, int sourceType) {
		super();
		this.oxibt = oxibt;
		
		
		setExit(false);
		setStop(true);
    	DATA_LOG = Settings.DATA_LOG;
    }

	public void oxiStart() {
    	if (isStop()) {
			Log.d("STLOC-WAKERHXM", "start");
			readCounter = 0;
        	setStop(false);
			hrvControl.hrvStart();
		}
    }
    
	public void oxiStop() {
    	if (!isStop()) {
			Log.d("STLOC-WAKER", "stop");
    		setStop(true);
			hrvControl.hrvStop();
			closeDataLog();
    	}
    }
    
	public void oxiExit() {
    }

	public void addOxiObserver(OxiResponseHandler observer) {
		addObserver(observer);
	}

	private double time = 0;
	private long readCounter = 0;
	
	/**
	 * Publishes one RR interval as a data sample.
	 *
	 * @param RR RR interval in ms
	 * @param pulse
	 */
	void newData(int RR, int pulse) {

		// Example: an RR of 800 adds 0.8 s to time. A negative RR adds its absolute value.
		double RRs = ( (double)RR / 1000.0);	// s
		RRs = RRs < 0 ? RRs * (-1) : RRs;
		
    	OxiBtData dt = new OxiBtData();
    	
    	
		dt.signalStrenght = 0;
		time += RRs;
		Log.d("STLOC-RR", "RR[" + time + "] = " + RR);
		
		dt.time = time;
		RR = Math.abs(RR);
		// Values above 10000 are folded as 65536 - RR, so 65036 becomes 500.
		RR = RR > 10000 ? 65536 - RR : RR;
		dt.ad = Math.abs(RR);
		dt.sar = 0;
		dt.pulse = pulse;
		dt.spO2 = 0 ;
		// Numbers samples from 0 after each oxiStart.
		dt.readCounter = readCounter++;
		
		setChanged();
		
		notifyObservers(dt);
	}
	
  

	private  HrvControl hrvControl;
	public void addListener(HrvControl listener){
		hrvControl = listener;
	}

	public void run() {
		Log.d("STLOC-WAKER", "RUN");
	}
	BufferedWriter bw;
	

	
	public void closeDataLog() {
		if (Settings.DATA_LOG) {
			if (bw == null) {
				return;
			}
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


	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}


	public boolean isExit() {
		return exit;
	}


	public void setExit(boolean exit) {
		this.exit = exit;
	}

	@Override
	public void updateRR(int RR, int pulse) {
		// Only positive intervals are published, which also keeps 60000/RR from dividing by zero.
		// An RR of 800 gives pulse 75.
		if (RR > 0) {
			newData(RR, 60000/RR);
		}
	}

	@Override
	public void updateOxiData(OxiBtData data) {
		
	}

}
