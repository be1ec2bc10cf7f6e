/*
 * Runs a measurement through OxiApp with source type 6 and feeds RR intervals straight into its
 * event source, then checks what HrvControl and the stored interval series report. Each test
 * starts OxiApp first, subscribes a view and calls startMeasure before any updateRR call. The
 * first test feeds 180 s of synthetic intervals and checks mean heart rate, the LF and HF peak
 * frequencies and the signal status. The second test runs two measurements back to back in a 60 s
 * window.
 */
package com.zalvadex.stresslocatorhrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.IOxiObserver;
import com.zalvadex.stresslocatorcommon.sensors.IOxiViewSubscriber;
import com.zalvadex.stresslocatorcommon.sensors.SignalStatus;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.HrvVector;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;
import com.zalvadex.stresslocatorhrv.model.Settings;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The measurement core: RR intervals from a GATT source come out of HrvControl as HRV results. */
@RunWith(RobolectricTestRunner.class)
public class HrvMeasurementTest {

    /**
     * Counts the chart updates that HrvControl pushes to the view; the other callbacks do nothing.
     */
    static class View implements IOxiViewSubscriber {
        int updates;
        public void showCurrentOxiData(long ad) {}
        public void showNextPulse(IOxiData oxiData, IHrvData hrvData) {}
        public void updateHrvCharts(HrvControl hrvControl) { updates++; }
        public void hasNextNN() {}
        public void disconnect() {}
    }

    @Test
    public void rrIntervalsFromGattGiveHrvResults() {
        Settings.length = 180;
        OxiApp.start(null, 6);
        View view = new View();
        OxiApp.oxiViewControl.subscribeData(view);
        OxiApp.oxiViewControl.startMeasure();
        IOxiObserver source = OxiApp.oxiViewControl.getEventSource();

        double t = 0;
        while (t < 180) {
            // Mean interval 0.8 s gives 75 bpm, with modulations at 0.1 Hz (LF) and 0.25 Hz (HF),
            // which are the peaks the asserts below expect.
            double rr = 0.8 + 0.04 * Math.sin(2 * Math.PI * 0.1 * t) + 0.025 * Math.sin(2 * Math.PI * 0.25 * t);
            t += rr;
            // Intervals go in as 1/1024 s units, so 0.8 s becomes 819; the pulse argument is 0.
            source.updateRR((int) Math.round(rr * 1024), 0);
        }

        HrvResults results = OxiApp.hrvControl.getHrvResults();
        assertNotNull(results);
        assertTrue(view.updates > 0);
        // 60 / 0.8 s = 75 bpm, within 1 bpm.
        assertEquals(75, results.meanHeartRate, 1);
        assertEquals(0.1, results.frMaxLf, 0.02);
        assertEquals(0.25, results.frMaxHf, 0.03);
        assertEquals(SignalStatus.DETECTED, OxiApp.hrvControl.getSignalStatus());
    }

    /** 80 s of beats in a 60 s window, a stop, then a new measurement: its intervals start near 0 s. */
    @Test
    public void newMeasurementAfterAFullWindowStartsAtZero() {
        OxiApp.start(null, 6);
        OxiApp.hrvControl.setLength(60);
        OxiApp.oxiViewControl.subscribeData(new View());
        IOxiObserver source = OxiApp.oxiViewControl.getEventSource();
        for (int beats : new int[] {100, 10}) {
            OxiApp.oxiViewControl.startMeasure();
            // Intervals alternate between 819 and 820, about 0.8 s each, so the first 100 beats
            // make about 80 s and overflow the 60 s window.
            for (int beat = 0; beat < beats; beat++) source.updateRR(819 + beat % 2, 0);
            OxiApp.oxiViewControl.stopMeasure();
        }
        Vector<HrvVector> intervals = OxiApp.oxiViewControl.getOxiData().getRrIntervals();
        assertEquals(0, intervals.firstElement().time, 0.001);
        assertEquals(6.4, intervals.lastElement().time, 0.01);
    }
}
