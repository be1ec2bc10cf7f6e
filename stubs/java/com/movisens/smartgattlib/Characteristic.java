// Stand-in for smartgattlib's Characteristic: UUIDs of the standard GATT characteristics the app looks for.
package com.movisens.smartgattlib;

import java.util.UUID;

public class Characteristic {

    public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
}
