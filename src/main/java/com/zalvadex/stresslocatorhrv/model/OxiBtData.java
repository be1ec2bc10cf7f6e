package com.zalvadex.stresslocatorhrv.model;

/**
 * One sample of an event source: the raw value (ad), pulse, SpO2 and, where the source gives it,
 * the RR interval in seconds.
 */
public class OxiBtData {
	public int signalStrenght;
	public double time;
	public long ad;
	public int sar;
	public int pulse;
	public int spO2;
	public long readCounter;
	public double rr;
}
