package com.zalvadex.stresslocatorhrv.model;

public class StressAlg {

	private int age;
	private int pnsValue;
	private int snsValue;
	private int sdnn;
	private int heartRate;

	/**
	 * Buckets the age into 1..4. Every int falls in exactly one branch, and negatives land in
	 * bucket 1.
	 */
	public StressAlg(int age) {
		super();
		if (age<10) this.age = 1;
		if (age>=10 && age<20) this.age = 2;
		if (age<40 && age>=20) this.age = 3;
		if (age>=40) this.age = 4;
	}

	public void updateParameters(HrvResults hrvParams) {
		this.heartRate = hrvParams.meanHeartRate;
		this.snsValue = hrvParams.LfNorm;
		this.pnsValue = hrvParams.HfNorm;
		this.sdnn = hrvParams.SDNN;
	}

	/**
	 * Within each age bucket the cubic in SDNN is replaced by an exponential above that bucket's
	 * threshold. For example, bucket 3 with SDNN 50 gives 602·e^-4.65 ≈ 5.76. With HR 60 this is
	 * scaled by 1.1·(0.1397 + 0.2126·ln 60) ≈ 1.111, giving 6.40, and the index is 93.
	 */
	public int computePhysicalStressIndex() {
		double y = 0;
		int ret = 0;
		switch (age) {
		case 1:
			y = 0.0013 * Math.pow(sdnn, 3.0) - 0.1616 * Math.pow(sdnn, 2.0) + 3.655 * sdnn + 81.5;
			//if the age of the user (child) is less than 10 years: y[i] = 0,0013x^3 - 0,1616x^2 + 3,655x + 81,5
			if(sdnn > 58)
				y = Math.exp(-0.079 * sdnn)*713.92;
			//if sdnn > 58ms: y[i] = (exp(-0,079x)) x 713,92
			break;
		case 2:
			//aged 10 to 19 years:
			//y[i] = 0,0015x^3 - 0,1546x^2 + 2,3113x + 101,37
			y = 0.0015 * Math.pow(sdnn, 3.0) - 0.1546 * Math.pow(sdnn, 2.0) + 2.3113 * sdnn + 101.37;
			if(sdnn > 52)
				//else if SDNN > 52
				//y[i] = 713,89 x (exp(-0,089x))
				y = Math.exp(-0.089 * sdnn)*713.89;
			break;
		case 3:
			//Formula for 20 to 39 years:
			//y[i] = 0,0019x^3 - 0,1901x^2 + 2,784x + 96,199
			y = 0.0019 * Math.pow(sdnn, 3.0) - 0.1901 * Math.pow(sdnn, 2.0) + 2.784 * sdnn + 96.199;
			if(sdnn > 47)
				//else if SDNN > 47
				//y[i] = 602 x (exp(-0,093x))
				y = Math.exp(-0.093 * sdnn)*602.0;
			break;
		case 4:
			//Formula for 40 years and over:
			//y[i] = 0,0029x^3 - 0,2727x^2 + 4,7079x + 82,741
			y = 0.0029 * Math.pow(sdnn, 3.0) - 0.2727 * Math.pow(sdnn, 2.0) + 4.7079 * sdnn + 82.741;
			if(sdnn > 44)
				//else if SDNN > 44
				//y[i] = 719,18 x (exp(-0,105x))
				y = Math.exp(-0.105 * sdnn)*719.18;
			break;
		default:
			break;
		}

		//final calculation
		//index = 100 - y*1,1*(0,1397+0,2126*LN(HR)), with the subtracted term limited to 0..100
		y = y*1.1*(0.1397+0.2126* Math.log(heartRate));
		
		if(y > 100)
			y = 100;
		if(y < 0)
			y = 0;

		// The cast truncates, so 93.6 becomes 93.
		ret = (int)(100-y);
		return ret;
	}

	/**
	 * Computed as 41.54 + 31.296·ln(LfNorm / HfNorm) and clamped to 0..100. Ratio 1 gives 41 and
	 * ratio 2 gives 63. HfNorm 0 gives 0.
	 */
	public int computeMentalStressIndex() {
		double logValue = 0;
		int ret = 0;
			if (pnsValue!= 0) {
				// The float cast forces real division, so 3/2 stays 1.5 instead of 1. snsValue 0
				// gives -Infinity, which clamps to 0.
				logValue = Math.log((float)snsValue/pnsValue);
				ret = (int) (41.54 + 31.296*logValue);
				//calculate basic result
				if(ret < 0)
					ret = 0;
				if(ret > 100)
					ret = 100;
			}
		return ret;
	}
	
	/**
	 * Returns LfNorm from the last updateParameters call.
	 */
	public double computeCoherence() {
		return snsValue;
	}
}
