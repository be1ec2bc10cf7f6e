/*
 * Plots a scrolling heart rate variability line and shows an SDNN value in a TextView. The
 * constructor styles the XYPlot with fixed axes. update(double[][], double) smooths each new value
 * with a four-value moving average, appends it, trims the window, rescales the axes and redraws.
 * The SDNN text is set in two steps: update(int) only stores the value, and update() writes it, so
 * update() must follow for a new value to appear. reset empties the series.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.PositionMetrics;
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

public class BreathChart {
    /**
     * Width of the visible time window in domain units; the domain stays fixed at 0 to MAX_TIME
     * until the newest point passes it.
     */
    final private int MAX_TIME = OxiData.RR_MAX_TIME;
    private final XYPlot hrvPlot;
    private SimpleXYSeries hrvSeries;
    private TextView textSDNN;
    private int sdnn;
    /**
     * iAvg is the next slot to write in avgArray and wraps at avgSize; nAvg counts every value fed
     * in, so early averages use only the filled slots.
     */
    private int iAvg = 0;
    private int avgSize = 4;
    private double[] avgArray = null;
    private int nAvg = 0;
    private double minY;
    private double maxY;

    public BreathChart(Activity activity) {

        hrvPlot = (XYPlot) activity.findViewById(R.id.hrvChart);
        hrvSeries = new SimpleXYSeries("Pulse");
        textSDNN = (TextView) activity.findViewById(R.id.SDNN_value);

        LineAndPointFormatter series1Format = new LineAndPointFormatter(Color.MAGENTA, null, null,null);
        Paint linePaint = new Paint();
        linePaint.setAlpha(200);
        linePaint.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.GREEN, Shader.TileMode.MIRROR));

        // With no plot in the layout the constructor stops here, so avgArray stays null, while the
        // series and TextView are already set.
        if (hrvPlot == null) {
            return;
        }

        hrvPlot.setRangeBoundaries(0.5, 1.5, BoundaryMode.FIXED);
        hrvPlot.setDomainBoundaries(0, MAX_TIME, BoundaryMode.FIXED);
        hrvPlot.setRangeStepValue(3);
        hrvPlot.setDomainStepValue(5);

        hrvPlot.addSeries(hrvSeries, series1Format);

        hrvPlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        hrvPlot.setBorderPaint(null);
        hrvPlot.getGraphWidget().setBorderPaint(null);
        hrvPlot.setRangeValueFormat(new DecimalFormat("0.#"));
        hrvPlot.setDomainValueFormat(new DecimalFormat("#"));

        hrvPlot.getGraphWidget().setMarginTop(10);
        hrvPlot.getGraphWidget().setMarginRight(10);

        hrvPlot.setBackgroundPaint(new Paint(Color.BLACK));
        hrvPlot.setTitle("Heart Rate Variability");
        hrvPlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        hrvPlot.getTitleWidget().getLabelPaint().setColor(Color.WHITE);
        hrvPlot.getTitleWidget().pack();

        hrvPlot.getBackgroundPaint().setColor(Color.BLACK);
        hrvPlot.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
        hrvPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);



        hrvPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        hrvPlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);

        hrvPlot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
        hrvPlot.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
        hrvPlot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
        hrvPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
        hrvPlot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
        hrvPlot.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.WHITE);

        hrvPlot.getRangeLabelWidget().setText("HRV (s)");
        hrvPlot.getRangeLabelWidget().setOrientation(TextOrientationType.VERTICAL_ASCENDING);
        hrvPlot.getRangeLabelWidget().getLabelPaint().setColor(Color.WHITE);


        hrvPlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        hrvPlot.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        hrvPlot.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));

        hrvPlot.getDomainLabelWidget().setText("Time (s)");
        hrvPlot.getDomainLabelWidget().setPositionMetrics(
                new PositionMetrics(0.9f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER)
        );

        hrvPlot.getRangeLabelWidget().pack();
        // Removing the legend widget from the layout manager hides the legend for the single
        // series.
        hrvPlot.getLayoutManager().remove(hrvPlot.getLegendWidget());
        hrvPlot.getDomainLabelWidget().pack();
        hrvPlot.getRangeLabelWidget().pack();

        avgArray = new double[avgSize];
    }


    public SimpleXYSeries getHrvSeries() {
        return hrvSeries;
    }

    public double getHrvSeriesLastTime() {
        // Returning -1 for an empty series lets update append a first point at any time of zero or
        // more.
        if(hrvSeries.size() == 0) return -1;
        return hrvSeries.getX(hrvSeries.size()-1).doubleValue();
    }

    /**
     * data[0] holds the values and data[3] their times, read column by column; scanning stops at
     * the first time at or after inAnalyzeTime. Only points newer than the last plotted time are
     * appended, so passing the same growing arrays on each call adds each point once.
     */
    public void update(double[][] data, double inAnalyzeTime) {

        try {
            maxY = Double.MIN_VALUE;
            minY = Double.MAX_VALUE;

            for (int i = 0; i < data[0].length; i++) {
                if( data[3][i] >= inAnalyzeTime ) break;
                if (data[3][i] > getHrvSeriesLastTime()) {
                    getHrvSeries().addLast(data[3][i], average(data[0][i]));
                }
                // Min and max come from the raw data[0] values of every scanned column, including
                // ones plotted earlier, not from the averaged values that are drawn.
                if (data[0][i] > maxY) maxY = data[0][i];
                if (data[0][i] < minY) minY = data[0][i];
            }

            // Nothing plotted yet, so there are no bounds to move.
            if (getHrvSeries().size() == 0) return;
            double rightBound = getHrvSeriesLastTime(), leftBound;


            double distance = rightBound - getHrvSeries().getX(0).doubleValue();
            // At most one oldest point is dropped per call, so after a burst of new points the
            // window can span more than MAX_TIME until later calls catch up. Example: if MAX_TIME
            // were 60 with the first point at 0, a newest point at 61 gives distance 61 and
            // removes the point at 0.
            if (distance > MAX_TIME) {
                getHrvSeries().removeFirst();
            }

            leftBound = getHrvSeries().getX(0).doubleValue();
            // Until the newest time passes MAX_TIME the axis keeps its constructor bounds of 0 to
            // MAX_TIME; after that it runs from the oldest kept point to the newest.
            if( rightBound > MAX_TIME)
                hrvPlot.setDomainBoundaries(leftBound, rightBound, BoundaryMode.FIXED);

            this.setRangeBounds(maxY, minY);
            hrvPlot.redraw();
        } catch (IllegalMonitorStateException e) {
            System.out.println(e);
        }
    }

    /**
     * Keeps the last avgSize (4) values in a ring buffer and returns their mean, or the mean of
     * fewer while the buffer fills. Example: inputs 0.8 then 1.0 give nAvg 2 and (0.8 + 1.0) / 2 =
     * 0.9; a fifth input overwrites slot 0, and the mean then covers inputs two to five.
     */
    private double average(double rr) {

        if (this.iAvg >= this.avgSize) {
            this.iAvg = 0;
        }

        this.avgArray[this.iAvg] = rr;
        this.iAvg++;
        nAvg++;
        double suma = 0;
        int j = 0;
        for (int i = 0; i < avgSize && i < nAvg; i++) {
            suma += avgArray[i];
            j++;
        }

        return suma / j;
    }

    private void setRangeBounds(double maxY, double minY) {
        hrvPlot.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED);
    }

    /**
     * Writes the stored sdnn, which starts at 0; a stored 42 shows as "SDNN: 42ms".
     */
    public void update() {
        if (textSDNN != null) {
            String txtSDNN = Integer.toString(sdnn);
            textSDNN.setText("SDNN: " + txtSDNN + "ms");
        }
    }

    public void update(int sdnn) {
        this.sdnn = sdnn;
    }

    /**
     * Removes the points one by one and ignores any failure; the averaging buffer and the domain
     * bounds are left as they were.
     */
    public void reset() {
        int size = hrvSeries.size();
        for (int i = 0; i < size; i++) {
            try {
                hrvSeries.removeFirst();
            } catch (Exception e) {
            }
        }
        if (hrvPlot != null) {
            hrvPlot.redraw();
        }
    }



}
