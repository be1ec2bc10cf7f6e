// Stand-in for the Zephyr HxM Bluetooth SDK's ZephyrProtocol: frames the packets read from the link.
package zephyr.android.HxMBT;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts a reader thread on the comms input stream right away. A frame is
 * STX, msgId, DLC, DLC payload bytes, CRC-8 of the payload, ETX. Each good frame
 * goes to the listeners (on the reader thread); bad ones are skipped. The thread
 * ends when the stream ends or fails, e.g. after BTClient.Close().
 */
public class ZephyrProtocol {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    // STX, msgId, DLC before the payload, CRC and ETX after it
    private static final int OVERHEAD = 5;

    private final List<ZephyrPacketListener> listeners = new CopyOnWriteArrayList<ZephyrPacketListener>();

    // unparsed bytes; never more than one unfinished frame (max 260 bytes) is left over
    private final byte[] buf = new byte[1024];
    private int len = 0;

    public ZephyrProtocol(BTComms comms) {
        final InputStream in = comms.getInputStream();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(in);
            }
        }, "ZephyrProtocol");
        reader.setDaemon(true);
        reader.start();
    }

    public void addZephyrPacketEventListener(ZephyrPacketListener listener) {
        listeners.add(listener);
    }

    private void readLoop(InputStream in) {
        try {
            while (true) {
                int n = in.read(buf, len, buf.length - len);
                if (n < 0) {
                    break;
                }
                len += n;
                parse();
            }
        } catch (IOException e) {
            // link closed
        }
    }

    private void parse() {
        int pos = 0;
        while (true) {
            while (pos < len && (buf[pos] & 0xff) != STX) {
                pos++;
            }
            if (len - pos < 3) {
                break;
            }
            int dlc = buf[pos + 2] & 0xff;
            int frameLen = dlc + OVERHEAD;
            if (len - pos < frameLen) {
                break;
            }
            int crc = buf[pos + 3 + dlc] & 0xff;
            int etx = buf[pos + 4 + dlc] & 0xff;
            if (etx == ETX && crc8(buf, pos + 3, dlc) == crc) {
                byte[] payload = new byte[dlc];
                System.arraycopy(buf, pos + 3, payload, 0, dlc);
                deliver(new ZephyrPacketArgs(buf[pos + 1] & 0xff, payload));
                pos += frameLen;
            } else {
                // not a frame after all: look for the next STX after this one
                pos++;
            }
        }
        System.arraycopy(buf, pos, buf, 0, len - pos);
        len -= pos;
    }

    private void deliver(ZephyrPacketArgs args) {
        ZephyrPacketEvent event = new ZephyrPacketEvent(args);
        for (ZephyrPacketListener listener : listeners) {
            try {
                listener.ReceivedPacket(event);
            } catch (RuntimeException e) {
                // one bad packet must not stop the reader
                e.printStackTrace();
            }
        }
    }

    /** CRC-8, polynomial 0x8C (reflected), initial value 0 */
    static int crc8(byte[] data, int off, int count) {
        int crc = 0;
        for (int i = off; i < off + count; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0x8C;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc;
    }
}
