/*
 * Holds the figures of one heart-rate-variability result as public fields and turns them into
 * semicolon-separated text rows. The constructor stamps the creation time as a "yyyy-MM-dd
 * HH:mm:ss" string and takes the next value of a static counter as the instance id. getLine,
 * getLineHA, getLineRFT and getLineDrone each fill the columns of the matching getHeader method in
 * the same order, formatting numbers through format() and taking the two ratio columns from
 * getEI() and getRI().
 */
package com.zalvadex.stresslocatorhrv.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class HrvResults {

	/**
	 * Shared by all instances and raised by every constructor call, including the one inside
	 * duplicate(), so the first instance gets id 1.
	 */
	public static int idHrvResult;
	public int spo2 = 0;
	public double TotalPower = 0;
	public double LfPower = 0;
	public double HfPower = 0;
	public int LfNorm = 0;
	public int HfNorm = 0;
	public int LfPeakRatio = 0;
	public int HfPeakRatio = 0;
	public int meanHeartRate = 0;
	public int SDNN = 0;
	public double frMaxHf = 0;
	public double frMaxHfReliability = 0;
	public double frMaxLf = 0;
	public double frMaxLfReliability = 0;
	public double hrMax = 0;
	public double hrMin = 0;
	public double VlfPower = 0;
	public double MfPower = 0;
	public double frMaxVlf = 0;
	public double frMaxMf = 0;
	public double frMaxLf1 = 0;
	private int ApEn = 0;
	public double Lf1Power = 0;
	private String time = "";
	/**
	 * Written raw under the "Duration (sec)" header and divided by 60 (integer division) under
	 * "Duration [min]", so the default 200 prints as 3.
	 */
	public int length = 200;
	public int breathingMS = 11111;
	public double coherence = 0;
	public double quality = 100;
	public double maxPowerPeakLf2 = 0;

	public int currHeartRate = 0;
	public int idMyHrvResult = 0;

	public HrvResults() {
		Date currentTime = Calendar.getInstance().getTime();
		// The rows depend on this exact layout: characters 0 to 9 are the date, index 10 is the
		// space, and substring(11) is the clock time.
		time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentTime);
		idHrvResult++;
		idMyHrvResult = idHrvResult;
	}

	public String getTime() {
		return time;
	}

	public HrvResults duplicate() {
		// The new instance's own constructor raises the counter, so the copy gets a fresh
		// idMyHrvResult; idMyHrvResult and currHeartRate are not copied.
		HrvResults r = new HrvResults();
		r.time = time.toString();
		r.ApEn = ApEn;
		r.frMaxHf = frMaxHf;
		r.frMaxHfReliability = frMaxHfReliability;
		r.frMaxLf = frMaxLf;
		r.frMaxLf1 = frMaxLf1;
		r.frMaxLfReliability = frMaxLfReliability;
		r.frMaxMf = frMaxMf;
		r.frMaxVlf = frMaxVlf;
		r.HfNorm = HfNorm;
		r.HfPeakRatio = HfPeakRatio;
		r.HfPower = HfPower;
		r.hrMax = hrMax;
		r.hrMin = hrMin;
		r.length = length;
		r.Lf1Power = Lf1Power;
		r.LfNorm = LfNorm;
		r.LfPeakRatio = LfPeakRatio;
		r.LfPower = LfPower;
		r.meanHeartRate = meanHeartRate;
		r.time = time;
		r.MfPower = MfPower;
		r.SDNN = SDNN;
		r.spo2 = spo2;
		r.TotalPower = TotalPower;
		r.VlfPower = VlfPower;
		// additional data
		r.breathingMS = breathingMS;
		r.coherence=coherence;
		r.quality = quality;
		r.maxPowerPeakLf2 = maxPowerPeakLf2;
		return r;

	}

	public double getEI() {
		// MF share of the power left after removing VLF, e.g. Mf 0.2, Total 1.0, Vlf 0.2 gives
		// 0.25; when Total equals Vlf the double division yields Infinity or NaN.
		return MfPower / (TotalPower - VlfPower);
	}

	public double getRI() {
		// Same denominator as getEI() but with HF power in the numerator.
		return HfPower / (TotalPower - VlfPower);
	}

	/**
	 * Above 1 prints one decimal (2.345 gives "2.3"), from just over 0.001 up to 1 prints four
	 * (0.5 gives "0.5000"), anything else, including zero and negatives, uses one-decimal
	 * scientific notation; the decimal separator follows the default locale.
	 */
	public static String format(double d) {
		String ret = null;
		if (d > 0.001) {
			if (d > 1.0)
				ret = String.format("%.1f", d);
			else
				ret = String.format("%.4f", d);
		} else
			ret = String.format("%.1e", d);
		return ret;
	}

	public static String format(int d) {
		return "" + d;
	}

	public String getLineHA() {
		// Powers are multiplied by 1e6 and the MF/LF, EI, RI and HF share columns by 100 before
		// formatting.
		return time.substring(0, 10) + ";" + time.substring(11) + ";"
				+ length / 60 + ";" + format(meanHeartRate) + ";"
				+ format(SDNN)+ ";"
				+ format(VlfPower*1e6) + ";" + format(LfPower*1e6) + ";"
				+ format(MfPower*1e6) + ";" + format(HfPower*1e6) + ";"
				+ format(LfPower / HfPower) + ";" + format(MfPower*100 / LfPower)
				+ ";" + format(getEI()*100) + ";" + format(getRI()*100)+ ";" + format(100*HfPower / (LfPower+HfPower))
				+ "\n";
	}

	public String getLineRFT() {
		// Unlike the other rows, length is written in seconds, and MF/LF stays a plain ratio.
		return time.substring(0, 10) + ";" + time.substring(11) + ";"
				+ length + ";" + format(meanHeartRate) + ";" + format(SDNN)
				+ ";" + format(MfPower / LfPower) + "\n";
	}

	public java.util.Map<String, String> getNormalValues() {
		// Builds a new map on each call from fixed text; it does not read any field of this
		// result.
		java.util.Map<String, String> norms = new HashMap<String, String>();
		norms.put("SDNN", "141 ± 39");
		norms.put("TP", "3466 ± 1018");
		norms.put("LF", "1170 ± 416");
		norms.put("HF", "975 ± 203");
		norms.put("LF/HF", "1.75 ± 0.35");
		return norms;

	}

	public String getLine() {
		// Emits the 20 columns of getHeader(): TP and the band powers are scaled by 1e6, while the
		// peak frequencies, breathing and quality are written unscaled.
		return time.substring(0, 10) + ";" + time.substring(11) + ";"
				+ length / 60 + ";" + format(meanHeartRate) + ";"
				+ format(SDNN) + ";" + format(TotalPower*1e6) +  ";"
				+ format(LfPower / HfPower) + ";"+ format(getEI()*100)+ ";"
				+ format(getRI()*100) + ";" + format(spo2) + ";" + format(VlfPower*1e6) + ";"
				+ format(LfPower*1e6) + ";" + format(HfPower*1e6) + ";" + format(MfPower*1e6) 		+ ";"
				+ format(frMaxVlf) + ";" + format(frMaxLf) + ";"
				+ format(frMaxHf) + ";" + format(frMaxMf)
				+ ";" + format(breathingMS) + ";" + format(quality)+ "\n";
	}

	public String getCompleteLine() {

		// Carries no date or time, and only some values have a "name = " label; the EI and RI
		// columns are unlabeled.
		return "id = " + idMyHrvResult + "; "
				+ length / 60 + ";"+"HR = " + format(meanHeartRate) + ";" + "SDNN = "+format(SDNN) + ";" +"TP = "
				+ format(TotalPower*1e6) +  ";"+"LF/HF = " + format(LfPower / HfPower) + ";"+ format(getEI()*100) + ";"
				+ format(getRI()*100) + ";" +"spo2 = " + format(spo2) + ";" +"VLF = "+ format(VlfPower*1e6) + ";"
				+"LF = " + format(LfPower*1e6) + ";" +"HF = " +format(HfPower*1e6)  + ";" + "MF = " +format(MfPower*1e6) + ";"

				+ "Q = " + format(quality)+ "\n";
	}

	public String getLineDrone(String phase) {
		// Puts the whole time stamp in one column, writes the powers unscaled, and fills the LF
		// column from Lf1Power rather than LfPower.
		return time + ";" + length / 60 + ";" + phase + ";"
				+ format(meanHeartRate) + ";" + format(SDNN) + ";"
				+ format(TotalPower) + ";" + format(LfPower / HfPower) + ";"
				+  format(spo2) + ";"
				+ format(VlfPower) + ";" + format(Lf1Power) + ";" + format(HfPower) + "\n";
	}

	public String getHeader() {
		return "Date;Time;Duration [min];HR [bpm];SDNN [ms];TP;LF/HF;EI;RI;SpO2;VLF;LF;HF;MF;VLF peak;LF peak;HF peak;MF peak;Breathing[ms];Quality\n";
	}

	public String getHeaderDrone() {
		return "Time;Lenght;Phase;HR;SDNN;TP;LF/HF;SpO2;VLF;LF;HF\n";
	}

	public String getHeaderHA() {
		return "Date;Time;Duration [min];HR [bpm];SDNN [ms];VLF [ms²];LF [ms²];MF [ms²];HF [ms²];LF/HF [-];MF/LF [%];EI [%];RI [%];HF/(LF+HF) [%];\n";
	}

	public String getHeaderRFT() {
		return "Date;Time;Duration (sec);HR [bpm];SDNN [ms];MF/LF\n";
	}
}
