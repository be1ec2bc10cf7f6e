/*
 * Three outcomes of a Bluetooth connection attempt; SettingsActivityV2 handles each one on its UI
 * thread.
 */
package com.zalvadex.stresslocatorcommon.sensors;

/**
 * Callbacks of BluetoothDeviceLocator.
 */
public interface IBTStatus {
	public void onConnected();

	public void onDisconnected();

	public void onMustBePaired();
}
