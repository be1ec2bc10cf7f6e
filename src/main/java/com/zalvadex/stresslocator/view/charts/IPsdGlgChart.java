package com.zalvadex.stresslocator.view.charts;

/**
 * A power spectral density chart fed with new spectrum data.
 */
public interface IPsdGlgChart {
    public void update(double[][] data);
}
