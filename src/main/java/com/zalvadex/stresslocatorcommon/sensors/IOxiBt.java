package com.zalvadex.stresslocatorcommon.sensors;

import java.io.InputStream;

import zephyr.android.HxMBT.BTClient;

/**
 * A Bluetooth link to a sensor. The HxM path keeps its client and listener in the two statics.
 */
public abstract class IOxiBt {
	public static NewConnectedListener _NConnListener;
	public static BTClient _bt;

	public abstract InputStream getMmInputStream();

	public abstract boolean isClosed();

	public abstract void closeSocket();
}
