package com.zalvadex.stresslocatorcommon.model.OximeterData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Byte stream -> DataParser packets -> PackageParser values, as the oximeter sources wire them. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private PackageParser pkg;
    private DataParser data;

    private void start(DataParser.Protocol protocol) {
        pkg = new PackageParser(new PackageParser.OnDataChangeListener() {
            public void onSpO2ParamsChanged() {
                PackageParser.OxiParams p = pkg.getOxiParams();
                events.add("params " + p.getSpo2() + " " + p.getPulseRate() + " " + p.rrInterval + " " + p.getBattery());
            }
            public void onSpO2WaveChanged(long wave) {
                events.add("wave " + wave + " " + pkg.getOxiParams().getSpo2() + " " + pkg.getOxiParams().getPulseRate());
            }
        });
        data = new DataParser(protocol, raw -> pkg.parseAuto(data, raw));
        data.start();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** 12-byte ISRAEL packet: sync, 22-bit IR low byte first, flag, SpO2, status, battery, RR/2, count. */
    private static byte[] israel(int ir, int flag, int spo2, int halfRr) {
        return bytes(0x55, 0xAA, ir & 0xFF, (ir >> 8) & 0xFF, 0xC0 | (ir >> 16), flag, spo2, 0, 80, halfRr & 0xFF, halfRr >> 8, 0);
    }

    private void expect(String... expected) throws InterruptedException {
        for (String e : expected) assertEquals(e, events.poll(5, TimeUnit.SECONDS));
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void bciPacketsDecodeAfterAutoProbeAndJunk() throws InterruptedException {
        // Header bit 7 + PI, wave, bit 6 = pulse bit 7 (other bits ignored), pulse low 7 bits, SpO2.
        byte[] a = bytes(0x85, 40, 0x0F, 72, 97);
        byte[] b = bytes(0x83, 41, 0x40, 0x10, 98);
        byte[] probe = new byte[61];  // AUTO eats 61 bytes; no 0x55 / 0xAA in them means BCI
        for (int i = 0; i < 60; i++) probe[i] = a[i % 5];
        start(DataParser.Protocol.AUTO);
        data.add(concat(probe, bytes(0x12, 0x55), a, bytes(0x7F), b));
        expect("wave 40 97 72", "wave 41 98 144");
        assertEquals(DataParser.Protocol.BCI, data.mCurProtocol);
        assertEquals(3, pkg.getOxiParams().getPi());
    }

    @Test
    public void israelSplitsParameterAndWavePackets() throws InterruptedException {
        byte[] params = israel(200000, 0, 97, 300);
        byte[] probe = new byte[61];  // five packets: five 0x55 and five 0xAA mean ISRAEL
        for (int i = 0; i < 60; i++) probe[i] = params[i % 12];
        start(DataParser.Protocol.AUTO);
        data.add(concat(probe, bytes(0x55, 0x12, 0x33), params,
                israel(100000, 0, 97, 300),   // same SpO2 and RR: wave; new minimum maps to 200
                israel(0, 1, 97, 300),        // flag set: neither buffered nor shown
                israel(150000, 0, 97, 300),   // halfway between 100000 and 200000 maps to 100
                israel(200000, 0, 98, 300))); // SpO2 changed: parameter update
        expect("params 97 100 600 80", "wave 200 97 100", "wave 100 97 100", "params 98 100 600 80");
        assertEquals(DataParser.Protocol.ISRAEL, data.mCurProtocol);
    }

    @Test
    public void stopEndsParsing() throws InterruptedException {
        start(DataParser.Protocol.BCI);
        data.stop();
        data.add(bytes(0x85, 40, 0, 72, 97, 0x85, 41, 0, 72, 97, 0x85, 42, 0, 72, 97));
        Thread.sleep(500);
        assertTrue("packets parsed after stop: " + events, events.size() <= 1);
    }
}
