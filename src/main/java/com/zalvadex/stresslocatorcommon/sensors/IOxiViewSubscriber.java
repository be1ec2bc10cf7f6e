/*
 * Receives a measurement's output: raw values, each new pulse with its HRV data, chart updates
 * from HrvControl, and the end of the link.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;

/**
 * The screen that shows a measurement.
 */
public interface IOxiViewSubscriber {
	public void showCurrentOxiData(long ad);

	public void showNextPulse(IOxiData oxiData, IHrvData hrvData);

	public void updateHrvCharts(HrvControl hrvControl);

	public void hasNextNN();

	public void disconnect();
}
