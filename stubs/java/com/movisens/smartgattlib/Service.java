// Stand-in for smartgattlib's Service: UUIDs of the standard GATT services the app looks for.
package com.movisens.smartgattlib;

import java.util.UUID;

public class Service {

    public static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
}
