/*
 * Standard 128-bit UUID strings of the Heart Rate Measurement characteristic and the Client
 * Characteristic Configuration descriptor.
 */
package com.zalvadex.stresslocatorcommon.sensors;

/**
 * Standard GATT attributes the services use.
 */
public class SampleGattAttributes {
	public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
