/*
 * Turns a stream of OxiBtData samples into beat-to-beat (RR) intervals, a pulse rate and a
 * time-stamped series of HrvVector entries. Everything enters through insert, which takes one of
 * three paths. Samples carrying a positive rr use the device interval after checking it against
 * limits derived from the pulse. Sources 4, 6 and 7 read ad as an interval. Other sources treat ad
 * as a waveform and find beats with min/max tracking and hysteresis thresholds. Accepted intervals
 * feed the pulseTimeTab ring buffer averaged by computePulse, an optional CSV log and
 * updateIntervalsVector. Readers poll the one-shot hasNextPulse/hasNextNN flags and read cloned
 * vectors.
 */
package com.zalvadex.stresslocatorhrv.model;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class OxiData implements IOxiData {

	static private final int OXI_DATA_SIZE = 10000;
	public static final int MAX_SIGNAL = 2;
	static private final int MAX_SUBS = 10;
	private double[][] data = new double[MAX_SIGNAL][OXI_DATA_SIZE];
	private int iData = 0;
	private int rcvCounter = 0;
	private int[] iPosSubs = new int[MAX_SUBS];

	private double deltaTime = 17/1000.0;
	private double time = -1.0;

	private double minVoltageTime = 0;
	private double minVoltage = Double.MAX_VALUE;
	private double minVoltageCandidate = Double.MAX_VALUE;
	private double minVoltageTimeCandidate = 0;

	private double maxVoltageTime = 0;
	private double maxVoltage = -Double.MAX_VALUE;
	private double maxVoltageCandidate = -Double.MAX_VALUE;
	private double maxTimeCandidate = 0;

	/**
	 * Window in seconds for the next extreme or beat: nothing counts before timeLimitCandidate has
	 * elapsed, and deathLimitTime is the upper bound. insert recomputes both from the pulse for RR
	 * sources and for sources 1, 3 and 8.
	 */
	private double timeLimitCandidate = 500/1000.0;
	private double deathLimitTime = 1700/1000.0;
	private int wrongData = 0;

	private boolean isRR = false;
	private double currentPulse = 60.0;

	private static final double LARGE_VOLTAGE = Double.MAX_VALUE;
	private PulseStatus pulseStatus = PulseStatus.waitForHighLimit;
	private double lastvoltage;
	/**
	 * Fractions of the current min..max voltage range. Falling below the low level arms detection,
	 * and rising above the high level allows a peak. With min 0 and max 10 these are 4 and 5.
	 */
	private double pulseLowLimit = 0.4;
	private double pulseHighLimit = 0.5;
	private int iPulse = 0;
	private final static int N_PULSE = 10;  // for RR calculations
	/**
	 * Ring buffer of the last N_PULSE intervals in seconds. iPulse is the next write slot and
	 * nPulse the unwrapped count of writes.
	 */
	private double[] pulseTimeTab = new double[N_PULSE];
	private int nPulse = 0;
	private double voltage;
	private double pulse = -1;
	private double lastPulseTime = 0.0;
	private boolean hasNextPulse = false;

	private Vector< HrvVector > rrAllIntervals;
	private Vector< HrvVector > rrIntervals;
	private Vector< Double > rrStatisticVector;
	
	private BufferedWriter rr;
	public String rrLogFilename;
	public int rrLines;
	private HrvVector hrvVector;
	private IHrvData hrvData;

	private double currentRR = 0.0;
	private double startTime = 0.0;
	private double errorTime = 0.0;
	private double substractedTime = 0.0; // cas, ktery se odecita od origTime, aby nebyl vetsi ne RR_MAX_TIME
	/**
	 * Static, so init and setLength change it for every instance. It bounds the span of
	 * rrIntervals and widens the window in getOldRrIntervals.
	 */
	public static int RR_MAX_TIME = 300;
	private static final int SPEED = 1;

	private int SpO2 = 50;
	private boolean hwGainOk = false;

	private enum PulseStatus {
		waitForLowLimit, waitForHighLimit
	};

	private int sourceType;
	private int nAdDiv = 0;
	private boolean hasNextNN = false; 

	double lastRR = 0.0;
	double systemStartTime = 0.0;

	private static OxiData instance = null;

	public OxiData() {

	};

	public double getCurrentPulse() {
		return currentPulse;
	}

	public int getSpO2() {
		return SpO2;
	}

	/**
	 * Returns null until the two-argument overload has created the shared instance.
	 */
	public static IOxiData getInstance() {
		return instance;
	}

	/**
	 * The first call builds and initialises the instance, which opens a log. Later calls switch
	 * source and hrvData, allocate empty vectors and run restartMeasure, which closes the log and
	 * opens a new one.
	 */
	public static OxiData getInstance(IHrvData hrvData, int index){
		if(instance == null) {
			instance = new OxiData();
			instance.init(hrvData, index);
		} else{
			instance.sourceType = index;
			instance.hrvData = hrvData;
			instance.rrIntervals = new Vector< HrvVector >(1);
			instance.rrAllIntervals = new Vector< HrvVector >(1);
			instance.rrStatisticVector = new Vector<Double>();
			instance.restartMeasure();
		}
		return instance;
	}


	public OxiData(IHrvData hrvData, int sourceType) {
		init(hrvData, sourceType);
	}

	/**
	 * hrvData must be non-null here, because its length is read to set RR_MAX_TIME before anything
	 * else.
	 */
	public void init(IHrvData hrvData,int index){
		this.sourceType = index;
		Log.e("STLOC-oxiData", "sourceType = "+sourceType +", 1, hrvData.getLentgh() = "+hrvData.getLentgh());
		RR_MAX_TIME = hrvData.getLentgh();
		for (int i = 0; i < iPosSubs.length; i++) {
			iPosSubs[i] = 0;
		}
		rrIntervals = new Vector< HrvVector >(1);
		rrAllIntervals = new Vector< HrvVector >(1);
		rrStatisticVector = new Vector<Double>();
		this.hrvData = hrvData;
		
		initializeLog();
	}
	
	/**
	 * The file name carries a timestamp to the second, so two restarts within one second reuse the
	 * same name. On IOException only a log line is written and rr is not assigned.
	 */
	public void initializeLog(){
		if(Settings.isRRLog){
			System.out.println("loggger");
			try {
				new File(Settings.getUserDirectory()).mkdirs();

				Date today = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

				rrLogFilename = Settings.getUserDirectory() + "/R_R_intervals_"+ df.format(today) + ".csv";
				rrLines=0;
				rr = new BufferedWriter(new FileWriter(rrLogFilename));
			} catch (IOException e) {
				Log.e("STLOC-", e.toString());
			}
		}
	}

	/**
	 * Setting rr to null makes every write in insert skip until initializeLog assigns a new
	 * writer.
	 */
	public void closeLog(){
		if(Settings.isRRLog && rr != null){
			Log.e("STLOC-Log", "closeLog");
			try {
				rr.flush();
				rr.close();
				rr = null;
			} catch (IOException e) {
				Log.e("STLOC-", e.toString());		
			}
		}
	}


	public double getVoltage() {
		return voltage;
	}

	public void setVoltage(double voltage) {
		this.voltage = voltage;
	}

	public void insert(OxiBtData oxiBtData){

		// isRR is sticky: one sample with a positive rr keeps RR mode until restartMeasure clears
		// it.
		if(oxiBtData.rr > 0.0){
			isRR = true;
		}
		
		if (isRR) {
			if(oxiBtData.rr == 0)
				return;
		
			double intervalRR = oxiBtData.rr;
			// A positive sample time is taken as is. Otherwise time advances by ad read as
			// milliseconds.
			if(oxiBtData.time > 0.0){
				time  = oxiBtData.time;
			} else {
				time += Math.abs(oxiBtData.ad/1000.0)*SPEED;
			}
			double dt = time-getLastPulseTime();
			setLastPulseTime(time);
			
			double dtrt = dt/oxiBtData.rr;

			Log.d("STLOC-OxiData isRR", "rr = "+oxiBtData.rr+", dt = "+dt+", sourceType = "+sourceType +", dtrt = "+dtrt);

			// After more than one buffered interval, the object's own average pulse replaces the
			// sample pulse. At 60 bpm the limits are 0.46 s and 1.6 s, so an rr of 0.4 s is
			// rejected.
			if(nPulse > 1){
				oxiBtData.pulse = (int) pulse;
			}
			timeLimitCandidate = 60.0/oxiBtData.pulse*0.46;
			deathLimitTime = 60.0/oxiBtData.pulse*1.6;
			// RR outside the limits derived from the pulse is rejected
			if(oxiBtData.rr < timeLimitCandidate || oxiBtData.rr > deathLimitTime  ) {
				// Only too-long intervals count as wrong. Rejected values between 0.2 and 2.0 s
				// still enter the ring buffer so the limits can adapt, but they never reach
				// rrIntervals.
				if(oxiBtData.rr > deathLimitTime){ wrongData++; };

				currentRR = oxiBtData.rr;
				if(currentRR > 0.2 && currentRR<2.0) {
					pulseTimeTab[iPulse++] = currentRR;
					if(iPulse >= N_PULSE) iPulse = 0;
					nPulse++;
					computePulse();
				}
				Log.d("STLOC-OxiData isRR", "Error rr = "+oxiBtData.rr +", deathLimitTime = "+deathLimitTime +", oxiBtData.pulse = "+oxiBtData.pulse);
				return;
			}

			if(intervalRR > 0) {
				currentPulse = (60/intervalRR);
			}

			setHasNextPulse(true);

			currentRR = intervalRR;
			// stejna RR neni potreba znovu pocitat, RR nad 3 s je chyba
			if(Math.abs(intervalRR - lastRR)==0 || oxiBtData.rr > 3.0) return;

			lastRR = intervalRR; //predchozi RR

			// Each CSV row is time;rr;spO2.
			if(Settings.isRRLog && rr != null){
				try {
					rr.write(time +";"+ currentRR +";" +oxiBtData.spO2+"\n");
					rrLines++;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Vector updates start only after more than three buffered intervals. The first one
			// fixes startTime, so stored times are relative to it.
			if(nPulse > 3) {
				fillPulse();
				if(startTime == 0.0 ) {
					startTime = time;
					errorTime = 0.0;
				}

				computePulse();
				updateIntervalsVector(time-errorTime-startTime, currentRR);
			}

			setHasNextNN(true);

			// The buffer is written after computePulse, so the pulse stored with this interval
			// averages the earlier intervals only.
			pulseTimeTab[iPulse++] = currentRR;
			if(iPulse >= N_PULSE) iPulse = 0;
			nPulse++;

		} else {
			// These sources send the interval itself in 1/1024 s units, so ad = 1024 gives 1.0 s
			// and 60 bpm. An interval equal to the previous one returns before time advances.
			if(sourceType == 4 || sourceType == 6 || sourceType == 7){
				if(sourceType == 7){
					Log.d("STLOC-OxiData", "GENERATOR ad = "+oxiBtData.ad);
				}

				pulseStatus = PulseStatus.waitForLowLimit;

				double intervalRR = Math.abs(oxiBtData.ad / 1024.0);
				
				double dtrt = Math.abs(intervalRR - lastRR);
				
				if(dtrt==0) return;

				time += Math.abs(oxiBtData.ad/1024.0)*SPEED;
				setLastPulseTime(time);

				lastRR = intervalRR;
				if(intervalRR > 0) {
					currentPulse = (60/intervalRR);
				}

				setHasNextPulse(true);
				// Jumps of 0.5 s or more still advance time and lastRR but are not recorded. For
				// example, 0.8 s followed by 1.4 s is skipped.
				if(dtrt < 0.5 && dtrt >= 0) {

					currentRR = intervalRR;
					
					if(Settings.isRRLog && rr != null){
						try {
							rr.write(time +";"+ currentRR +";" +oxiBtData.spO2+"\n");
							rrLines++;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if(nPulse > 0) {
						fillPulse();
						if(startTime == 0.0 ) {
							startTime = time;
							errorTime = 0.0;
						}
						computePulse();
						updateIntervalsVector(time-errorTime-startTime, currentRR);
					}
					
					setHasNextNN(true);

					Log.d("STLOC-", "IOxiViewSubscriber - setHasNextNN - "+currentRR+", n = "+iPulse);

					pulseTimeTab[iPulse++] = currentRR;
					if(iPulse >= N_PULSE) iPulse = 0;
					nPulse++;
				}
				return;
			}
			// On the waveform path, source 2 lowers both thresholds to 0.3 while time is under 5
			// s, and nothing raises them again.
			time = 1.0*oxiBtData.time;
			if(sourceType == 2 && time < 5){
				pulseLowLimit = 0.3;
				pulseHighLimit = 0.3;
			}
		}

		// Limits follow the device pulse. At 75 bpm the period is 0.8 s, giving 0.368 s and 2.0 s.
		if(sourceType == 1 || sourceType == 3 || sourceType == 8){
			SpO2 = oxiBtData.spO2;
			// pulz pod 30 se nahradi hodnotou 60
			double argph = oxiBtData.pulse;
			if(argph < 30) argph = 60;
			double ph = 60/argph ; //perioda pulzu
			timeLimitCandidate = ph*0.46;
			deathLimitTime = ph*2.5;
		}
		// Wrapping before the increment keeps iData within 1..OXI_DATA_SIZE-1.
		if(iData+1 >= OXI_DATA_SIZE) iData = 0;

		if(sourceType == 2)  {
			voltage = 1.0*oxiBtData.ad;
		} else {
			voltage = 1.0*oxiBtData.ad;
		}

		iData++;

		//vypocita minVoltageTime a maxVoltageTime
		if(voltage <= minVoltage) {
			minVoltage = voltage;
			minVoltageTime = time;
			minVoltageCandidate = Double.MAX_VALUE;
		}
		// Once the minimum is older than timeLimitCandidate, the lowest later sample becomes a
		// candidate. If the minimum ages past deathLimitTime, the candidate replaces it so the
		// baseline can drift, and each replacement adds to wrongData.
		if(time-minVoltageTime > timeLimitCandidate) {
			if(voltage <= minVoltageCandidate) {
				minVoltageCandidate = voltage;
				minVoltageTimeCandidate = time;
			}
			if(time-minVoltageTime > deathLimitTime) {
				minVoltageTime = minVoltageTimeCandidate;
				minVoltage = minVoltageCandidate;
				minVoltageCandidate = Double.MAX_VALUE;
				wrongData++;
			}
		}
		if(voltage >= maxVoltage) {
			maxVoltage = voltage;
			maxVoltageTime = time;
			maxVoltageCandidate = -Double.MAX_VALUE;
		}
		// The same ageing scheme as for the minimum, without counting wrong data.
		if(time-maxVoltageTime > timeLimitCandidate) {
			if(voltage >= maxVoltageCandidate) {
				maxVoltageCandidate = voltage;
				maxTimeCandidate = time;
			}
			if(time-maxVoltageTime > deathLimitTime) {
				maxVoltageTime = maxTimeCandidate;
				maxVoltage = maxVoltageCandidate;
				maxVoltageCandidate = -Double.MAX_VALUE;
			}
		}
		// With no beat for twice deathLimitTime, the extremes are cleared and lastPulseTime moves
		// to now, so tracking restarts from fresh samples.
		if((time - getLastPulseTime() > (deathLimitTime*2))){
			Log.d("STLOC-oxiData", "reset limits");
			setLastPulseTime(time);
			minVoltage = Double.MAX_VALUE;
			minVoltageCandidate = Double.MAX_VALUE;
			maxVoltage= -Double.MAX_VALUE;
			maxVoltageCandidate = -Double.MAX_VALUE;
		}

		// Resetting lastvoltage keeps the first sample above the high level from being taken as a
		// peak.
		if(pulseStatus == PulseStatus.waitForLowLimit && minVoltage + pulseLowLimit*(maxVoltage-minVoltage) > voltage) {
			pulseStatus = PulseStatus.waitForHighLimit;
			lastvoltage = -Double.MAX_VALUE;
		}

		if(!isRR && pulseStatus == PulseStatus.waitForHighLimit && time - getLastPulseTime() > timeLimitCandidate && time - getLastPulseTime() < deathLimitTime) {
			// This check divides by minVoltage, so it tests the range relative to the baseline
			// rather than its absolute size.
			if(sourceType == 2 && !((maxVoltage-minVoltage)/minVoltage > 0.00001)) {
				// signal range still too small, skip detection
				return;
			}
			else {
				if(minVoltage + pulseHighLimit*(maxVoltage-minVoltage) < voltage) {
					// The peak is the first sample that does not rise above the previous one while
					// above the high level, and its time becomes the beat time. Setting minVoltage
					// to maxVoltage makes the next lower sample start a new minimum.
					if(voltage <= lastvoltage) {
						pulseStatus = PulseStatus.waitForLowLimit;
						minVoltage = maxVoltage;
						double intervalRR = time-getLastPulseTime();
						if(intervalRR > 0){
							currentPulse = (60/intervalRR);
						}

						// For the first beat after a restart the interval is forced to 0, and the
						// dtrt > 0 test below then fails unless lastRR is nonzero.
						if(getLastPulseTime() == 0){
							intervalRR = 0;
						}
						setLastPulseTime(time);

						double dtrt = Math.abs(intervalRR - lastRR);

						lastRR = intervalRR;

						setHasNextPulse(true);
						// An interval is accepted only within 0.15 s of the previous one. After
						// 0.80 s, a value of 1.00 s is rejected but still becomes lastRR, so a
						// following 1.05 s is accepted.
						if(dtrt < 0.15 && dtrt > 0) {

							currentRR = intervalRR; 
							if(intervalRR > 0){
								currentPulse = (60/intervalRR);
							}
							
							if(Settings.isRRLog && rr != null){

								try {
									rr.write(time +";"+ currentRR +";" +oxiBtData.spO2+"\n");
									rrLines++;
								} catch (IOException e) {
									e.printStackTrace();
								}

							} 

							if(nPulse > 0) {
								fillPulse();
								if(startTime == 0.0 ) {
									startTime = time;
									errorTime = 0.0;
								}
								computePulse();
								updateIntervalsVector(time-errorTime-startTime, currentRR);
							}
							
							setHasNextNN(true);

							Log.d("STLOC-", "IOxiViewSubscriber QUALITY: nPulse = "+nPulse +", wrong = "+wrongData+", quality = "+getQuality());

							pulseTimeTab[iPulse++] = currentRR;
							if(iPulse >= N_PULSE) iPulse = 0;
							nPulse++;
						}
					}
					lastvoltage = voltage;
				}
			}
		}

		return;
	}

	/**
	 * Copies the latest value into slots not yet written so the average is not pulled toward zero.
	 * Callers have nPulse > 0, and iPulse equals nPulse until the buffer wraps, so i-1 is never
	 * negative.
	 */
	private void fillPulse(){
		if(nPulse < N_PULSE){  //fill break data
			for (int i = iPulse; i < N_PULSE; i++) {
				pulseTimeTab[i] = pulseTimeTab[i-1];
			}
		}
	}
	
	
	/**
	 * An entry within 0.1 s of the last one is dropped once two entries exist. The pulse field
	 * itself is rounded to one decimal.
	 */
	private void updateIntervalsVector(double time, double intervalRR) {

		double margin = 0.1; // ochrana aby se nektere hodnoty nezapocitavaly dvakrat
		
		Log.d("STLOC-", "IOxiViewSubscriber N: "+nPulse+" in time: "+time);

		pulse = roundDecimals(pulse,1);
		intervalRR = roundDecimals(intervalRR,3);

		if(rrIntervals.size() > 1 && time < (rrIntervals.lastElement().time + margin)) return;


		double T = 0.0;

		// T is the span of the kept window. Below RR_MAX_TIME entries are only appended.
		if(rrIntervals.size() >= 2) {
			T =rrIntervals.lastElement().time - rrIntervals.firstElement().time;
		}
		if(T < RR_MAX_TIME)
		{

			if(substractedTime != 0.0)
				hrvVector = new HrvVector(pulse, intervalRR, time-substractedTime, time);
			else { 
				hrvVector = new HrvVector(pulse, intervalRR, time, time);
			}
			rrIntervals.addElement(hrvVector);
			rrAllIntervals.addElement(hrvVector);
		}
		else
		{
			// drop the oldest intervals and shift the remaining times
			int n = 1;
			if(T >  RR_MAX_TIME+1) n = 2;
			for (int i = 0; i < n; i++) {

				// The second-oldest time is subtracted before the oldest entry is removed, so the
				// new first entry sits at 0. substractedTime collects the shifts so new entries
				// land on the same axis while realTime stays unshifted. The objects are shared
				// with rrAllIntervals, so their time fields shift too.
				double substractTime = rrIntervals.get(1).time;
				substractedTime+= substractTime;

				rrIntervals.removeElementAt(0);
				for (int j = 0; j < rrIntervals.size(); j++) {
					hrvVector = rrIntervals.get(j);

					double newTime = hrvVector.time - substractTime;
					hrvVector.time = newTime;
					rrIntervals.setElementAt(hrvVector, j);
				}
			}
			
			hrvVector = new HrvVector(pulse, intervalRR, time-substractedTime, time);
			rrIntervals.addElement(hrvVector);
			rrAllIntervals.addElement(hrvVector);
		}

		Log.d("STLOC-", "HrvVector: pulse = "+hrvVector.pulse + ", RR = "+hrvVector.intervalRR + ", time = "+hrvVector.time +", realTime = "+hrvVector.realTime);
	}

	/**
	 * Mean of all N_PULSE slots converted to bpm. Ten slots of 0.8 s give 75.
	 */
	public void computePulse() {
		double tot = 0;
		for (int i = 0; i < pulseTimeTab.length; i++) {
			tot += pulseTimeTab[i];
		}
		double p = 60/(tot/pulseTimeTab.length);
		pulse = p;
	}



	public double getDeltaTime() {
		return deltaTime;
	}

	public double getPulse() {
		return pulse;
	}

	/**
	 * Test-and-clear under the lock, so each new beat is reported to one caller once.
	 */
	public synchronized boolean hasNextPulse() {
		if(isHasNextPulse()){
			setHasNextPulse( false);
			return true;
		}
		return false;
	}
	
	
	/**
	 * Seconds since the first recorded interval, or 0 before any.
	 */
	public double getTime() {
		double t = 0;
		if(startTime == 0) {
			return t;
		}
		else {
			if(time-startTime == RR_MAX_TIME){	
				t =RR_MAX_TIME;
			} else {
				t = time-startTime ;
			}
		}
		return t;
	}

	public double getRealTime() {
		return this.time;
	}
	
	
	public void setTime(double x) {
		this.time = x;
	}


	public double getMinVoltage() {
		return minVoltage;
	}


	public void setMinVoltage(double minVoltage) {
		this.minVoltage = minVoltage;
	}



	public double getMaxVoltage() {
		return maxVoltage;
	}


	public void setMaxVoltage(double maxVoltage) {
		this.maxVoltage = maxVoltage;
	}


	public void setDeltaTime(double deltaTime) {
		this.deltaTime = deltaTime;
	}


	public int getRcvCounter() {
		return rcvCounter;
	}


	public void setRcvCounter(int rcvCounter) {
		this.rcvCounter = rcvCounter;
	}


	public double[][] getData() {
		return data;
	}


	public void setData(double[][] data) {
		this.data = data;
	}

	/**
	 * The division is done on ints, so 17 good out of 20 gives 85.0. wrongData also counts
	 * baseline replacements, so the result can fall below zero.
	 */
	public double getQuality() {
		return (nPulse-wrongData)*100/(nPulse > 0? nPulse : 1) ;
	}

	public boolean isRR() {
		return isRR;
	}

	public synchronized Vector<HrvVector> getRrIntervals() {
		return (Vector<HrvVector>) rrIntervals.clone();
	}

	/**
	 * Scanning from the newest entry, to is the first index more than minute seconds older, and
	 * from is the first further index more than minute+RR_MAX_TIME older. With the last entry at
	 * 1000, minute 60 and RR_MAX_TIME 300, it returns roughly times 640 to 940.
	 */
	public Vector<HrvVector> getOldRrIntervals(int minute) {

		synchronized (this) {

			Vector<HrvVector> v = new Vector<HrvVector>(1);
			int size = rrAllIntervals.size(); 
			if(size == 0) return (Vector<HrvVector>) rrAllIntervals.clone();
			double lastRRtime =rrAllIntervals.lastElement().time;
			int to = -1;
			int from = -1;
			for (int i = size-1; i >= 0; i--) {
				if(to < 0) { //nastaveni 'to'
					if(lastRRtime-rrAllIntervals.get(i).time  > minute){
						to = i;
					}
				} else { //najiti 'from'
					if(lastRRtime-rrAllIntervals.get(i).time  > (minute+RR_MAX_TIME)){
						from = i;
						break;
					}
				}
			}
			if(to < 0) to = size-1;
			if(from < 0) from = 0;
			for (int i = from; i <= to; i++) {
				v.add(rrAllIntervals.get(i));
			}
			return v;
		}
	}


	public Vector<HrvVector> getAllIntervals() {
		synchronized (this) {

			Vector<HrvVector> v = new Vector<HrvVector>(1);
			int size = rrAllIntervals.size(); 
			if(size == 0) return (Vector<HrvVector>) rrAllIntervals.clone();
			for (int i = 0; i < size; i++) {
				v.add(rrAllIntervals.get(i));
			}
			return v;
		}
	}

	public synchronized Vector<HrvVector> getRrAllIntervals() {
		return (Vector<HrvVector>) rrAllIntervals.clone();
	}

	/**
	 * Milliseconds truncated to int. Row 0 holds intervals and row 1 the shifted window times.
	 */
	public int[][] getIntVector() {
		int[][] iVector = new int[2][rrIntervals.size()];
		Vector<HrvVector> intervals = (Vector<HrvVector>) rrIntervals.clone();
		for (int i = 0; i < iVector[0].length; i++) {
			iVector[0][i] = (int) (1000 * intervals.get(i).intervalRR);
			iVector[1][i] = (int) (1000 * intervals.get(i).time);
		}
		return iVector;
	}

	/**
	 * Row 1 uses realTime, which the window trimming never shifts.
	 */
	public int[][] getAllIntVector() {
		int[][] iVector = new int[2][rrAllIntervals.size()];
		Vector<HrvVector> intervals = (Vector<HrvVector>) rrAllIntervals.clone();
		for (int i = 0; i < iVector[0].length; i++) {
			iVector[0][i] = (int) (1000 * intervals.get(i).intervalRR);
			iVector[1][i] = (int) (1000 * intervals.get(i).realTime);
		}
		return iVector;
	}

	public Vector<Double> getRrStatisticVector() {
		return rrStatisticVector;
	}

	/**
	 * BigDecimal(double) keeps the exact binary value before HALF_EVEN rounding, so 0.8125 becomes
	 * 0.812 at three places.
	 */
	public double roundDecimals(double d, int i) {
		BigDecimal bd = new BigDecimal(d);
		bd = bd.setScale(i, RoundingMode.HALF_EVEN);
		return bd.doubleValue();
	}

	public boolean isHwGainOk() {
		return hwGainOk;
	}

	/**
	 * Same one-shot consumption as hasNextPulse, for accepted intervals.
	 */
	public synchronized boolean hasNextNN() {

		synchronized (this) {
			if(isHasNextNN()){
				setHasNextNN( false);
				return true;
			}
		}
		return false;

	}

	/**
	 * lastRR, pulse and pulseTimeTab keep their values. A new log file is opened after the old one
	 * is closed.
	 */
	public void restartMeasure() {
		Log.i("STLOC-", "restartMeasure");
		closeLog();
		if(rrAllIntervals!=null) rrIntervals.clear();
		if(rrAllIntervals!=null) rrAllIntervals.clear();
		if(rrStatisticVector!=null) rrStatisticVector.clear();
		isRR = false;
		startTime = 0.0;
		errorTime = 0.0;
		substractedTime = 0.0;
		currentRR = 0.0;
		iData = 0;
		time = 0.0;

		minVoltageTime = 0;
		minVoltage = Double.MAX_VALUE;
		minVoltageCandidate = Double.MAX_VALUE;
		minVoltageTimeCandidate = 0;

		maxVoltageTime = 0;
		maxVoltage = -Double.MAX_VALUE;
		maxVoltageCandidate = -Double.MAX_VALUE;
		maxTimeCandidate = 0;
		
		pulseStatus = PulseStatus.waitForHighLimit;
		lastPulseTime = 0.0;

		// Clears stored HRV data outside this class as well.
		if(hrvData != null) hrvData.resetAllData();
		// nPulse and iPulse are reset together, keeping them equal until the buffer wraps, which
		// fillPulse relies on.
		nPulse = 0;
		iPulse = 0;
		wrongData = 0;
		initializeLog();
	}


	public synchronized boolean isHasNextPulse() {
		return hasNextPulse;
	}


	public synchronized void setHasNextPulse(boolean hasNextPulse) {
		this.hasNextPulse = hasNextPulse;
	}


	public synchronized boolean isHasNextNN() {
		return hasNextNN;
	}


	public synchronized void setHasNextNN(boolean hasNextNN) {
		this.hasNextNN = hasNextNN;
	}


	public double getLastPulseTime() {
		return lastPulseTime;
	}


	public void setLastPulseTime(double lastPulseTime) {
		this.lastPulseTime = lastPulseTime;
	}


	public void stop() {
		closeLog();

	}

	public int getRRLines() {
		return this.rrLines;
	}

	public String getRRLogFilename() {
		return this.rrLogFilename;
	}

	public void setRRLines(int rrLines) {
		this.rrLines = rrLines;
	}

	/**
	 * Affects every instance, because RR_MAX_TIME is static.
	 */
	public void setLength(int max) {
		RR_MAX_TIME = max;
		
	}
}
