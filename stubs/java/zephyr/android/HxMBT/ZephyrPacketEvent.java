// Stand-in for the Zephyr HxM Bluetooth SDK's ZephyrPacketEvent: wraps one received packet.
package zephyr.android.HxMBT;

public class ZephyrPacketEvent {

    private final ZephyrPacketArgs packet;

    public ZephyrPacketEvent(ZephyrPacketArgs packet) {
        this.packet = packet;
    }

    public ZephyrPacketArgs getPacket() {
        return packet;
    }
}
