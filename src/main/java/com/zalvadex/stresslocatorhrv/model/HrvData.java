/*
 * Computes heart-rate-variability measures from beat records. It turns a vector of beat records
 * into parallel arrays, builds an evenly spaced time grid, fills that grid by cubic interpolation,
 * runs a real FFT to get a one-sided power spectrum, and then sums or searches that spectrum by
 * frequency band. Sample interval and rate are static, so the constructor or setT changes them for
 * every instance. Both the grid step and the frequency axis read them, so they must be set before
 * resampling and the FFT. The peak-ratio history is also static and outlives instances until
 * resetAllData clears it.
 */
package com.zalvadex.stresslocatorhrv.model;

import android.util.Log;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;

public class HrvData implements IHrvData {

	private static double sampleRate;
	private double SDNN, RMSSD, SDSD, sigma2;
	private int pNN50, NN50;
	private double coherence = 0.0;

	private static double sampleInterval;
	
	
	/**
	 * Shared across instances. It grows by appending until it holds 21 entries; after that, each
	 * call inserts at index 0 and drops the last entry, so the size stays at 21.
	 */
	private static final Vector<PsdPeakRatios> psdPeakRatiosHistory = new Vector<HrvData.PsdPeakRatios>();
	private class PsdPeakRatios{
		public int lfpeakRation = 0;
		public int hfpeakRation = 0;
		private PsdPeakRatios(final int lfpeakRation,final  int hfpeakRation){
			this.lfpeakRation = lfpeakRation;
			this.hfpeakRation = hfpeakRation;
		}
	}
	
	
	/**
	 * Chooses the grid step from Settings.length: up to 120 gives 0.24 s (about 4.17 Hz), up to
	 * 300 gives 0.3 s, and anything longer gives 0.6 s. The rate is always the reciprocal of the
	 * step.
	 */
	public HrvData() {
		int anzahl = Settings.length;
		Log.i("STLOC-", "HrvDate initialized with length = "+anzahl);
		if (anzahl <= 120)
			sampleInterval = 0.24;
		else if (anzahl <= 300)
			sampleInterval = 0.3;
		else if (anzahl <= 600)
			sampleInterval = 0.6;
		else if (anzahl <= 1200)
			sampleInterval = 0.6;
		else if (anzahl <= 2400)
			sampleInterval = 0.6;
		else
			sampleInterval = 0.6;

		 sampleRate = 1 / sampleInterval;
	}

	/**
	 * Overrides the static step and rate for all instances; the resampling grid and genFreqVector
	 * both read them.
	 */
	@Override
	public void setT(double t) {
		sampleInterval = t;
		sampleRate = 1 / t;
	}

	/**
	 * The grid has 512 points when length*sampleRate+1 stays below 512, otherwise 1024, so the FFT
	 * size is a power of two. Example: length 120 at 1/0.24 Hz gives 501, so 512 points; length
	 * 300 at 1/0.3 Hz gives 1001, so 1024. Row 1 holds times from initialTime in steps of
	 * sampleInterval, and row 0 is left at zero for resample to fill.
	 */
	@Override
	public double[][] get_new4HzTimeseries(int length, int initialTime) {
		int interpolatedRRLength;
		if ((length * sampleRate + 1) < 512)
			interpolatedRRLength = 512;
		else
			interpolatedRRLength = 1024;
		double[][] new_timeseries = new double[2][interpolatedRRLength];

		new_timeseries[1][0] = initialTime;
		for (int i = 1; i < interpolatedRRLength; i++) {
			new_timeseries[1][i] = new_timeseries[1][i - 1] + sampleInterval;
			new_timeseries[0][i] = 0.0;
		}

		return new_timeseries;
	}

	/**
	 * Row 0 is RR, row 1 time, row 2 pulse and row 3 realTime, with one column per element.
	 * resample and the statistics methods rely on this row order.
	 */
	@Override
	public double[][] convertVectorToArray(Vector<HrvVector> vector) {
		double[][] array = new double[4][vector.size()];
		int start = 0;

		for (int i = 0; i < array[0].length; i++) {
			array[0][i] = vector.get(i + start).intervalRR;
			array[1][i] = vector.get(i + start).time;
			array[2][i] = vector.get(i + start).pulse;
			array[3][i] = vector.get(i + start).realTime;
		}
		return array;
	}

