/*
 * Turns RR intervals passed to newData into OxiBtData samples for observers, accumulating the
 * absolute intervals into the sample clock. The constructor registers the instance with
 * IOxiBt._NConnListener. oxiExit closes IOxiBt._bt before exiting the HrvControl and closing the
 * log. oxiStart opens the log, resets the counter and starts the HrvControl given to addListener,
 * which must be set first. No thread is started, run only logs, and updateRR is empty.
 */
package com.zalvadex.stresslocatorcommon.oxiobservers;

import android.util.Log;

import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiBt;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.OxiResponseHandler;
import com.zalvadex.stresslocatorcommon.utils.CalendarTime;
import com.zalvadex.stresslocatorhrv.model.OxiBtData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Observable;

public class WakerOxiHxM extends Observable implements IOxiObserver, Runnable {
	private boolean isStop;
	private boolean exit;
	private IOxiBt oxibt;
	
	private static boolean DATA_LOG;
	
	public WakerOxiHxM(IOxiBt oxibt, int sourceType) {
		super();
		this.oxibt = oxibt;
		IOxiBt._NConnListener.addWaker(this);
		
		
		setExit(false);
		setStop(true);
    	DATA_LOG = Settings.DATA_LOG;
    }

	public void oxiStart() {
    	if (isStop()) {
			Log.d("STLOC-WAKERHXM", "start");
			initDataLog();
			readCounter = 0;
        	setStop(false);
			hrvControl.hrvStart();
		}
    }
    
	public void oxiExit() {
		Log.d("STLOC-WAKERHXM", "exit");
		IOxiBt._bt.Close();
		setExit(true);
		hrvControl.hrvExit();
		
		closeDataLog();
    }

	public void addOxiObserver(OxiResponseHandler observer) {
		addObserver(observer);
	}

	private double time = 0;
	private long readCounter = 0;

	public void newData(int RR, int pulse) {
		// The changed flag is set first. notifyObservers at the end still sees it, because nothing
		// clears it in between.
		setChanged();
		
		
		double RRs = ( (double)RR / 1000.0);	// s
		RRs = RRs < 0 ? RRs * (-1) : RRs;
		
    	OxiBtData dt = new OxiBtData();
    	
    	
		dt.signalStrenght = 0;
		time += RRs;
		Log.d("STLOC-RR", "RR[" + time + "] = " + RR);
		
		dt.time = time;
		RR = Math.abs(RR);
		// Folds values above 10000, so 65036 becomes 500. RR was made non-negative just above.
		RR = RR > 10000 ? 65536 - RR : RR;
		dt.ad = Math.abs(RR);
		dt.sar = 0;
		dt.pulse = pulse;
		dt.spO2 = 0 ;
		// Numbers samples from 0 after each oxiStart.
		dt.readCounter = readCounter++;
		notifyObservers(dt);
	}
	
	public void oxiStop() {
    	if (!isStop()) {
			Log.d("STLOC-WAKER", "stop");
    		setStop(true);
			hrvControl.hrvStop();
			closeDataLog();
    	}
    }

	private  HrvControl hrvControl;
	public void addListener(HrvControl listener){
		hrvControl = listener;
	}

	public void run() {

		Log.d("STLOC-WAKER", "RUN");
		
	}
	
	/**
	 * Creates the user directory if needed and opens a new file named with the current date. On
	 * IOException, bw keeps its previous value.
	 */
	public void initDataLog() {
		if (DATA_LOG == true ) {
			try {
				new File(Settings.getUserDirectory()).mkdirs();
				bw = new BufferedWriter(new FileWriter(Settings.getUserDirectory() + "/OxiData_" + CalendarTime.getActualDate() + ".dat"));

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	BufferedWriter bw;
	
	
	/**
	 * Flush and close are attempted separately, so a failed flush still closes the writer.
	 */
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
	public void updateRR(int i, int opt) {
		
	}

	@Override
	public void updateOxiData(OxiBtData data) {
		
	}

}
