/*
 * Declares read-only accessors for one set of measurement figures, covering indices,
 * nervous-system values, heart rate, SDNN, spectral powers and peaks, EI, RI, LF/HF, SpO2, quality
 * and breathing, returned as int, double or String values.
 */
package com.zalvadex.stresslocatorhrv.model;

public interface IDataToServer {
	public String getLentgh();
	public int getRelaxation();
	public int getConcentration();
	public int getPhysicalStressIndex();
	public int getMentalStressIndex();
	public int getSnsValue();
	public int getPnsValue();
	public int getHeartRate();
	public int getSDNN();
	public String getYourCondition();
	public double getTP();
	public double getHF();
	public double getHFPeak();
	public double getLF();
	public double getLFPeak();
	public double getMF();
	public double getEI();
	public double getRI();
	public double getVLF();
	public double getVLFPeak();
	public double getLFHF();
	public double getSpO2();
	public double getQuality();
	public double getBreathing();
	
}
