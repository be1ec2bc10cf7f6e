/*
 * Starts each heart-rate source the way the app does and checks that beats from a simulated device
 * come out as about 75 bpm. Simulated devices here include Robolectric shadows for Bluetooth, BLE
 * GATT, USB, camera and microphone, plus a generator source. pressStart writes the chosen device
 * into preferences and presses start on the settings screen. awaitSource and measure then wait for
 * OxiApp.oxiViewControl to hold the expected source and subscribe a recording View. Service-based
 * sources deliver through broadcasts, which the charts screen takes on the main looper, so those
 * tests idle the looper while polling. Other tests run a source object directly with an HrvControl
 * listener and an observer, to check packet framing, timestamp wrapping, first intervals, data
 * logging and USB retries.
 */
package com.zalvadex.stresslocatorcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.usb.*;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.TestServer;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivityBasic;
import com.zalvadex.stresslocator.view.activity.common.SettingsActivityV2;
import com.zalvadex.stresslocatorcommon.oxiobservers.*;
import com.zalvadex.stresslocatorcommon.sensors.*;
import com.zalvadex.stresslocatorhrv.model.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.locks.LockSupport;

/** Each source, started as the app starts it, turns a stand-in device's beats into a heart rate. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    /** Records the heart rate of every beat the measurement reports. */
    static class View implements IOxiViewSubscriber {
        /**
         * Written from the source's thread and read by the test's polling loops, hence volatile.
         */
        volatile double hr;
        volatile int beats;
        public void showCurrentOxiData(long ad) {}
        /**
         * Keeps only the latest pulse and a count of beats; the tests assert on these two values.
         */
        public void showNextPulse(IOxiData oxiData, IHrvData hrvData) { hr = oxiData.getCurrentPulse(); beats++; }
        public void updateHrvCharts(HrvControl hrvControl) {}
        public void hasNextNN() {}
        public void disconnect() {}
    }

    @Before
    public void setUp() {
        TestServer.get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Picks the device in the preferences and presses the start button of the settings screen. */
    private static void pressStart(String device) {
        // The settings screen reads "Device" when start is pressed, so the preference must be
        // written before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("Device", device).commit();
        Robolectric.buildActivity(SettingsActivityV2.class).setup().get().findViewById(R.id.fab_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the connect thread's callback to start the source on the main thread. */
    private static void awaitSource(Class<?> source) throws InterruptedException {
        // Polls for up to 100 × 100 ms for a connect thread that posts its result to the main
        // looper.
        for (int i = 0; i < 100 && !(OxiApp.oxiViewControl != null && source.isInstance(OxiApp.oxiViewControl.getEventSource())); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(source.isInstance(OxiApp.oxiViewControl.getEventSource()));
    }

    /** Starts the measurement as the charts screen does, with a 120 s window. */
    private static View measure() {
        // Sets the 120 s window before subscribing and starting, as the charts screen does.
        OxiApp.hrvControl.setLength(120);
        View view = new View();
        OxiApp.oxiViewControl.subscribeData(view);
        OxiApp.oxiViewControl.startMeasure();
        return view;
    }

    @Test
    public void generatorBeatsEvery800msGive75Bpm() throws Exception {
        // The generator produces an interval every 800 ms, and 60 / 0.8 s = 75 bpm.
        pressStart("Generator");
        assertTrue(OxiApp.oxiViewControl.getEventSource() instanceof WakerOxiGenerator);
        View view = measure();
        for (int i = 0; i < 300 && view.beats < 6; i++) Thread.sleep(100);
        OxiApp.oxiViewControl.exitMeasure();
        assertTrue(view.beats >= 6);
        assertEquals(75, view.hr, 3);
        // A second measurement on the same controller
        OxiApp.oxiViewControl.prepareMeasure(7);
        View again = measure();
        for (int i = 0; i < 300 && again.beats < 6; i++) Thread.sleep(100);
        OxiApp.oxiViewControl.exitMeasure();
        assertTrue(again.beats >= 6);
    }

    /** 8- or 16-bit heart rate (flag bit 0), energy expended (bit 3, 300 kJ), RR in 1/1024 s (bit 4). */
    /** A notifying characteristic with its client configuration descriptor, in a service of its own. */
    private static BluetoothGattCharacteristic notifying(UUID service, UUID characteristic, UUID config) {
        // The descriptor is the client configuration, where the app writes the enable value to
        // subscribe. Adding the characteristic to a new service lets getService() return that
        // service for discovery.
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifying.addDescriptor(new BluetoothGattDescriptor(config, 0));
        new BluetoothGattService(service, 0).addCharacteristic(notifying);
        return notifying;
    }

    private static byte[] measurement(int flags, int rr) {
        // The byte order follows the standard heart-rate measurement layout: flags, an 8-bit HR of
        // 75, then a zero high byte when bit 0 asks for 16 bits. Energy 0x012c (300) and the RR
        // value follow, both little-endian.
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(flags);
        value.write(75);
        if ((flags & 0x01) != 0) value.write(0);
        if ((flags & 0x08) != 0) value.write(new byte[] {0x2c, 0x01}, 0, 2);
        // For rr = 819 (0x0333) this writes 0x33 then 0x03.
        if ((flags & 0x10) != 0) value.write(new byte[] {(byte) rr, (byte) (rr >> 8)}, 0, 2);
        return value.toByteArray();
    }

    /** A chest strap notifies heart-rate measurements in each layout, each beat's followed by one without RR. */
    @Test
    public void gattHeartRateMeasurementRrFieldsGive75Bpm() {
        Application app = RuntimeEnvironment.getApplication();
        // BLE must be reported as a system feature, or the "Gatt" start would not choose the BLE
        // service.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothDevice strap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        SharedApplicationContext.getSettings().setLastBtleDeviceAddress(strap.getAddress());
        pressStart("Gatt");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothLeHrService.class.getName(), started.getComponent().getClassName());
        // The service is only recorded as started, so the test builds and starts it itself from
        // that Intent.
        Robolectric.buildService(BluetoothLeHrService.class, started).create().startCommand(0, 1);
        Robolectric.buildActivity(ChartsActivityBasic.class).setup();
        BluetoothGattCharacteristic hrm = notifying(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT), UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        // 0000180d is the standard Heart Rate service UUID that holds the measurement
        // characteristic.
        BluetoothGatt gatt = foundAndConnected(strap, hrm);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        for (int beat = 0; beat < 20; beat++) {
            // RR alternates 819 and 820 ticks of 1/1024 s. The mean, 819.5 / 1024 ≈ 0.8003 s,
            // gives 74.97 bpm.
            int rr = 819 + beat % 2; // 0.8 s in 1/1024 s
            // Cycles through 8- and 16-bit heart rate, each with and without energy, all with RR.
            // Each is followed by an energy-only notification without RR, which must add no beat.
            hrm.setValue(measurement(new int[] {0x10, 0x11, 0x18, 0x19}[beat % 4], rr));
            callback.onCharacteristicChanged(gatt, hrm);
            hrm.setValue(measurement(0x08, 0));
            callback.onCharacteristicChanged(gatt, hrm);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(75, OxiApp.oxiViewControl.getOxiData().getCurrentPulse(), 0.5);
    }

    /** The strap services stopped before a device is found end the Bluetooth discovery they started. */
    @Test
    public void strapServicesStoppedWhileSearchingEndDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // Starting the strap service begins classic Bluetooth discovery. Destroying it before any
        // device is found must cancel discovery. The strap-and-oximeter service is checked the
        // same way.
        ServiceController<BluetoothLeHrService> hr = Robolectric.buildService(BluetoothLeHrService.class).create().startCommand(0, 1);
        assertTrue(adapter.isDiscovering());
        hr.destroy();
        assertFalse(adapter.isDiscovering());
        ServiceController<BluetoothLeHrServicePN> pn = Robolectric.buildService(BluetoothLeHrServicePN.class).create().startCommand(0, 1);
        assertTrue(adapter.isDiscovering());
        pn.destroy();
        assertFalse(adapter.isDiscovering());
    }

    /** Discovery finds the device, which offers the characteristic's service and connects. */
    private static BluetoothGatt foundAndConnected(BluetoothDevice device, BluetoothGattCharacteristic offered) {
        // The service listens for ACTION_FOUND, and connecting to the found device creates the
        // first GATT on it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service must be discoverable before the connected callback, because the app
        // discovers services once it is connected.
        shadowOf(gatt).addDiscoverableService(offered.getService());
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** The strap and oximeter service keeps a found BLE oximeter connected and subscribes to its data. */
    @Test
    public void strapAndOximeterServiceSubscribesToBleOximeter() {
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothDevice oximeter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        SharedApplicationContext.getSettings().setLastBtleDeviceAddress(oximeter.getAddress());
        ServiceController<BluetoothLeHrServicePN> service = Robolectric.buildService(BluetoothLeHrServicePN.class).create().startCommand(0, 1);
        BluetoothGatt gatt = foundAndConnected(oximeter, notifying(BluetoothLeHrServicePN.BERRY_UUID_SERVICE_DATA,
                BluetoothLeHrServicePN.BERRY_UUID_CHARACTER_RECEIVE, BluetoothLeHrServicePN.BERRY_UUID_CLIENT_CHARACTER_CONFIG));
        // The oximeter's connection stays open, and the last descriptor write enables
        // notifications.
        assertFalse(shadowOf(gatt).isClosed());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        service.destroy();
    }

    /** The strap and oximeter service passes a strap's heart rate to this app alone. */
    @Test
    public void strapAndOximeterServicePassesHeartRateToThisApp() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothDevice strap = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        SharedApplicationContext.getSettings().setLastBtleDeviceAddress(strap.getAddress());
        ServiceController<BluetoothLeHrServicePN> service = Robolectric.buildService(BluetoothLeHrServicePN.class).create().startCommand(0, 1);
        BluetoothGattCharacteristic hrm = notifying(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT), UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        BluetoothGatt gatt = foundAndConnected(strap, hrm);
        hrm.setValue(measurement(0x10, 819));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, hrm);
        // Finds the first broadcast carrying EXTRA_DATA_HR, the 75 from the measurement's HR byte.
        // It must be addressed to this app's package.
        Intent hr = shadowOf(app).getBroadcastIntents().stream().filter(i -> i.hasExtra("EXTRA_DATA_HR")).findFirst().get();
        assertEquals(75, hr.getIntExtra("EXTRA_DATA_HR", 0));
        assertEquals(app.getPackageName(), hr.getPackage());
        service.destroy();
    }

    /**
     * The serial service connects only to its "HC-08" module, which offers both the heart-rate
     * measurement and the serial characteristic, and passes what they notify to this app alone.
     */
    @Test
    public void serialServicePassesRrAndSerialBytesToTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:AA");
        shadowOf(other).setName("Speaker");
        BluetoothDevice module = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:BB");
        shadowOf(module).setName("HC-08");
        ServiceController<BluetoothLeHrServiceSerial> service = Robolectric.buildService(BluetoothLeHrServiceSerial.class).create().startCommand(0, 1);
        // The serial service scans through the BLE scanner rather than discovery. The test
        // delivers two scan results through the first registered callback.
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -60, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(module, null, -60, 0));
        // Only the device named HC-08 gets a GATT connection; the other result is ignored.
        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        BluetoothGattCharacteristic hrm = notifying(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT), UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        BluetoothGattService serial = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), 0);
        // The second service offers a characteristic whose notifications carry text bytes, here
        // '7', '5' and 0xb0.
        BluetoothGattCharacteristic terminal = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), 0x1c, 0);
        serial.addCharacteristic(terminal);
        BluetoothGatt gatt = shadowOf(module).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(hrm.getService());
        shadowOf(gatt).addDiscoverableService(serial);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Flags 0x19: 16-bit HR, energy and RR 819. The RR must reach the app as the string "819".
        hrm.setValue(measurement(0x19, 819));
        callback.onCharacteristicChanged(gatt, hrm);
        terminal.setValue(new byte[] {'7', '5', (byte) 0xb0});
        callback.onCharacteristicChanged(gatt, terminal);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent rr = sent.stream().filter(i -> BluetoothLeHrServiceSerial.RR_DATA.equals(i.getAction())).findFirst().get();
        assertEquals("819", rr.getStringExtra(BluetoothLeHrServiceSerial.RR_DATA_INT));
        // The newest broadcast carries the serial bytes, which start with "75".
        assertTrue(sent.get(sent.size() - 1).getStringExtra(BluetoothLeHrServiceSerial.EXTRA_DATA).startsWith("75"));
        for (Intent intent : sent) assertEquals(app.getPackageName(), intent.getPackage());
        service.destroy();
        // Destroying the service closes the GATT connection.
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** One oximeter packet: sync byte (bit 7, signal in bits 0-2), pleth, bar, pulse, SpO2. */
    private static byte[] packet(int signal, int pleth, int bar, int pulse, int spO2) {
        // Sets the sync bit on the first byte only. The other fields are cast to bytes, so each
        // must stay below 128 to keep bit 7 clear.
        return new byte[] {(byte) (0x80 | signal), (byte) pleth, (byte) bar, (byte) pulse, (byte) spO2};
    }

    /** The paired oximeter, bonded after a device without a name, streams 100 packets a second whose pleth peaks every 0.8 s. */
    @Test
    public void bluetoothOximeterPlethPulsesGive75Bpm() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        // The bonded set lists a nameless device first. pressStart picks "StressLocator", so the
        // source must skip the unnamed device and connect to the named one.
        BluetoothDevice oximeter = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(oximeter).setName("StressLocator");
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:65");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(nameless, oximeter)));
        pressStart("StressLocator");
        awaitSource(WakerOxiBt.class);
        View view = measure();
        Field socket = BluetoothDeviceLocator.class.getDeclaredField("mmSocket");
        socket.setAccessible(true);
        // The locator's private socket is read by reflection. Its shadow's feeder writes into the
        // stream the source reads.
        OutputStream feeder = shadowOf((BluetoothSocket) socket.get(BluetoothDeviceLocator.getInstance())).getInputStreamFeeder();
        for (int n = 0; n < 1000; n++) {
            // A sine with a period of 80 packets: at 100 packets a second, 1000 packets cover 10 s
            // with a peak every 0.8 s, or 75 bpm.
            int pleth = (int) (64 + 50 * Math.sin(2 * Math.PI * n / 80.0));
            feeder.write(packet(4, pleth, 3, 75, 98));
        }
        for (int i = 0; i < 100 && view.beats < 10; i++) Thread.sleep(100);
        OxiApp.oxiViewControl.exitMeasure();
        assertTrue(view.beats >= 10);
        assertEquals(75, view.hr, 1);
    }

    /** A byte with bit 7 set starts a packet; bytes before the first one are not a packet. */
    @Test
    public void oximeterPacketsStartAtTheSyncBit() throws Exception {
        List<OxiBtData> packets = Collections.synchronizedList(new ArrayList<>());
        WakerOxiBt oximeter = new WakerOxiBt(null, 1, RuntimeEnvironment.getApplication().getCacheDir().getPath());
        oximeter.addListener(new HrvControl());
        oximeter.addObserver((o, data) -> packets.add((OxiBtData) data));
        oximeter.oxiStart();
        // Two junk bytes come first, then three packets at offsets 2, 7 and 12, filling exactly 17
        // bytes.
        byte[] stream = {0x12, 0x34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(packet(3, 50, 5, 75, 98), 0, stream, 2, 5);
        System.arraycopy(packet(1, 60, 2, 76, 97), 0, stream, 7, 5);
        System.arraycopy(packet(2, 70, 1, 77, 96), 0, stream, 12, 5);
        oximeter.setInputStream(new ByteArrayInputStream(stream));
        for (int i = 0; i < 50 && packets.size() < 3; i++) Thread.sleep(20);
        oximeter.setExit(true);
        assertEquals(3, packets.size());
        OxiBtData first = packets.get(0), second = packets.get(1);
        // Signal, pleth (ad), bar (sar), pulse and SpO2 come out in packet order. The junk before
        // the first sync byte yields no packet.
        assertEquals("3 50 5 75 98", first.signalStrenght + " " + first.ad + " " + first.sar + " " + first.pulse + " " + first.spO2);
        assertEquals("1 60 2 76 97", second.signalStrenght + " " + second.ad + " " + second.sar + " " + second.pulse + " " + second.spO2);
    }

    /** An HxM frame: STX, id 0x26, DLC, 55-byte payload (HR [11], beat number [12], 15 timestamps from [13]), CRC8, ETX. */
    private static byte[] hxmFrame(int beat, int[] beatTimes) {
        byte[] f = new byte[60];
        // Fills byte 0, the id, the length, HR at payload 11, the beat number at payload 12 and
        // the end byte at 59. The CRC goes at 58.
        f[0] = 0x02; f[1] = 0x26; f[2] = 55; f[3 + 11] = 75; f[3 + 12] = (byte) beat; f[59] = 0x03;
        // Writes up to 15 timestamps, newest first: slot i holds beat − i, and the loop stops at
        // beat 0. Each value is masked to 16 bits and stored little-endian.
        for (int i = 0; i < 15 && beat - i >= 0; i++) {
            int t = beatTimes[beat - i] & 0xFFFF;
            f[3 + 13 + 2 * i] = (byte) t;
            f[3 + 14 + 2 * i] = (byte) (t >> 8);
        }
        int crc = 0;
        // CRC-8 over the 55 payload bytes 3 to 57, shifting right and XOR-ing 0x8C whenever the
        // low bit is set.
        for (int i = 3; i < 58; i++) {
            crc ^= f[i] & 0xff;
            for (int b = 0; b < 8; b++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
        }
        f[58] = (byte) crc;
        return f;
    }

    /** The belt reports two beats a packet, 800 and 801 ms apart, its 16-bit timestamps wrapping past 65535. */
    @Test
    public void hxmTimestampsGiveOneIntervalPerBeat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The classic Bluetooth connect path needs BLUETOOTH_CONNECT on newer API levels.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothDevice belt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(belt).setName("HXM012345");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(belt));
        pressStart("HXM012345");
        awaitSource(WakerOxiHxM.class);
        View view = measure();
        // The shadow hands back the same socket's feeder whatever UUID is asked for, so this
        // reaches the stream the source reads.
        OutputStream feeder = shadowOf(belt.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        int[] beatTimes = new int[41];
        // Starting at 60000 with steps of 801 and 800, the timestamps pass 65535 after about 7
        // beats and wrap to small values.
        beatTimes[0] = 60000;
        for (int k = 1; k < beatTimes.length; k++) beatTimes[k] = beatTimes[k - 1] + 800 + k % 2;
        // Frames for beats 2, 4, … 40: 20 frames, each adding two new beats after the first, for
        // 40 beats.
        for (int beat = 2; beat < beatTimes.length; beat += 2) feeder.write(hxmFrame(beat, beatTimes));
        for (int i = 0; i < 100 && view.beats < 40; i++) Thread.sleep(100);
        OxiApp.oxiViewControl.exitMeasure();
        assertEquals(40, view.beats);
        // The expected rate reads the mean step of 800.5 as 1/1024 s ticks: 61440 / 800.5 ≈ 76.75
        // bpm.
        assertEquals(60 / (800.5 / 1024), view.hr, 0.1);
    }

    /** 1000 oximeter packets sampleTime apart whose pleth peaks every 0.8 s. */
    private static byte[] oximeterBytes(double sampleTime) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int n = 0; n < 1000; n++) {
            // The period is 0.8 / sampleTime packets: 80 at 0.01 s and about 40.6 at 0.0197 s.
            // Both peak every 0.8 s.
            int pleth = (int) (64 + 50 * Math.sin(2 * Math.PI * n * sampleTime / 0.8));
            bytes.write(packet(5, pleth, 0, 75, 98), 0, 5);
        }
        return bytes.toByteArray();
    }

    /** Presses start for the device, checks which service it starts and opens the charts screen. */
    private static Intent startService(String device, Class<?> service) {
        pressStart(device);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(ChartsActivityBasic.class).setup();
        return started;
    }

    /** Lets the charts screen take the broadcasts until it shows 75 bpm or 10 s pass. */
    private static IOxiData awaitPulse() throws InterruptedException {
        IOxiData oxiData = OxiApp.oxiViewControl.getOxiData();
        // Polls up to 100 × 100 ms, idling the looper so the charts screen takes the queued
        // broadcasts, until the pulse is within 1 of 75.
        for (int i = 0; i < 100 && Math.abs(oxiData.getCurrentPulse() - 75) > 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return oxiData;
    }

    /** The BLE oximeter notifies 20 bytes at a time, 100 packets a second, once subscribed. */
    @Test
    public void bleOximeterBytesGive75Bpm() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        BluetoothDevice oximeter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88");
        SharedApplicationContext.getSettings().setLastBtleDeviceAddress(oximeter.getAddress());
        // Builds and starts the BLE service from the Intent the "ble" start recorded.
        Robolectric.buildService(BluetoothLeService.class, startService("ble", BluetoothLeService.class)).create().startCommand(0, 1);
        BluetoothGattCharacteristic receive = notifying(BluetoothLeHrServicePN.BERRY_UUID_SERVICE_DATA,
                BluetoothLeHrServicePN.BERRY_UUID_CHARACTER_RECEIVE, BluetoothLeHrServicePN.BERRY_UUID_CLIENT_CHARACTER_CONFIG);
        BluetoothGatt gatt = shadowOf(oximeter).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(receive.getService());
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        byte[] bytes = oximeterBytes(0.01);
        // 1000 five-byte packets make 5000 bytes, sent as 250 notifications of 20 bytes. A packet
        // can be split across two notifications, so the source must join them.
        for (int i = 0; i < bytes.length; i += 20) {
            receive.setValue(Arrays.copyOfRange(bytes, i, i + 20));
            callback.onCharacteristicChanged(gatt, receive);
        }
        IOxiData oxiData = awaitPulse();
        assertEquals(75, oxiData.getCurrentPulse(), 1);
        assertEquals(98, oxiData.getSpO2());
    }

    /** The USB oximeter's bulk IN endpoint: bulkTransfer reads from {@code bytes}, then times out as an idle device does. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbOximeterConnection extends ShadowUsbDeviceConnection {
        static ByteArrayInputStream bytes;
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Returns bytes as the device sends them. Past the end it returns −1 after parking for
            // the timeout (ms → ns), so the reader's loop does not spin.
            int n = bytes.read(buffer, 0, length);
            if (n < 0) LockSupport.parkNanos(timeout * 1_000_000L);
            return n;
        }
    }

    /** Plugs in the USB oximeter, a CDC serial device with one bulk IN endpoint, with permission granted. */
    private static UsbManager plugInUsbOximeter() {
        // Endpoint 1 in, bulk, 64-byte packets, inside a CDC data interface in one configuration,
        // enough for the serial prober to match a driver.
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {in});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[] {data});
        UsbDevice oximeter = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x10c4, 0xea60, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument grants USB permission, so no permission dialog is needed.
        shadowOf(manager).addOrUpdateUsbDevice(oximeter, true);
        return manager;
    }

    /** The USB oximeter (a CDC serial device) sends about 51 packets a second; the start reaches the service twice. */
    @Test
    @Config(shadows = UsbOximeterConnection.class)
    public void usbOximeterBytesGive75Bpm() throws Exception {
        plugInUsbOximeter();
        UsbOximeterConnection.bytes = new ByteArrayInputStream(oximeterBytes(0.0197));
        // Threads alive before the start. Afterwards only new threads running UsbRecvRunnable are
        // counted.
        Set<Thread> readers = Thread.getAllStackTraces().keySet();
        Intent start = startService("usb", SerialUSBService.class);
        // The start is handled twice, as when it arrives twice, and exactly one reader thread must
        // result.
        Robolectric.buildIntentService(SerialUSBService.class, start).create().handleIntent();
        Robolectric.buildIntentService(SerialUSBService.class, start).create().handleIntent();
        IOxiData oxiData = awaitPulse();
        // Gives a second reader time to start if one was made, so the count below would see it.
        Thread.sleep(500); // the second reader has started running
        assertEquals(1, Thread.getAllStackTraces().entrySet().stream().filter(t -> !readers.contains(t.getKey())
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().endsWith("UsbRecvRunnable"))).count());
        assertEquals(75, oxiData.getCurrentPulse(), 1.5);
        assertEquals(98, oxiData.getSpO2());
    }

    /** A fingertip on the lens: preview frames at about 30 fps whose brightness peaks every 0.8 s. */
    @Test
    public void cameraBrightnessPulsesGive75Bpm() throws Exception {
        pressStart("Camera");
        assertTrue(OxiApp.oxiViewControl.getEventSource() instanceof WakerOxiCam);
        View view = measure();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // A 40×30 preview frame, with the byte count 40*30*3/2 = 1800 of a 4:2:0 YUV frame.
        parameters.setPreviewSize(40, 30);
        camera.setParameters(parameters);
        camera.setPreviewCallback(WakerOxiCam.previewCallback);
        long start = System.nanoTime();
        byte[] frame = new byte[40 * 30 * 3 / 2];
        // For 10 s, sends frames about every 33 ms (near 30 fps) filled with brightness 128 ± 60
        // and a 0.8 s period.
        while (System.nanoTime() - start < 10_000_000_000L) {
            double t = (System.nanoTime() - start) / 1e9;
            java.util.Arrays.fill(frame, (byte) (128 + 60 * Math.sin(2 * Math.PI * t / 0.8)));
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(33);
        }
        OxiApp.oxiViewControl.exitMeasure();
        assertTrue(view.beats >= 5);
        assertEquals(75, view.hr, 4);
    }

    /** The microphone hears a 100 ms sound every 0.8 s (8000 samples a second), 12 s in all. */
    @Test
    public void microphoneSoundPulsesGive75Bpm() throws Exception {
        int[] sample = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Returns 0 once 96000 samples are out: 12 s at 8000 a second.
                if (sample[0] >= 96000) return 0;
                for (int i = 0; i < size; i++, sample[0]++) {
                    // In each 6400-sample cycle (0.8 s) the first 800 samples (100 ms) alternate
                    // ±1500 and the rest are silence.
                    data[offset + i] = (short) (sample[0] % 6400 < 800 ? (i % 2 == 0 ? 1500 : -1500) : 0);
                }
                return size;
            }
        });
        pressStart("Microphone");
        assertTrue(OxiApp.oxiViewControl.getEventSource() instanceof WakerOxiMic);
        View view = measure();
        // Waits until the source has read all samples, up to 15 s, then 500 ms more for the last
        // beat to be processed.
        for (int i = 0; i < 150 && sample[0] < 96000; i++) Thread.sleep(100);
        Thread.sleep(500);
        OxiApp.oxiViewControl.exitMeasure();
        assertTrue(view.beats >= 8);
        assertEquals(75, view.hr, 2);
    }

    /** The generator's first beat after a start is one interval, not the time since 1970. */
    @Test
    public void generatorFirstBeatIsOneInterval() throws Exception {
        List<OxiBtData> beats = Collections.synchronizedList(new ArrayList<>());
        WakerOxiGenerator generator = new WakerOxiGenerator();
        generator.addListener(new HrvControl());
        generator.addObserver((o, data) -> beats.add((OxiBtData) data));
        generator.oxiStart();
        for (int i = 0; i < 50 && beats.isEmpty(); i++) Thread.sleep(100);
        generator.setExit(true);
        long rr = beats.get(0).ad;
        // The first RR must lie between 800 and 2000 ms, not a large value counted from the epoch.
        assertTrue("first RR " + rr, rr >= 800 && rr < 2000);  // the start falls in a 1 s idle sleep
    }

    /** A wrapped 16-bit interval (64736 for 800 ms) moves the USB and BLE sources' time on by 0.8 s. */
    @Test
    public void wrappedIntervalsAdvanceTimeByTheCorrectedInterval() {
        for (IOxiObserver source : new IOxiObserver[] {new WakerOxiUSB(), new WakerOxiBLE()}) {
            List<OxiBtData> samples = new ArrayList<>();
            ((Observable) source).addObserver((o, data) -> samples.add((OxiBtData) data));
            // 64736 is 65536 − 800. Both sources must count it as 800 ms, so the second sample's
            // time is 0.8 + 0.8 = 1.6 s.
            source.updateRR(800, 0);
            source.updateRR(64736, 0);
            assertEquals(source.getClass().getSimpleName(), 1.6, samples.get(1).time, 1e-9);
        }
    }

    /** With the data log setting on, the BLE measurement starts and ends. */
    @Test
    public void bleMeasurementEndsWithTheDataLogOn() {
        // The flag is static, so the finally turns it off again for later tests.
        Settings.DATA_LOG = true;
        try {
            OxiApp.start(null, 8);
            OxiApp.oxiViewControl.startMeasure();
            OxiApp.oxiViewControl.exitMeasure();
        } finally {
            Settings.DATA_LOG = false;
        }
        // Exiting the measurement clears the event source, even with logging on.
        assertEquals(null, OxiApp.oxiViewControl.getEventSource());
    }

    /** Two 7-byte packets and a 5-byte one in one block read, with the data log on. */
    @Test
    public void blockReadKeepsLongPacketsAndLogsTheRawBytes() throws Exception {
        String savedDirectory = Settings.appDirectory;
        // Points the app folder at the cache for the log file; the finally restores it.
        Settings.appDirectory = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int n = 0; n < 3; n++) {
            stream.write(packet(3, 50 + n, 5, 75, 98), 0, 5);
            // The first two packets get two extra bytes each, making them 7 bytes long, and the
            // third stays 5: 19 bytes in all.
            if (n < 2) stream.write(new byte[] {0x11, 0x22}, 0, 2);
        }
        List<OxiBtData> packets = Collections.synchronizedList(new ArrayList<>());
        File log;
        Settings.DATA_LOG = true;
        try {
            WakerOxiBt oximeter = new WakerOxiBt(null, 1, Settings.getUserDirectory());
            oximeter.addListener(new HrvControl());
            oximeter.addObserver((o, data) -> packets.add((OxiBtData) data));
            oximeter.oxiStart();
            oximeter.setInputStream(new ByteArrayInputStream(stream.toByteArray()));
            for (int i = 0; i < 50 && packets.size() < 3; i++) Thread.sleep(20);
            oximeter.oxiStop();
            oximeter.setExit(true);
            log = new File(Settings.getUserDirectory()).listFiles((dir, name) -> name.startsWith("OxiData_"))[0];
        } finally {
            Settings.DATA_LOG = false;
            Settings.appDirectory = savedDirectory;
        }
        assertEquals(3, packets.size());
        // Pleth values 50, 51 and 52 come through in order, so the third packet still parses after
        // the two long ones.
        assertEquals(52, packets.get(2).ad);
        // The OxiData_ log holds exactly the raw bytes read, extra bytes included.
        assertArrayEquals(stream.toByteArray(), java.nio.file.Files.readAllBytes(log.toPath()));
    }

    /** A steady sound for 30 s: the filtered level holds across the filter's wrap after 999 steps (25 s). */
    @Test
    public void microphoneLevelHoldsAcrossTheFilterWrap() throws Exception {
        int[] sample = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // 240000 samples at 8000 a second make 30 s of a steady ±1500 tone.
                if (sample[0] >= 240000) return 0;
                for (int i = 0; i < size; i++, sample[0]++) data[offset + i] = (short) (i % 2 == 0 ? 1500 : -1500);
                return size;
            }
        });
        List<Long> levels = Collections.synchronizedList(new ArrayList<>());
        WakerOxiMic mic = new WakerOxiMic();
        mic.addListener(new HrvControl());
        mic.addObserver((o, data) -> levels.add(((OxiBtData) data).ad));
        mic.oxiStart();
        for (int i = 0; i < 100 && sample[0] < 240000; i++) Thread.sleep(100);
        Thread.sleep(200);
        mic.oxiStop();
        mic.oxiExit();
        // More than 1100 level steps are expected. Steps before 100 are skipped as the filter's
        // warm-up, and every later level, across the wrap, must stay above 900.
        assertTrue(levels.size() > 1100);
        for (int i = 100; i < levels.size(); i++) assertTrue("step " + i + ": " + levels.get(i), levels.get(i) > 900);
    }

    /** A USB connection whose interface can't be claimed, as with an oximeter that was pulled out; counts the reader's tries. */
    @Implements(UsbDeviceConnection.class)
    public static class UnpluggedUsbConnection extends ShadowUsbDeviceConnection {
        static final java.util.concurrent.atomic.AtomicInteger claims = new java.util.concurrent.atomic.AtomicInteger();
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            // Only the reader thread named "unplugged" is counted, so the test's other threads
            // don't add to the count.
            if (Thread.currentThread().getName().equals("unplugged")) claims.incrementAndGet();
            // Claiming always fails, as with an unplugged device, so the reader keeps reopening.
            return false;
        }
    }

    /** The USB reader retries a pulled-out oximeter a few times a second and ends when interrupted. */
    @Test
    @Config(shadows = UnpluggedUsbConnection.class)
    public void usbReaderWaitsBetweenReopensAndEndsWhenInterrupted() throws Exception {
        UsbManager manager = plugInUsbOximeter();
        // Runs the reader directly on a thread named "unplugged", with the device the serial
        // prober finds first.
        Thread reader = new Thread(new UsbRecvRunnable(com.hoho.android.usbserial.driver.UsbSerialProber.findFirstDevice(manager),
                new android.os.Handler(Looper.getMainLooper())), "unplugged");
        reader.start();
        Thread.sleep(1000);
        reader.interrupt();
        reader.join(1000);
        assertTrue("reader still running", !reader.isAlive());
        // One second of retries must make at most 10 claims, and the interrupt must end the thread
        // within the 1 s join.
        assertTrue("tries in 1 s: " + UnpluggedUsbConnection.claims, UnpluggedUsbConnection.claims.get() <= 10);
    }
}
