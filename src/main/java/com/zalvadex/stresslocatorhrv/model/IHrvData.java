/*
 * Declares HRV work on a series of NN intervals: converting, resampling onto a 4 Hz series,
 * spectrum, and time- and frequency-domain values.
 */
package com.zalvadex.stresslocatorhrv.model;

import java.util.Vector;

/**
 * HRV computations over a series of NN intervals.
 */
public interface IHrvData {
	public void setT(double t);

	public double[][] get_new4HzTimeseries(int length, int initialTime);

	public double[][] convertVectorToArray(Vector<HrvVector> vector);

	public double[][] resample(double[][] oldvector, double[][] newvector);

	public double[][] fft_PSD(double[][] timeseries);

	/**
	 * This method, computeSpectralResults and computeHrMinMax return nothing and write their
	 * results into the HrvResults they are given.
	 */
	public void ComputeSDNNandMeanHR(double[][] timeseries, HrvResults res);

	public int getSDNN();

	public int getRMSSD();

	public int getpNN50();

	public int getSDSD();

	public int getSigma2();

	public double[] prepareForPlot(double[][] psd);

	public void computeSpectralResults(double[][] psd, HrvResults results);

	public void resetAllData();

	public void computeHrMinMax(double[][] timeseries, HrvResults res);

	public int getLentgh();
}
