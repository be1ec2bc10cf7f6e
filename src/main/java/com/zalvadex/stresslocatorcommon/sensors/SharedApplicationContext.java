package com.zalvadex.stresslocatorcommon.sensors;

/**
 * Holds the settings that the Bluetooth LE services share.
 */
public class SharedApplicationContext {
	private static final NalevkaSettings settings = new NalevkaSettings();

	public static NalevkaSettings getSettings() {
		return settings;
	}
}
