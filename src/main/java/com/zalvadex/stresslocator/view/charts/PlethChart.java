/*
 * Plots a scrolling plethysmogram waveform with peak markers, one sample per update call. The
 * source type chosen in the constructor sets the history length, whether samples are scaled, and
 * how often and how loosely the y range is refit. The pulse and peak series share implicit x
 * indices, so they are always added to and trimmed together. peakTime arms a flag so that the next
 * sample is also placed on the peak series. HISTORY_SIZE and the plot are static, so the most
 * recently built instance sets them for every instance.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.androidplot.Plot;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.zalvadex.stresslocator.R;

public class PlethChart {
    /**
     * Fractional margin added above the max and below the min when the range is refit for sources
     * other than type 2; PERCENT_CAM serves type 2.
     */
    private static final double PERCENT_BT_OXI = 0.2;
    private static final double PERCENT_CAM = 0.005;
    private static int HISTORY_SIZE;            // number of points to plot in history

    private static XYPlot plethysmogram;
    /**
     * Running max and min of the samples since the last refit; both start at 0, so the first range
     * always includes zero.
     */
    private long max;
    private long min;
    private int count;
    private int counter = 0;
    /**
     * Value plotted on the peak series for the current sample; Integer.MAX_VALUE marks a sample
     * with no peak.
     */
    private long pospeak;
    private final SimpleXYSeries pulseSeries;
    private final SimpleXYSeries peakSeries;
    private int source_type;

    public SimpleXYSeries getPulseSeries() {
        return pulseSeries;
    }

    public SimpleXYSeries getPeakSeries() {
        return peakSeries;
    }

    public PlethChart(Activity ac, int source_type) {
        this.source_type = source_type;
        // Source type 2 keeps 80 points and every other type keeps 300.
        if (source_type == 2)
            HISTORY_SIZE = 80;
        else
            HISTORY_SIZE = 300;

        plethysmogram = ac.findViewById(R.id.plethChart);
        pulseSeries = new SimpleXYSeries("Pulse");
        pulseSeries.useImplicitXVals();
        peakSeries = new SimpleXYSeries("Pulse");
        peakSeries.useImplicitXVals();

        if (plethysmogram == null) {
            Log.d("STLOC-", "PLETHYSMOGRAM == NULL!!!");
            return;
        }

        //Formatting for graph
        LineAndPointFormatter peakSeriesFormat = new LineAndPointFormatter(0, Color.BLUE, null, null);
        peakSeriesFormat.getVertexPaint().setStrokeWidth(10);
        LineAndPointFormatter pulseSeriesFormat = new LineAndPointFormatter(Color.rgb(0, 200, 0), null, null, null);
        Paint lineFill = new Paint();
        lineFill.setAlpha(200);
        lineFill.setShader(new LinearGradient(0.f, 0f, 0f, 250f, ContextCompat.getColor(ac, R.color.background_activity), Color.GREEN, Shader.TileMode.MIRROR));

        plethysmogram.setRangeBoundaries(0, 100, BoundaryMode.FIXED);
        // Implicit x runs from 0, and update caps each series at HISTORY_SIZE + 1 points, so the
        // indices fit this domain.
        plethysmogram.setDomainBoundaries(0, HISTORY_SIZE, BoundaryMode.FIXED);
        plethysmogram.setRangeStepValue(5);
        plethysmogram.addSeries(pulseSeries, pulseSeriesFormat);
        plethysmogram.addSeries(peakSeries, peakSeriesFormat);
        plethysmogram.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        plethysmogram.setBorderPaint(null);
        plethysmogram.getGraphWidget().setBorderPaint(null);
        plethysmogram.setBackgroundPaint(new Paint(R.color.background_activity));
        plethysmogram.setTitle("Plethysmogram");
        plethysmogram.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        plethysmogram.getTitleWidget().getLabelPaint().setColor(ContextCompat.getColor(ac, R.color.text_color_activity));
        plethysmogram.getTitleWidget().pack();
        plethysmogram.getGraphWidget().setMarginLeft(25);
        plethysmogram.getBackgroundPaint().setColor(ContextCompat.getColor(ac, R.color.background_activity));
        plethysmogram.getGraphWidget().getBackgroundPaint().setColor(ContextCompat.getColor(ac, R.color.background_activity));
        plethysmogram.getGraphWidget().setGridBackgroundPaint(null);
        plethysmogram.getGraphWidget().setRangeGridLinePaint(null);
        plethysmogram.getGraphWidget().setDomainGridLinePaint(null);
        plethysmogram.getGraphWidget().getDomainLabelPaint().setColor(Color.TRANSPARENT);
        plethysmogram.getGraphWidget().getRangeLabelPaint().setColor(Color.TRANSPARENT);
        plethysmogram.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.TRANSPARENT);
        plethysmogram.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
        plethysmogram.getGraphWidget().getRangeOriginLinePaint().setColor(Color.TRANSPARENT);
        plethysmogram.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.TRANSPARENT);
        plethysmogram.getRangeLabelWidget().setVisible(false);
        plethysmogram.getLayoutManager().remove(plethysmogram.getLegendWidget());
        plethysmogram.getLayoutManager().remove(plethysmogram.getRangeLabelWidget());
    }

    private static void setRangeBounds(double max, double min) {
        if (plethysmogram != null)
            plethysmogram.setRangeBoundaries(min, max, BoundaryMode.FIXED);
    }

    public void update(long valueFromCam) {
        //source types 4 and 6 are not plotted
        if (source_type == 4 || source_type == 6)
            return;
        // Integer arithmetic: after scaling, 30 becomes 80 and 10 becomes 26.
        if (source_type != 2)
            valueFromCam = valueFromCam * 8 / 3;

        if (source_type == 2) {
            //set the max and min range
            if (count > 20) {
                resetBounds(PERCENT_CAM);
            }
        } else {
            if (count > 100) {
                resetBounds(PERCENT_BT_OXI);
            }
        }
        if (valueFromCam > max)
            max = valueFromCam;
        if (valueFromCam < min)
            min = valueFromCam;

        count++;

        // After peakTime sets MIN_VALUE, this test passes and the marker takes the sample's own
        // value; after the reset below, it fails and non-peak samples keep MAX_VALUE. pospeak
        // starts at 0, so the first sample is marked too.
        if (pospeak != Integer.MAX_VALUE)
            pospeak = valueFromCam;

        try {
            //remove the oldest
            if (getPulseSeries().size() > HISTORY_SIZE) {
                getPulseSeries().removeFirst();
                getPeakSeries().removeFirst();
            }

            //add the new ones
            getPulseSeries().addLast(null, valueFromCam);
            getPeakSeries().addLast(null, pospeak);
            //reset the peak marker
            pospeak = Integer.MAX_VALUE;

            //redraw the graph
            if (plethysmogram != null)
                plethysmogram.redraw();
            counter++;
        } catch (IllegalMonitorStateException e) {
            // Only IllegalMonitorStateException is caught; other exceptions reach the caller.
            System.out.println(e);
        }
    }

    /**
     * For example, max 200, min 100 and percent 0.2 give a range of 80 to 240; the extremes are
     * then reset so the next window starts from its own samples.
     */
    private void resetBounds(double percent) {
        setRangeBounds((1 + percent) * max, (1 - percent) * min);
        max = Integer.MIN_VALUE;
        min = Integer.MAX_VALUE;
        count = 0;
    }

    /**
     * Marks the next sample passed to update as a peak.
     */
    public void peakTime() {
        pospeak = Integer.MIN_VALUE;
    }
}
