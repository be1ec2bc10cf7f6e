package com.zalvadex.stresslocatorhrv.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stress indices: age bucket curves, their SDNN thresholds, and clamping to 0..100. */
public class StressAlgTest {

    private static StressAlg alg(int age, int sdnn, int hr, int lfNorm, int hfNorm) {
        HrvResults r = new HrvResults();
        r.SDNN = sdnn;
        r.meanHeartRate = hr;
        r.LfNorm = lfNorm;
        r.HfNorm = hfNorm;
        StressAlg a = new StressAlg(age);
        a.updateParameters(r);
        return a;
    }

    private static int physical(int age, int sdnn, int hr) {
        return alg(age, sdnn, hr, 0, 0).computePhysicalStressIndex();
    }

    private static int mental(int lfNorm, int hfNorm) {
        return alg(30, 50, 60, lfNorm, hfNorm).computeMentalStressIndex();
    }

    @Test
    public void ageBucketsPickTheirCurve() {
        // SDNN 50, HR 60 (factor 1.1*(0.1397+0.2126 ln 60) = 1.111): bucket 1 cubic 22.75 -> 74,
        // bucket 2 cubic 17.94 -> 80, bucket 3 602e^-4.65 = 5.76 -> 93, bucket 4 719.18e^-5.25 -> 95.
        int[] ages = {9, 10, 19, 20, 39, 40};
        int[] expected = {74, 80, 80, 93, 93, 95};
        for (int i = 0; i < ages.length; i++)
            assertEquals("age " + ages[i], expected[i], physical(ages[i], 50, 60));
    }

    @Test
    public void exponentialReplacesCubicAboveThreshold() {
        // {age, last SDNN on the cubic, index there, index at SDNN + 1 on the exponential}
        int[][] cases = {{5, 58, 96, 92}, {15, 52, 83, 92}, {30, 47, 95, 92}, {50, 44, 90, 92}};
        for (int[] c : cases) {
            assertEquals("age " + c[0], c[2], physical(c[0], c[1], 60));
            assertEquals("age " + c[0], c[3], physical(c[0], c[1] + 1, 60));
        }
    }

    @Test
    public void physicalIndexClampsTheSubtractedTerm() {
        assertEquals(0, physical(30, 0, 60));    // 96.2 * 1.111 = 106.9, limited to 100
        assertEquals(100, physical(30, 50, 0));  // ln 0 = -Infinity, limited to 0
    }

    @Test
    public void mentalIndexFromLfHfRatio() {
        assertEquals(41, mental(50, 50));  // 41.54 + 31.296 ln 1
        assertEquals(54, mental(3, 2));    // ln 1.5, not integer 3/2 = 1
        assertEquals(100, mental(99, 1));  // 185, clamped
        assertEquals(0, mental(1, 99));    // -102, clamped
        assertEquals(0, mental(50, 0));    // no HF power
    }
}
