/*
 * Draws a heart-rate-variability power spectrum as two filled curves, LF and HF, on an Androidplot
 * XYPlot found in the given view. The constructor styles the plot with the activity's theme
 * colours and attaches both series. Each call to update then clears and refills them from a
 * two-row array of powers and frequencies, and redraws. The plot sits in a static field, so every
 * instance and the static setRangeBounds act on the plot of the most recently constructed chart.
 * On the sixth call, and on every sixth call after it, update refits the vertical axis to 110% of
 * the highest power seen since the last refit.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.zalvadex.stresslocator.R;

import java.text.DecimalFormat;

public class PsdGlgChartRT implements IPsdGlgChart {
    // Declare plot window
    private static XYPlot powerSpectDens;

    private SimpleXYSeries PSD_LF = null;
    private SimpleXYSeries PSD_HF = null;
    private int lastSize = 0;
    /**
     * Counts calls to update since the last rescale; a rescale runs when it passes 5.
     */
    private int count = 0;
    /**
     * Highest scaled power above 0.04 Hz seen since the last rescale; Integer.MIN_VALUE means no
     * point has been seen yet.
     */
    private double max = Integer.MIN_VALUE;

    private final LineAndPointFormatter LF1Format;
    private final LineAndPointFormatter LF2Format;
    private final LineAndPointFormatter HFFormat;
    private final LineAndPointFormatter VLFFormat;

    /**
     * The series are created before the plot check, so the getters and update still work on them
     * even when the view has no psdChart.
     */
    public PsdGlgChartRT(Activity activity, View view){
        powerSpectDens = view.findViewById(R.id.psdChart);
        // Initialize series formats
        LF1Format = new LineAndPointFormatter(Color.RED, null, null, null);
        LF2Format = new LineAndPointFormatter(0xFFD700, null, null, null);
        Paint lf2Paint = new Paint();
        lf2Paint.setAlpha(200);
        // Each fill fades vertically from the activity background colour at y=0 to the band colour
        // at y=250 pixels, and is mirrored beyond that.
        lf2Paint.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(activity, R.color.background_activity), Color.YELLOW, Shader.TileMode.MIRROR));
        LF2Format.setFillPaint(lf2Paint);
        Paint paint = new Paint();
        paint.setAlpha(200);
        paint.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(activity, R.color.background_activity), Color.RED, Shader.TileMode.MIRROR));
        LF1Format.setFillPaint(paint);
        HFFormat = new LineAndPointFormatter(Color.BLUE, null, null, null);
        Paint hfPaint = new Paint();
        hfPaint.setAlpha(200);
        hfPaint.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(activity, R.color.background_activity), Color.BLUE, Shader.TileMode.MIRROR));
        HFFormat.setFillPaint(hfPaint);
        VLFFormat = new LineAndPointFormatter(Color.GREEN, null, null, null);
        Paint vlfPaint = new Paint();
        vlfPaint.setAlpha(200);
        vlfPaint.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(activity, R.color.background_activity), Color.GREEN, Shader.TileMode.MIRROR));
        VLFFormat.setFillPaint(vlfPaint);

        PSD_LF = new SimpleXYSeries("LF");
        PSD_HF = new SimpleXYSeries("HF");
        // Without the plot, only the series exist and all the styling below is skipped.
        if (powerSpectDens == null) return;
        powerSpectDens.addSeries(PSD_LF, LF1Format);
        powerSpectDens.addSeries(PSD_HF, HFFormat);
        // Starting scale is 0 to 0.15 on the range and 0.04 to 0.4 Hz on the domain, which covers
        // the LF and HF bands; later, only the top of the range changes, through setRangeBounds.
        powerSpectDens.setRangeBoundaries(0, 0.15, BoundaryMode.FIXED);
        powerSpectDens.setRangeStepValue(3);
        powerSpectDens.setDomainBoundaries(0.04, 0.4, BoundaryMode.FIXED);
        powerSpectDens.setDomainStepValue(6);
        powerSpectDens.getDomainLabelWidget().pack();
        powerSpectDens.setRangeLabel("Power (ms2/Hz)");
        powerSpectDens.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        powerSpectDens.getRangeLabelWidget().getLabelPaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
        powerSpectDens.getRangeLabelWidget().pack();
        powerSpectDens.setDomainLabel("Frequency (Hz)");
        powerSpectDens.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        // Places the domain label 90% across from the left and the legend 30% across, both centred
        // on the bottom edge.
        powerSpectDens.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.9f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
        powerSpectDens.getLegendWidget().setPositionMetrics(new PositionMetrics(0.3f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
        powerSpectDens.getLegendWidget().getTextPaint().setTextSize(PixelUtils.dpToPix(10));
        powerSpectDens.getDomainLabelWidget().getLabelPaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
        powerSpectDens.getDomainLabelWidget().pack();
        powerSpectDens.getGraphWidget().setMarginBottom(5);
        powerSpectDens.getGraphWidget().setMarginRight(10);
        powerSpectDens.getLegendWidget().setMarginBottom(18);
        powerSpectDens.getGraphWidget().setMarginTop(10);
        powerSpectDens.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        powerSpectDens.setBorderPaint(null);
        powerSpectDens.getGraphWidget().setBorderPaint(null);
        powerSpectDens.getGraphWidget().setMarginRight(10);
        powerSpectDens.setTitle("HRV power spectral density");
        powerSpectDens.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        powerSpectDens.getTitleWidget().getLabelPaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
        powerSpectDens.getTitleWidget().getLabelPaint().setTextScaleX(0.8f);
        powerSpectDens.getTitleWidget().pack();
        powerSpectDens.getBackgroundPaint().setColor(ContextCompat.getColor(activity, R.color.background_activity));
        powerSpectDens.getGraphWidget().getBackgroundPaint().setColor(ContextCompat.getColor(activity, R.color.background_activity));
        powerSpectDens.getGraphWidget().getGridBackgroundPaint().setColor(ContextCompat.getColor(activity, R.color.background_activity));
        powerSpectDens.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        powerSpectDens.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
        powerSpectDens.getGraphWidget().getDomainLabelPaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
        powerSpectDens.getGraphWidget().getRangeLabelPaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
        powerSpectDens.getGraphWidget().getDomainOriginLabelPaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
        powerSpectDens.getGraphWidget().getDomainOriginLinePaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
        powerSpectDens.getGraphWidget().getRangeOriginLinePaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
        powerSpectDens.getGraphWidget().getRangeOriginLabelPaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
        powerSpectDens.setDomainValueFormat(new DecimalFormat("0.##"));
        powerSpectDens.setRangeValueFormat(new DecimalFormat("0.#"));
    }

    /**
     * Callers get the live series, but update empties and refills them, so any points added from
     * outside last only until the next update.
     */
    public SimpleXYSeries getPSD_LF(){
        return PSD_LF;
    }
    public SimpleXYSeries getPSD_HF(){
        return PSD_HF;
    }

    @Override
    public void update(double[][] data) {
        count++;
        // The rescale uses the peak from earlier calls before this call's data is read. With count
        // starting at 0, call 6 fits the axis to calls 1–5, then call 12 fits it to calls 6–11.
        // For example, a peak of 0.2 gives an upper bound of 0.22.
        if(count > 5){
            setRangeBounds(max*1.1, 0);
            max = Integer.MIN_VALUE;
            count = 0;
        }

        try {
            // Both series are emptied first so each call shows only the latest spectrum.
            while(PSD_LF.size() != 0){PSD_LF.removeLast();}    // Remove old values
            while(PSD_HF.size() != 0){PSD_HF.removeLast();}
            boolean pastLimit = false;
            for(int i = 0; i < data[0].length; i++) {
                // Only frequencies above 0.04 Hz count toward the peak, matching the lower domain
                // bound.
                if(data[1][i] > 0.04 && data[0][i]*1e6 > max){
                    max = data[0][i]*1e6;
                }
                // The LF band is (0.04, 0.15] Hz and the HF band is (0.15, 0.4] Hz; points outside
                // both are dropped.
                if(data[1][i] > 0.04 && data[1][i] <= 0.15) {
                    PSD_LF.addLast(data[1][i], data[0][i]*1e6);
                }
                if(data[1][i] > 0.15 && data[1][i] <= 0.4) {
                    // The first HF point in array order is also appended to LF so the two filled
                    // curves meet. For example, frequencies 0.14, 0.16, 0.18 give LF points at
                    // 0.14 and 0.16, and HF points at 0.16 and 0.18.
                    if(!pastLimit){
                        PSD_LF.addLast(data[1][i], data[0][i]*1e6);    // Extend LF with the first HF point
                    }
                    PSD_HF.addLast(data[1][i], data[0][i]*1e6);
                    pastLimit = true;
                }
            }
            if(powerSpectDens != null) powerSpectDens.redraw();    // Redraw plot
        }
        catch(IllegalMonitorStateException e) {System.out.println(e);}
        this.lastSize = data.length;
    }

    /**
     * Static and bound to the shared plot, so it rescales whichever chart was built last, and it
     * does nothing without a plot. The upper bound comes first here but lower comes first in the
     * plot call.
     */
    public static void setRangeBounds(double upper, double lower){
        if(powerSpectDens != null) powerSpectDens.setRangeBoundaries(lower, upper, BoundaryMode.FIXED);
    }
}
