// Stand-in for the Zephyr HxM Bluetooth SDK's ConnectedEvent: carries the connected client.
package zephyr.android.HxMBT;

public class ConnectedEvent<T> {

    private final T source;

    public ConnectedEvent(T source) {
        this.source = source;
    }

    public T getSource() {
        return source;
    }
}
