/*
 * Declares the operations of a sensor data source: samples enter through insert(OxiBtData), and
 * callers then read timing, voltage, pulse, SpO2 and quality values, RR interval vectors (current,
 * older by an int argument, or all), and RR log settings, with stop() and restartMeasure()
 * controlling the measurement.
 */
package com.zalvadex.stresslocatorhrv.model;

import java.util.Vector;

public interface IOxiData {
	public void insert(OxiBtData data);

	public double getTime();

	public double getDeltaTime();

	public boolean hasNextPulse();

	public boolean hasNextNN();

	public double getRealTime();

	public void setTime(double d);

	public int[][] getIntVector();

	public int[][] getAllIntVector();

	public void stop();


	public double getVoltage();

	public double getMinVoltage();

	public double getMaxVoltage();

	public double getLastPulseTime();

	public double getPulse();
	
	public double getCurrentPulse();

	public int getSpO2();

	public double getQuality();

	public Vector<HrvVector> getRrIntervals();

	public Vector<HrvVector> getOldRrIntervals(int t);
	
	public Vector<Double> getRrStatisticVector();
	
	public void setLength(int length);
	
public boolean isRR();
	
public Vector<HrvVector> getAllIntervals();

	public void restartMeasure();

	int getRRLines();

	void setRRLines(int rrLines);

	String getRRLogFilename();

}
