// Stand-in for the Zephyr HxM Bluetooth SDK's comms object: what BTClient hands to ZephyrProtocol.
package zephyr.android.HxMBT;

import java.io.InputStream;

public class BTComms {

    private final InputStream in;

    public BTComms(InputStream in) {
        this.in = in;
    }

    public InputStream getInputStream() {
        return in;
    }
}