	/**
	 * Times in row 1 of oldvector must be ascending. For each grid time, mu is the fraction of the
	 * way from sample x1 to sample x0. Example: x1=10, x0=11 and xp=10.25 give mu=0.25, which is
	 * passed to cubicInterpolation with the two outer neighbours.
	 */
	@Override
	public double[][] resample(double[][] oldvector, double[][] newvector) {
		for (int i = 0; i < newvector[1].length; i++) {
			// Grid points past the last sample take its value.
			double xp = Math.min(newvector[1][i], oldvector[1][oldvector[1].length - 1]);
			int[] surrounding = findIndex(oldvector, xp);
			double x0 = oldvector[1][surrounding[2]];
			double x1 = oldvector[1][surrounding[1]];
			double mu = (xp - x1) / (x0 - x1);

			newvector[0][i] = cubicInterpolation(
					oldvector[0][surrounding[0]], oldvector[0][surrounding[1]],
					oldvector[0][surrounding[2]], oldvector[0][surrounding[3]],
					mu);
		}
		return newvector;
	}

	/**
	 * i becomes the first sample whose time is greater than d, and i2 the last sample whose time
	 * is at most d. They become the inner pair index[1] and index[2], with index[0] and index[3]
	 * as outer neighbours. Example: times 0,1,2,3 and d=1.5 give i=2 and i2=1, so the result is
	 * {0,1,2,3}. At the edges, the outer neighbours repeat the end sample.
	 */
	private int[] findIndex(double[][] oldvector, double d) {
		int[] index = new int[4];

		int i = 0;

		while (i < oldvector[1].length && oldvector[1][i] <= d)
			i++;
		if (i == oldvector[1].length)
			i = 0; // d at the last time: mu is 0 there, so the last sample is taken

		int i2 = oldvector[1].length - 1;

		while (i2 > 0 && oldvector[1][i2] > d)
			i2--;
		if (i2 <= 0)
			i2 = 0; // d <= minimum of time

		// Falls der letzte Vektor noch zur Interpolation benutzt wird
		if (i == oldvector[1].length - 1) {
			index[2] = i;
			index[3] = i;
		} else {
			index[2] = i;
			index[3] = index[2] + 1;
		}
		// Falls der erste Vektor noch zur Interpolation benutzt wird
		if (i2 == 0) {
			index[0] = 0;
			index[1] = 0;
			if (i == 0)
				index[2] = index[2] + 1; // Alle vektoren haben den ersten Punkt
											// verwendet-> speicherplatzh4lter
				// auf den naechsten heben

		} else {
			index[0] = i2 - 1;
			index[1] = i2;
		}

		return index;
	}

	@Override
	public double[][] fft_PSD(double[][] timeseries) {
		// The transform length equals the grid length, so spectrum bin k lies k/(n/2) of the way
		// from 0 Hz to half the sample rate.
		DoubleFFT_1D fft = new DoubleFFT_1D(timeseries[0].length);

		int[] index = new int[2];
		index[0] = 2;
		index[1] = timeseries[0].length / 2;

		double[][] psd = new double[2][index[1]];
		double[] timeSeries = timeseries[0];
		// realForward works in place, so timeseries[0] is overwritten with the packed spectrum and
		// the caller's array no longer holds the resampled series.
		fft.realForward(timeSeries);

		psd[0] = genPSDVector(timeSeries);
		psd[1] = genFreqVector(timeSeries.length / 2);

		return psd;
	}

	/**
	 * Appends one line "x:y" to a text file named after filename under C:/; an IOException is only
	 * printed.
	 */
	public void log(final double x, final double y, final String filename) {
		File log = new File("C:/" + filename + ".txt");
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(log, true));
			bw.write(x + ":" + y + "\n");
			bw.flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the frequency axis by repeatedly adding a step of sampleRate*0.5/(length-1), rounding
	 * to five decimals at each step, so the last entry lands near half the sample rate. Example:
	 * rate 1/0.24 Hz and length 256 give a step of about 0.00817 Hz.
	 */
	private double[] genFreqVector(int length) {
		double[] freq = new double[length];
		freq[0] = 0.0;

		double newFreq;

		for (int i = 0; i < length; i++) {
			if (i != 0) {
				newFreq = Math.round((freq[i - 1] + (sampleRate * 0.5)
						/ (length - 1)) * 100000);
				freq[i] = newFreq / 100000.0;
			}
		}
		return freq;
	}

