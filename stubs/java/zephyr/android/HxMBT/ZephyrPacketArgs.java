// Stand-in for the Zephyr HxM Bluetooth SDK's ZephyrPacketArgs: message id and payload of one frame.
package zephyr.android.HxMBT;

public class ZephyrPacketArgs {

    private final int msgId;
    private final byte[] bytes;

    /** msgId 0..255, bytes is the payload alone (no STX, id, DLC, CRC or ETX) */
    public ZephyrPacketArgs(int msgId, byte[] bytes) {
        this.msgId = msgId;
        this.bytes = bytes;
    }

    public int getMsgID() {
        return msgId;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
