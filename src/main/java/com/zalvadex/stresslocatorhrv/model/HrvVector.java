package com.zalvadex.stresslocatorhrv.model;

/**
 * One NN interval: pulse in bpm, the interval in seconds, its time on the measurement's series
 * and its real time.
 */
public class HrvVector {
	public double pulse;
	public double intervalRR;
	public double time;
	public double realTime;

	public HrvVector(double pulse, double intervalRR, double time, double realTime) {
		this.pulse = pulse;
		this.intervalRR = intervalRR;
		this.time = time;
		this.realTime = realTime;
	}
}
