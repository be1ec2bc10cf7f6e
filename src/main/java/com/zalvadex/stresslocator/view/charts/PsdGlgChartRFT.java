/*
 * Draws an HRV power spectral density as three filled curves, one per frequency band, on an XYPlot
 * found in the given parent view. The constructor builds the band formatters and series and styles
 * the plot. Each update call empties the series, sorts every (frequency, power) pair of the input
 * into its band and redraws. It also tracks the peak power across calls, so the top of the y-axis
 * is reset every few calls. The plot reference is static, so the static setRangeBounds and every
 * instance act on the plot from the most recently constructed chart.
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
import com.zalvadex.stresslocatorcommon.utils.Log;

import java.text.DecimalFormat;

public class PsdGlgChartRFT implements IPsdGlgChart {
    private final LineAndPointFormatter HFFormat;
    private final LineAndPointFormatter LF1Format;
    private final LineAndPointFormatter LF2Format;
    private final LineAndPointFormatter VLFFormat;
    /**
     * Static: each constructor overwrites it, so all instances share the last plot found. It is
     * null when the parent view has no psdChart.
     */
    private static XYPlot powerSpectDens;

    private SimpleXYSeries PSD_LF1 = null;
    private SimpleXYSeries PSD_LF2 = null;
    private SimpleXYSeries PSD_HF = null;

    private int lastSize = 0;
    /**
     * Calls since the last y-axis rescale; see update for the schedule.
     */
    private int count = 0;
    /**
     * Largest scaled power seen above 0.04 Hz since the last rescale. It starts at
     * Integer.MIN_VALUE so the first real value replaces it.
     */
    private double max = Integer.MIN_VALUE;

    public PsdGlgChartRFT(Activity activity, View parentView) {
        powerSpectDens = parentView.findViewById(R.id.psdChart);

        LF1Format = new LineAndPointFormatter(Color.RED, null, null, null);
        LF2Format = new LineAndPointFormatter(Color.rgb(255, 153, 0), null, null, null);

        Paint lf1_task_paint1 = new Paint();
        lf1_task_paint1.setAlpha(200);
        // Vertical gradient from the activity background color to the band color over 250 pixels,
        // mirrored beyond that, used as the fill under the LF line; the other bands repeat this
        // pattern.
        lf1_task_paint1.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(activity, R.color.background_activity), Color.RED, Shader.TileMode.MIRROR));
        LF1Format.setFillPaint(lf1_task_paint1);

        Paint lf2_task_paint2 = new Paint();
        lf2_task_paint2.setAlpha(250);
        lf2_task_paint2.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(activity, R.color.background_activity), Color.rgb(255, 153, 0), Shader.TileMode.MIRROR));
        LF2Format.setFillPaint(lf2_task_paint2);

        HFFormat = new LineAndPointFormatter(Color.BLUE, null, null, null);

        Paint hf_task_paint = new Paint();
        hf_task_paint.setAlpha(200);
        hf_task_paint.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(activity, R.color.background_activity), Color.BLUE, Shader.TileMode.MIRROR));
        HFFormat.setFillPaint(hf_task_paint);

        VLFFormat = new LineAndPointFormatter(Color.GREEN, null, null, null);

        Paint vlf_task_paint = new Paint();
        vlf_task_paint.setAlpha(200);
        vlf_task_paint.setShader(new LinearGradient(0, 0, 0, 250, ContextCompat.getColor(activity, R.color.background_activity), Color.GREEN, Shader.TileMode.MIRROR));
        VLFFormat.setFillPaint(vlf_task_paint);

        // The series are created before the null check, so the getters and update work without a
        // plot; the legend shows them as LF, MF and HF.
        PSD_LF1 = new SimpleXYSeries("LF");
        PSD_LF2 = new SimpleXYSeries("MF");

        PSD_HF = new SimpleXYSeries("HF");

        if (powerSpectDens == null) {
            return;
        }

        powerSpectDens.addSeries(PSD_LF1, LF1Format);
        powerSpectDens.addSeries(PSD_LF2, LF2Format);
        powerSpectDens.addSeries(PSD_HF, HFFormat);
        // Initial y range; update later replaces its top with a value derived from the observed
        // peak. The 0.04–0.4 Hz domain covers the three bands that update fills.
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
        // Places the frequency label near the right end of the bottom edge, leaving room for the
        // legend placed at 30% from the left.
        powerSpectDens.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(
                0.90f,
                XLayoutStyle.RELATIVE_TO_LEFT,
                0.f,
                YLayoutStyle.RELATIVE_TO_BOTTOM,
                AnchorPosition.CENTER));

        powerSpectDens.getLegendWidget().setPositionMetrics(new PositionMetrics(
                0.30f,
                XLayoutStyle.RELATIVE_TO_LEFT,
                0.f,
                YLayoutStyle.RELATIVE_TO_BOTTOM,
                AnchorPosition.CENTER));

        powerSpectDens.getLegendWidget().getTextPaint().setTextSize(PixelUtils.dpToPix(10));

        powerSpectDens.getDomainLabelWidget().getLabelPaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
        powerSpectDens.getDomainLabelWidget().pack();

        powerSpectDens.getGraphWidget().setMarginBottom(5);
        powerSpectDens.getGraphWidget().setMarginRight(10);
        powerSpectDens.getLegendWidget().setMarginBottom(5);
        powerSpectDens.getGraphWidget().setMarginTop(10);

        powerSpectDens.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        powerSpectDens.setBorderPaint(null);
        powerSpectDens.getGraphWidget().setBorderPaint(null);

        powerSpectDens.getGraphWidget().setMarginRight(10);
        powerSpectDens.setTitle("HRV power spectral density");
        powerSpectDens.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        powerSpectDens.getTitleWidget().getLabelPaint().setColor(ContextCompat.getColor(activity, R.color.text_color_activity));
        powerSpectDens.getTitleWidget().getLabelPaint().setTextScaleX(0.8F);
        powerSpectDens.getTitleWidget().pack();

        // Paint all other backgrounds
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

    public SimpleXYSeries getPSD_LF1() {
        return PSD_LF1;
    }

    public SimpleXYSeries getPSD_LF2() {
        return PSD_LF2;
    }

    public SimpleXYSeries getPSD_HF() {
        return PSD_HF;
    }


    /**
     * Row 0 holds power and row 1 frequency in Hz, aligned by index, and power is multiplied by
     * 1,000,000 before plotting. Bands: LF (0.04, 0.075], MF (0.075, 0.15], HF (0.15, 0.4];
     * frequencies outside these ranges are not plotted.
     */
    @Override
    public void update(double[][] list) {
        // Rescale schedule: count reaches 6 on the sixth call, which sets the top to 1.1 × the
        // peak gathered in calls 1–5 and then clears the peak. From then on every sixth call
        // rescales from the six calls before it, so call 12 uses calls 6–11. The new top applies
        // before this call's own data is drawn.
        count++;
        if (count > 5) {
            setRangeBounds(max * 1.1, 0);
            Log.d("STLOC-", "max = " + max);
            max = Integer.MIN_VALUE;
            count = 0;
        }

        // Each call replaces every curve: all three series are emptied before they are refilled.
        try {
            while (PSD_LF1.size() != 0) PSD_LF1.removeLast();
            while (PSD_LF2.size() != 0) PSD_LF2.removeLast();
            while (PSD_HF.size() != 0) PSD_HF.removeLast();

            boolean lf2Added = false;
            boolean hfAdded = false;
            for (int i = 0; i < list[0].length; i++) {
                // The peak counts any frequency above 0.04 Hz, including frequencies above 0.4
                // that are not plotted. Example: a power of 2e-8 becomes 0.02.
                if (list[1][i] > 0.04 && list[0][i] * 1000000 > max) {
                    max = list[0][i] * 1000000;
                }

                if (list[1][i] > 0.04 && list[1][i] <= 0.075) {
                    PSD_LF1.addLast(list[1][i], list[0][i] * 1000000);
                }

                if (list[1][i] > 0.075 && list[1][i] <= 0.150) {
                    // The first MF sample is also appended to LF so the two filled areas meet
                    // without a gap. With ascending frequencies, bins at 0.07 and 0.08 give LF the
                    // points 0.07 and 0.08, and MF the point 0.08.
                    if (!lf2Added) {
                        PSD_LF1.addLast(list[1][i], list[0][i] * 1000000);
                    }
                    PSD_LF2.addLast(list[1][i], list[0][i] * 1000000);
                    lf2Added = true;
                }

                if (list[1][i] > 0.150 && list[1][i] <= 0.4) {
                    // The same bridging joins MF and HF at 0.15 Hz; the flag limits it to one
                    // shared point.
                    if (!hfAdded) {
                        PSD_LF2.addLast(list[1][i], list[0][i] * 1000000);
                    }
                    PSD_HF.addLast(list[1][i], list[0][i] * 1000000);
                    hfAdded = true;
                }
            }

            // Skipped when no plot was found, but the series above are filled either way.
            if (powerSpectDens != null) {
                powerSpectDens.redraw();
            }
        } catch (IllegalMonitorStateException e) {
            System.out.println(e);
        }
        lastSize = list.length;
    }

    /**
     * rangeY becomes the lower bound and rangeX the upper; update passes (1.1 × peak, 0). Does
     * nothing when no plot was found.
     */
    public static void setRangeBounds(double rangeX, double rangeY) {
        if (powerSpectDens != null) {
            powerSpectDens.setRangeBoundaries(rangeY, rangeX, BoundaryMode.FIXED);
        }
    }
}
