package com.zalvadex.stresslocatorhrv.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Resampling grid, cubic resampling, spectral bands and SDNN / mean HR. */
@RunWith(RobolectricTestRunner.class)
public class HrvDataTest {

    private final int savedLength = Settings.length;
    private HrvData hrv;

    @Before
    public void setUp() {
        Settings.length = 120;
        hrv = new HrvData();
        hrv.resetAllData();
    }

    @After
    public void tearDown() {
        Settings.length = savedLength;
    }

    @Test
    public void gridSpacingAndSizeFollowLength() {
        // {Settings.length, longest series that still fits 512 points}; spacing 0.24 / 0.3 / 0.6 s.
        int[][] cases = {{120, 122}, {121, 153}, {300, 153}, {301, 306}};
        double[] spacing = {0.24, 0.3, 0.3, 0.6};
        for (int i = 0; i < cases.length; i++) {
            Settings.length = cases[i][0];
            HrvData data = new HrvData();
            double[][] grid = data.get_new4HzTimeseries(cases[i][1], 5);
            assertEquals(512, grid[1].length);
            assertEquals(5.0, grid[1][0], 1e-9);
            assertEquals(5 + 511 * spacing[i], grid[1][511], 1e-9);
            assertEquals(1024, data.get_new4HzTimeseries(cases[i][1] + 1, 5)[1].length);
        }
    }

    @Test
    public void resampleUsesCubicThroughFourNeighbours() {
        hrv.setT(0.5);
        double[][] old = {{0.8, 1.0, 0.6, 0.9, 0.7}, {0, 1, 3, 4, 6}};
        double[] r = hrv.resample(old, hrv.get_new4HzTimeseries(6, 0))[0];
        assertEquals(0.8, r[0], 1e-9);        // t=0, on a sample
        assertEquals(0.95, r[1], 1e-9);       // t=0.5, first interval repeats sample 0
        assertEquals(1.0, r[2], 1e-9);        // t=1, on a sample
        assertEquals(0.7875, r[4], 1e-9);     // t=2, mu 0.5 on samples 0..3
        assertEquals(0.6671875, r[5], 1e-9);  // t=2.5, mu 0.75 (interval 1..3 s is 2 s wide)
        assertEquals(0.9, r[8], 1e-9);        // t=4, on a sample
        assertEquals(0.8375, r[10], 1e-9);    // t=5, last interval repeats the last sample
        assertEquals(0.7, r[13], 1e-9);       // t=6.5, past the last sample: its value
        assertEquals(0.7, r[511], 1e-9);      // t=255.5, end of the 512-point grid
    }

    @Test
    public void spectrumSplitsPowerIntoVlfLfHf() {
        // Sines on exact FFT bins 3, 12 and 31 (0.024, 0.098, 0.252 Hz); each has power A^2/2.
        int n = 512;
        double dt = 0.24, df = 1 / (n * dt);
        double[][] series = new double[2][n];
        for (int i = 0; i < n; i++) {
            double t = i * dt;
            series[0][i] = 0.8 + 0.04 * Math.sin(2 * Math.PI * 3 * df * t)
                    + 0.04 * Math.sin(2 * Math.PI * 12 * df * t) + 0.025 * Math.sin(2 * Math.PI * 31 * df * t);
        }
        HrvResults res = new HrvResults();
        hrv.computeSpectralResults(hrv.fft_PSD(series), res);
        assertEquals(0.0008, res.VlfPower, 1e-9);
        assertEquals(0.0008, res.LfPower, 1e-9);
        assertEquals(0.0003125, res.HfPower, 1e-9);
        assertEquals(71, res.LfNorm);  // 0.0008 / (LF + HF), VLF left out of the denominator
        assertEquals(28, res.HfNorm);
        assertEquals(12 * df, res.frMaxLf, 0.001);
        assertEquals(31 * df, res.frMaxHf, 0.001);
    }

    @Test
    public void secondLfPeakIsTheStrongestBinOutsideTheMainPeak() {
        // LF main peak 1.0 at 0.10 Hz; 0.3 at 0.07 and 0.08 Hz (0.6 with a neighbour); 0.5 at 0.14 Hz.
        double[][] psd = new double[2][51];
        for (int i = 0; i < 51; i++) psd[1][i] = i / 100.0;
        psd[0][10] = 1.0;
        psd[0][7] = psd[0][8] = 0.3;
        psd[0][14] = 0.5;
        HrvResults res = new HrvResults();
        hrv.computeSpectralResults(psd, res);
        assertEquals(0.10, res.frMaxLf, 1e-9);
        assertEquals(1.4, res.frMaxLfReliability, 1e-9);  // 0.14 Hz / 0.10 Hz
        assertEquals(0.5, res.maxPowerPeakLf2, 1e-9);
    }

    @Test
    public void exportsPutEachValueUnderItsColumn() {
        // Breathing: LF power peaks at 10000 ms (6.0 breaths a minute), MF power at 12000 ms.
        BreathingResult breathing = new BreathingResult();
        for (int i = 0; i < breathing.size(); i++) {
            HrvResults r = new HrvResults();
            r.breathingMS = breathing.getDuration(i);
            r.LfPower = i == 1 ? 0.002 : 0.001;
            r.MfPower = i == 3 ? 0.002 : 0.001;
            breathing.setHrvResult(r, i);
        }
        assertEquals(String.format("%.1f", 6.0f), breathing.getLine().split(";")[3]);  // Selected frequency

        // Drone: length 120 s (2 min) and the phase stand under their labels.
        HrvResults drone = new HrvResults();
        drone.length = 120;
        List<String> header = Arrays.asList(drone.getHeaderDrone().split(";"));
        String[] line = drone.getLineDrone("relax").split(";");
        assertEquals("2", line[header.indexOf("Lenght")]);
        assertEquals("relax", line[header.indexOf("Phase")]);
    }

    @Test
    public void sdnnAndMeanHrSkipZeroIntervals() {
        double[][] series = {{0.8, 1.0, 0.0, 0.9}, {0, 0, 0, 0}, {75, 60, 200, 67}};
        HrvResults res = new HrvResults();
        hrv.ComputeSDNNandMeanHR(series, res);
        assertEquals(81, res.SDNN);           // sqrt(0.02 / 3) s = 81.6 ms (divides by N)
        assertEquals(67, res.meanHeartRate);  // (75 + 60 + 67) / 3; pulse of the zero interval left out
    }
}