	/**
	 * JTransforms packs the real and imaginary parts of bin k at 2k and 2k+1, but index 1 holds
	 * the real part of the Nyquist bin. Clearing real[0] and img[0] therefore drops both the DC
	 * and the Nyquist term. Each value is divided by n and doubled to give one-sided power.
	 */
	private double[] genPSDVector(double[] fftTimeseries) {
		double[] real = new double[fftTimeseries.length / 2];
		double[] img = new double[fftTimeseries.length / 2];
		double[] psd = new double[fftTimeseries.length / 2];

		for (int i = 0; i < fftTimeseries.length / 2; i++) {
			real[i] = fftTimeseries[2 * i];
			img[i] = fftTimeseries[2 * i + 1];
		}
		img[0] = 0.0;
		real[0] = 0.0;

		for (int i = 0; i < fftTimeseries.length / 2; i++) {
			real[i] = real[i] / fftTimeseries.length;
			img[i] = img[i] / fftTimeseries.length;

			psd[i] = (real[i] * real[i] + img[i] * img[i]) * 2.0;
		}
		return psd;
	}

	@Override
	public void ComputeSDNNandMeanHR(double[][] timeseries, HrvResults res) {
		double[] RRs = timeseries[0];

		int anzMeas = 0;
		double mittelRR = 0.0;

		double mittelHR = 0.0;

		for (int i = 0; i < RRs.length; i++) {
			if (RRs[i] != 0.0) {
				mittelRR += RRs[i];
				mittelHR += timeseries[2][i];
				anzMeas++;
			}
		}
		mittelRR = mittelRR / anzMeas;
		mittelHR = mittelHR / anzMeas;

		double sigma2 = 0.0;
		for (int i = 0; i < RRs.length; i++) {
			if (RRs[i] != 0.0)
				sigma2 += ((RRs[i] - mittelRR) * (RRs[i] - mittelRR));
		}

		sigma2 = sigma2 / anzMeas;

		this.sigma2 = sigma2;

		SDNN = Math.sqrt(sigma2);
		res.SDNN = (int) (SDNN * 1000.0);
		res.meanHeartRate = (int) mittelHR;

	}

	@Override
	public int getSDNN() {
		return (int) SDNN;
	}

	@Override
	public int getRMSSD() {
		return (int) RMSSD;
	}

	@Override
	public int getpNN50() {
		return pNN50;
	}

	@Override
	public int getSDSD() {
		return (int) SDSD;
	}

	@Override
	public int getSigma2() {
		return (int) sigma2;
	}

	@Override
	public double[] prepareForPlot(double[][] psd) {

		double[] plotData = new double[8];
		for (int i = 0; i < plotData.length; i++)
			plotData[i] = 0.0;

		for (int i = 0; i < psd[1].length; i++) {// Spektrale Power in B4ndern
													// aufteilen

			double freq = psd[1][i];

			if (freq > 0.0020 && freq <= 0.04) {
				plotData[0] += psd[0][i];
			}
			if (freq > 0.04 && freq <= 0.1) {
				plotData[1] += psd[0][i];
			}

			if (freq > 0.1 && freq <= 0.15) {
				plotData[2] += psd[0][i];
			}

			if (freq > 0.15 && freq <= 0.20) {
				plotData[3] += psd[0][i];
			}

			if (freq > 0.2 && freq <= 0.25) {
				plotData[4] += psd[0][i];
			}

			if (freq > 0.25 && freq <= 0.3) {
				plotData[5] += psd[0][i];
			}

			if (freq > 0.3 && freq <= 0.35) {
				plotData[6] += psd[0][i];
			}

			if (freq > 0.35 && freq <= 0.4) {
				plotData[7] += psd[0][i];
			}
		}
		return plotData;
	}

