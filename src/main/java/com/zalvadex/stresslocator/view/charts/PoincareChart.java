/*
 * Draws a Poincaré plot of successive interval values: each point pairs one sample from row 0 of
 * the input array with the sample that follows it. The constructor styles the XYPlot found in the
 * activity and attaches one series. update appends only samples newer than the last timestamp
 * seen, and it carries the previous value and timestamp between calls. reset clears the series and
 * the time marker so that later data is accepted again. When the layout has no plot view, the
 * series is still built and filled, but nothing is styled or redrawn.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.TextOrientationType;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorhrv.model.OxiData;

import java.text.DecimalFormat;

public class PoincareChart {
    /**
     * Looked up from the activity layout and may be null; every later use outside the
     * constructor's early return checks it first.
     */
    private final XYPlot poincarePlot;

    /**
     * Holds the (previous, current) points; it is created before the null check so that update and
     * reset still work without a plot.
     */
    private final SimpleXYSeries pincareSeries;
    /**
     * Timestamp (row 3) of the newest sample already consumed. Samples at or before it are
     * skipped, so resending an overlapping buffer adds no duplicate points.
     */
    private double lastTimeSeries;
    private final int MAX_TIME = OxiData.RR_MAX_TIME;
    private double maxY;
    /**
     * Value of the last consumed sample; 0 means there is none yet, so the first sample only
     * primes it and makes no point.
     */
    private double lastRR = 0.0;

    public PoincareChart(Activity activity) {
        this.poincarePlot = activity.findViewById(R.id.poincareChart);
        pincareSeries = new SimpleXYSeries("Pulse");
        // Null line and fill colors with a white vertex color draw separate dots instead of a
        // connected line.
        LineAndPointFormatter poincareFormat = new LineAndPointFormatter(null, Color.WHITE, null, null);
        poincareFormat.getVertexPaint().setStrokeWidth(3);

        Paint rr_task_paint = new Paint();
        rr_task_paint.setAlpha(200);
        rr_task_paint.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.GREEN, Shader.TileMode.MIRROR));


        if (poincarePlot == null) {
            return;
        }

        poincarePlot.getGraphWidget().setSize(new SizeMetrics(0.8f, SizeLayoutType.RELATIVE, 0.5f, SizeLayoutType.RELATIVE));
        poincarePlot.getGraphWidget().setPositionMetrics(new PositionMetrics(
                0.f,
                XLayoutStyle.RELATIVE_TO_CENTER,
                0.f,
                YLayoutStyle.RELATIVE_TO_CENTER,
                AnchorPosition.CENTER));

        // Both axes use the same fixed window, so x and y values are read on one scale.
        poincarePlot.setRangeBoundaries(0.5, 1.6, BoundaryMode.FIXED);
        poincarePlot.setDomainBoundaries(0.5, 1.6, BoundaryMode.FIXED);
        poincarePlot.setRangeStepValue(3);
        poincarePlot.setDomainStepValue(3);

        poincarePlot.addSeries(pincareSeries, poincareFormat);
        poincarePlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        poincarePlot.setBorderPaint(null);
        poincarePlot.getGraphWidget().setBorderPaint(null);
        poincarePlot.setRangeValueFormat(new DecimalFormat("0.#"));
        poincarePlot.setDomainValueFormat(new DecimalFormat("0.#"));
        poincarePlot.getGraphWidget().setMarginTop(10);
        poincarePlot.getGraphWidget().setMarginRight(10);

        poincarePlot.setBackgroundPaint(new Paint(Color.BLACK));

        poincarePlot.setTitle("Poincaré plot");
        poincarePlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        poincarePlot.getTitleWidget().getLabelPaint().setColor(Color.WHITE);
        poincarePlot.getTitleWidget().pack();

        // Paint all other backgrounds
        poincarePlot.getBackgroundPaint().setColor(Color.BLACK);
        poincarePlot.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
        poincarePlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);

        poincarePlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        poincarePlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);

        poincarePlot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
        poincarePlot.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
        poincarePlot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
        poincarePlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
        poincarePlot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
        poincarePlot.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.WHITE);


        poincarePlot.getRangeLabelWidget().setText("NNn+1 (s)"); //y-axis label
        poincarePlot.getDomainLabelWidget().setText("NNn (s)"); //x-axis label
        poincarePlot.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.7f, XLayoutStyle.RELATIVE_TO_LEFT, 0.f,
                YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
        poincarePlot.getRangeLabelWidget().setPositionMetrics(new PositionMetrics(0.2f, XLayoutStyle.RELATIVE_TO_LEFT, 0.f,
                YLayoutStyle.RELATIVE_TO_CENTER, AnchorPosition.CENTER));

        poincarePlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));

        poincarePlot.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        poincarePlot.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        poincarePlot.getRangeLabelWidget().setOrientation(TextOrientationType.VERTICAL_ASCENDING);

        poincarePlot.getRangeLabelWidget().getLabelPaint().setColor(Color.WHITE);
        poincarePlot.getDomainLabelWidget().getLabelPaint().setColor(Color.WHITE);
        poincarePlot.getRangeLabelWidget().pack();
        poincarePlot.getDomainLabelWidget().pack();

        // Removes the legend, leaving the title, the axis labels and the graph.
        poincarePlot.getLayoutManager().remove(poincarePlot.getLegendWidget());
    }

    public SimpleXYSeries getHrvSeries() {
        return pincareSeries;
    }

    /**
     * Row 0 holds the plotted values and row 3 their timestamps, aligned by index. Example from a
     * fresh state with values 0.8, 0.9 and 0.85 at times 1, 2 and 3: the first sample only sets
     * lastRR, then (0.8, 0.9) and (0.9, 0.85) are appended. A later call that repeats those times
     * adds nothing.
     */
    public void update(double[][] list, double pointSizeDuration) {

        try {
            maxY = Double.MIN_VALUE;

            for (int i = 0; i < list[0].length; i++) {

                // Break, not continue: this sample and every sample after it are ignored for this
                // call.
                if (list[3][i] >= pointSizeDuration) {
                    break;
                }

                // Only samples newer than the marker advance the pairing, which keeps each
                // consecutive pair plotted once across calls.
                if (list[3][i] > lastTimeSeries) {
                    if (lastRR != 0){
                        getHrvSeries().addLast(lastRR, list[0][i]);
                    }

                    lastTimeSeries = list[3][i];
                    lastRR = list[0][i];
                }

                if (list[0][i] > maxY) {
                    maxY = (int) list[0][i];
                }
            }

            // One redraw after the whole batch, and only when a plot exists.
            if (poincarePlot != null) poincarePlot.redraw();
        } catch (IllegalMonitorStateException e) {
            System.out.println(e);
        }
    }

    private void setAxisBounds(double yBoundTop) {
        if (poincarePlot != null) {
            poincarePlot.setRangeBoundaries(0, yBoundTop, BoundaryMode.FIXED);
            poincarePlot.setDomainBoundaries(0, yBoundTop, BoundaryMode.FIXED);
        }
    }

    /**
     * Clears the time marker so that the next update accepts samples from time 0 again; lastRR is
     * left as it is.
     */
    public void reset() {
        lastTimeSeries = 0;
        // The size is read once because each removeFirst shrinks the series; any exception from a
        // removal is swallowed and the loop moves on.
        int s = pincareSeries.size();
        for (int i = 0; i < s; i++) {
            try {
                pincareSeries.removeFirst();
            } catch (Exception ignored) {
            }
        }

        if (poincarePlot != null) poincarePlot.redraw();

    }

}
