// Stand-in for the Zephyr HxM Bluetooth SDK's BTClient: an RFCOMM (SPP) link to the strap.
package zephyr.android.HxMBT;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects (blocking) in the constructor; IsConnected() tells whether it worked.
 * start() hands the connection to the listeners, Close() closes the socket.
 */
public class BTClient {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private final List<ConnectListenerImpl> listeners = new CopyOnWriteArrayList<ConnectListenerImpl>();
    private BluetoothSocket socket;
    private BTComms comms;
    private volatile boolean connected;

    public BTClient(BluetoothAdapter adapter, String address) {
        device = adapter.getRemoteDevice(address);
        try {
            // discovery slows a connection down a lot
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            comms = new BTComms(socket.getInputStream());
            connected = true;
        } catch (IOException e) {
            e.printStackTrace();
            Close();
        } catch (SecurityException e) {
            e.printStackTrace();
            Close();
        }
    }

    public void addConnectedEventListener(ConnectListenerImpl listener) {
        listeners.add(listener);
    }

    public boolean IsConnected() {
        return connected;
    }

    /** Tells every listener about the connection, on the calling thread. Does nothing when not connected. */
    public void start() {
        if (!connected) {
            return;
        }
        ConnectedEvent<BTClient> event = new ConnectedEvent<BTClient>(this);
        for (ConnectListenerImpl listener : listeners) {
            listener.Connected(event);
        }
    }

    /** Closes the socket, which also ends any ZephyrProtocol reading from it. */
    public void Close() {
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** null when the connection failed */
    public BTComms getComms() {
        return comms;
    }
}
