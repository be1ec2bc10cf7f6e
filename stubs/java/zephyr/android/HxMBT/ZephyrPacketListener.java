// Stand-in for the Zephyr HxM Bluetooth SDK's ZephyrPacketListener.
package zephyr.android.HxMBT;

public interface ZephyrPacketListener {

    /** Called on ZephyrProtocol's reader thread for each good frame. */
    void ReceivedPacket(ZephyrPacketEvent eventArgs);
}
