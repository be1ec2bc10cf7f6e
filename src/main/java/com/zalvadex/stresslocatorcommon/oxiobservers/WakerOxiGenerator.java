/*
 * Produces synthetic RR samples for observers without any sensor. Either constructor starts a
 * thread that, while running, sleeps about 800 ms between samples and reports the measured gap as
 * an RR interval. newData accumulates the intervals into the sample clock and numbers samples from
 * 0 after each oxiStart, and updateRR feeds the same path. While stopped, the thread polls the
 * flag once a second. oxiExit does nothing.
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

public class WakerOxiGenerator extends Observable implements IOxiObserver, Runnable {
	private boolean isStop;
	private boolean exit;
	private IOxiBt oxibt;
	/**
	 * Divides the random jitter, so a value of 1 keeps it in the 0 to 10 ms range.
	 */
	private static final double SPEED = 1;
	
	private static boolean DATA_LOG;
	
	/**
	 * Leaves DATA_LOG and oxibt untouched, unlike the other constructor. Both start the thread in
	 * the stopped state.
	 */
	public WakerOxiGenerator() {
		setExit(false);
		setStop(true);
		thread = new Thread(this);
		thread.start(); 
		
	}

	public WakerOxiGenerator(IOxiBt oxibt, int sourceType) {
		super();
		this.oxibt = oxibt;


		setExit(false);
		setStop(true);
    	DATA_LOG = Settings.DATA_LOG;

		thread = new Thread(this);
		thread.start();
    }

	public void oxiStart() {
    	if (isStop()) {
			Log.d("STLOC-WAKERHXM", "start");
			readCounter = 0;
			// Sets the baseline for the first interval, so it is not measured from 0 or from the
			// last sample before a pause.
			lasttimeMs = System.currentTimeMillis();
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

		double RRs = ( (double)RR / 1000.0);	// s
		RRs = RRs < 0 ? RRs * (-1) : RRs;
		
    	OxiBtData dt = new OxiBtData();
    	
    	
		dt.signalStrenght = 0;
		time += RRs;
		
		dt.time = time;
		RR = Math.abs(RR);
		// Large values fold as 65536 - RR, so 65036 becomes 500. Generated intervals near 800 pass
		// unchanged.
		RR = RR > 10000 ? 65536 - RR : RR;
		// rr is always 0.0 here, and the interval goes in ad.
		dt.rr = 0.0;
		dt.ad = Math.abs(RR);
		dt.sar = 0;
		dt.pulse = pulse;
		dt.spO2 = 0 ;
		dt.readCounter = readCounter++;
		
		setChanged();
		
		notifyObservers(dt);
	}
	
  

	private  HrvControl hrvControl;
	public void addListener(HrvControl listener){
		hrvControl = listener;
	}
	private Thread thread;
	private long timeMs = 0;
	private double lasttimeMs = 0;
	
	public void run() {
		Log.d("STLOC-WAKER", "RUN generator");
		
		while (!isExit()) {
			if (isStop()) {
				try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();	}
			}
				if (!isStop()) {
					// Example: an 805 ms sleep plus loop overhead yields an RR of about 805, time
					// advances by about 0.805 s, and pulse stays 60.
					try {Thread.sleep((long)(800 + (Math.random() * 10 / SPEED)));} catch (InterruptedException e) {e.printStackTrace();	}
					timeMs  = System.currentTimeMillis(); 
					
					
					// RR is the measured wall time since the previous sample, and pulse is fixed
					// at 60. oxiStart sets lasttimeMs, so the first interval runs from the start.
					newData((int)(timeMs - lasttimeMs), 60);
					lasttimeMs = timeMs;
				}
				
		} 
		Log.d("STLOC-WAKER", "Exit generator");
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
		// Only positive intervals pass, keeping 60000/RR defined. An RR of 1000 gives pulse 60.
		if (RR > 0) {
			newData(RR, 60000/RR);
		}
	}

	@Override
	public void updateOxiData(OxiBtData data) {
		
	}

}
