// Stand-in for the Zephyr HxM Bluetooth SDK's ConnectListenerImpl: base class of connection listeners.
package zephyr.android.HxMBT;

import android.os.Handler;

public class ConnectListenerImpl {

    protected Handler handler;
    protected Handler handler1;

    public ConnectListenerImpl(Handler handler, Handler handler1) {
        this.handler = handler;
        this.handler1 = handler1;
    }

    /** Called by BTClient.start(); subclasses override it. */
    public void Connected(ConnectedEvent<BTClient> eventArgs) {
    }
}
