/*
 * Wraps a Bluetooth socket and its input stream as an IOxiBt. Its closed state joins a local flag
 * with the socket's own connection state.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.bluetooth.BluetoothSocket;

import com.zalvadex.stresslocatorcommon.utils.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * An IOxiBt over a classic Bluetooth socket.
 */
public class OxiBtDevice extends IOxiBt {
	private final InputStream mmInputStream;
	private final BluetoothSocket mmSocket;
	private boolean closed;

	public OxiBtDevice(InputStream mmInputStream, BluetoothSocket mmSocket) {
		this.mmInputStream = mmInputStream;
		this.mmSocket = mmSocket;
	}

	@Override
	public InputStream getMmInputStream() {
		return mmInputStream;
	}

	@Override
	public boolean isClosed() {
		// Reports closed after closeSocket, when there is no socket, or once the socket is no
		// longer connected, for example after the remote side drops.
		return closed || mmSocket == null || !mmSocket.isConnected();
	}

	@Override
	public void closeSocket() {
		// The flag is set before closing, so isClosed is true even if close throws; an IOException
		// is only logged.
		closed = true;
		if (mmSocket != null) {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.d("STLOC-BT", "closeSocket - " + e);
			}
		}
	}
}
