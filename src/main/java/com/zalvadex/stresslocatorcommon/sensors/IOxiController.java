package com.zalvadex.stresslocatorcommon.sensors;

/**
 * Controls the measurement of one event source.
 */
public interface IOxiController {
	public IOxiObserver getEventSource();

	public void prepareMeasure(int src);

	public void subscribeData(IOxiViewSubscriber oxiViewSubscriber);

	public void stopMeasure();

	public void startMeasure();

	public void exitMeasure();
}