	@Override
	public void computeSpectralResults(double[][] psd, HrvResults results) {
		double vlf = 0.0;
		double mf = 0.0;
		double lf1 = 0.0;
		double lf2 = 0.0;

		double hf4 = 0.0;
		// Double.MIN_VALUE is the smallest positive double, so a band whose bins are all zero
		// keeps a peak frequency of 0.0.
		double maxHF = Double.MIN_VALUE;
		double frMaxHF = 0.0;
		double maxLF = Double.MIN_VALUE;
		double maxLF1 = Double.MIN_VALUE;
		double maxVLF = Double.MIN_VALUE;
		double maxMF = Double.MIN_VALUE;
		double frMaxLF = 0.0;
		double frMaxLF1 = 0.0;
		double frMaxMF = 0.0;
		double frMaxVLF = 0.0;
		double totPower = 0.0;
		double cohSum = 0.0;
		double anzV = 0.0;
		int indexMaxHF = 0;
		int indexMaxLF = 0;

		for (int i = 0; i < psd[0].length; i++) {
			double freq = psd[1][i];
			double power = psd[0][i];
			if (freq > 0.16 && freq <= 0.4) {
				if (power > maxHF) {
					maxHF = power;
					frMaxHF = freq;
					indexMaxHF = i;
				}
			}

			if (freq > 0.06 && freq <= 0.16) {
				if (power > maxLF) {
					maxLF = power;
					frMaxLF = freq;
					indexMaxLF = i;
				}
			}

			if (freq > 0.075 && freq <= 0.15) {
				if (power > maxMF) {
					maxMF = power;
					frMaxMF = freq;
				}
			}
			if (freq > 0.016 && freq <= 0.075) {
				if (power > maxLF1) {
					maxLF1 = power;
					frMaxLF1 = freq;
				}
			}

			if (freq > 0.0033 && freq <= 0.04) {
				if (power > maxVLF) {
					maxVLF = power;
					frMaxVLF = freq;
				}
			}

			if (freq > 0.002 && freq <= 0.4) {
				totPower += power;
			}

			if (freq > 0.002 && freq <= 0.04) {
				vlf += power;
			}

			if (freq > 0.04 && freq <= 0.16) {
				lf2 += power;
			}

			if (freq > 0.16 && freq <= 0.4) {
				hf4 += power;
			}

			if (freq > 0.04 && freq <= 0.075) {
				lf1 += power;
			}

			if (freq > 0.075 && freq <= 0.15) {
				mf += power;
			}

			if (freq > 0.04 && freq <= 0.4) {
				cohSum += power;
				anzV++;
			}

		}

		double maxHF2 = Double.MIN_VALUE;
		double frMaxHF2 = 0.0;
		double frMaxLF2 = 0.0;
		double maxLF2 = Double.MIN_VALUE;
		double maxLF2Bin = Double.MIN_VALUE;
		for (int i = 0; i < psd[0].length; i++) {
			double freq = psd[1][i];
			double power = psd[0][i];

			if (freq > 0.16 && freq <= 0.4) {
				if (power > maxHF2 && (indexMaxHF < i - 1 || indexMaxHF > i + 1)) {
					maxHF2 = power;
					frMaxHF2 = freq;
				}
			}

			if (freq > 0.06 && freq <= 0.16) {
				if (power > maxLF2Bin && (indexMaxLF < i - 1 || indexMaxLF > i + 1)) {
					// i-1 is valid here because bin 0 has frequency 0 and never falls in this
					// band. The bin is picked by its own power; its power with both neighbours is
					// kept.
					maxLF2Bin = power;
					maxLF2 = power + psd[0][i - 1] + psd[0][i + 1];
					frMaxLF2 = freq;
				}
			}

		}

		double peakIndexPr = 0.0;
		if (maxLF > maxHF)
			peakIndexPr = maxLF;
		else
			peakIndexPr = maxHF;

		// Coherence is the larger of the LF and HF peaks over the mean power in 0.04–0.4 Hz, minus
		// one, times 100 over the bin count. The reported value averages this with the previous
		// call's value on this instance.
		if (anzV > 0.0 && cohSum > 0.0) {
			double oldCoherence = coherence;
			coherence = ((peakIndexPr / (cohSum / anzV)) - 1.0) * 100.0 / anzV;

			results.coherence = (oldCoherence + coherence) / 2.0;
		}

		results.frMaxHf = frMaxHF;
		// The reliability is the runner-up peak's frequency divided by the main peak's frequency.
		// It is left unchanged when no HF peak was found.
		if (frMaxHF > 0.0)
			results.frMaxHfReliability = frMaxHF2 / frMaxHF;

		results.frMaxLf = frMaxLF;
		Log.d("STLOC-", "frMaxLf: " + frMaxLF + ", power:" + maxLF);
		if (frMaxLF > 0.0)
			results.frMaxLfReliability = frMaxLF2 / frMaxLF;

		results.frMaxMf = frMaxMF;

		results.frMaxVlf = frMaxVLF;

		results.frMaxLf1 = frMaxLF1;

		double sum = totPower - vlf; // Spektralanteil 4 0.04 Hz

		if (sum != 0 || ((lf2 + hf4) - maxHF != 0) || ((lf2 + hf4) - maxLF != 0)) {
			// Example: lf2=300 and hf4=700 with sum=1000 give LfNorm 30 and HfNorm 70.
			results.LfNorm = (int) ((lf2 / sum) * 100);

			results.HfNorm = (int) ((hf4 / sum) * 100);

			results.HfPower = hf4;
			results.LfPower = lf2;
			results.Lf1Power = lf1;
			results.MfPower = mf;
			results.VlfPower = vlf;
			results.TotalPower = totPower;
			results.maxPowerPeakLf2 = maxLF2;
			// Each peak is compared with the remaining LF+HF power. Example: maxHF=200 and
			// lf2+hf4=1000 give 200/800*200 = 50.
			int hfpeakRation = (int)((maxHF / ((lf2 + hf4) - maxHF))*200);
			int lfpeakRation = (int)((maxLF / ((lf2 + hf4) - maxLF))*200);
			if(hfpeakRation<0)
				hfpeakRation=0;
			
			if(lfpeakRation<0)
				lfpeakRation=0;
			
			Log.i("STLOC-", "hrvdata - psdPeakRatiosHistory.size() = "+psdPeakRatiosHistory.size());
			if(psdPeakRatiosHistory.size()>20){
				psdPeakRatiosHistory.add(psdPeakRatiosHistory.indexOf(psdPeakRatiosHistory.firstElement()),new PsdPeakRatios(lfpeakRation, hfpeakRation));
				psdPeakRatiosHistory.remove(psdPeakRatiosHistory.indexOf(psdPeakRatiosHistory.lastElement()));
				
				int hfpeak = 0;
				int lfpeak = 0;
				int count = 0;
				// Starts at index 1, so the entry just inserted at index 0 is left out; pairs with
				// either ratio at zero are ignored.
				for(int i=1;i<psdPeakRatiosHistory.size();i++){
					if(psdPeakRatiosHistory.elementAt(i).hfpeakRation != 0 && psdPeakRatiosHistory.elementAt(i).lfpeakRation != 0){
						count+=1;
						lfpeak += psdPeakRatiosHistory.elementAt(i).lfpeakRation;
						hfpeak += psdPeakRatiosHistory.elementAt(i).hfpeakRation;
					}
				}
				// Keeps the divisor at least one, so with no usable pairs both ratios come out as
				// 0.
				count = (count == 0)? (count+1) : count;
				results.HfPeakRatio = hfpeak / count;
				results.LfPeakRatio = lfpeak / count;
				Log.i("STLOC-", "hrvdata - hrvResults.LfPeakRatio = "+results.LfPeakRatio);
				
			}else{
				psdPeakRatiosHistory.add(new PsdPeakRatios(lfpeakRation, hfpeakRation));
				results.HfPeakRatio = 0;
				results.LfPeakRatio = 0;
			}
			
		}
		
		

		Log.d("STLOC-", "HRVDATA - LF+HF = " + (lf2+ hf4));
	}

