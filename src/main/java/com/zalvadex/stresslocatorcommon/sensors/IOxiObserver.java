package com.zalvadex.stresslocatorcommon.sensors;

import com.zalvadex.stresslocatorhrv.model.OxiBtData;

/**
 * An event source of a measurement: it publishes samples to the OxiResponseHandler and starts
 * and stops HrvControl with itself.
 */
public interface IOxiObserver {
	public void oxiStart();

	public void oxiStop();

	public void oxiExit();

	public void addOxiObserver(OxiResponseHandler observer);

	public void addListener(HrvControl hrvControl);

	public void updateRR(int rr, int pulse);

	public void updateOxiData(OxiBtData data);
}