	public double roundDecimals(double d, int c) {
		// new BigDecimal(double) takes the exact binary value of d before rounding half-even to c
		// decimals.
		return new BigDecimal(d).setScale(c, RoundingMode.HALF_EVEN).doubleValue();
	}

	@Override
	public void resetAllData() {
		Log.i("STLOC-", "hrvdata - reset psdPeakRatiosHistory");
		psdPeakRatiosHistory.clear();
	}


	@Override
	public void computeHrMinMax(double[][] timeseries, HrvResults res) {
		double[] hrs = timeseries[2];

		double hrmax = 0.0;
		double hrmin = 0;

		boolean first = true;

		for (int i = 0; i < hrs.length; i++) {
			if (hrs[i] != 0.0) {
				if (first){
					hrmin = hrs[i];
					hrmax = hrs[i];
					first = false;
				}
				if (hrmin > hrs[i])
					hrmin = hrs[i];
				if (hrmax < hrs[i])
					hrmax = hrs[i];
			}
		}

		res.hrMax = hrmax;
		res.hrMin = hrmin;
	}

	@Override
	public int getLentgh() {
		return Settings.length;
	}

	private double cubicInterpolation(double v0, double v1, double v2,
			double v3, double mu) {

		double a, b, c, d;

		double mu2 = mu * mu;
		a = v3 - v2 - v0 + v1;
		b = v0 - v1 - a;
		c = v2 - v0;
		d = v1;
		return (a * mu * mu2 + b * mu2 + c * mu + d);
	}
}
