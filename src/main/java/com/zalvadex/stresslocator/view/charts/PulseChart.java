/*
 * Draws a heart rate trace on an Androidplot XYPlot from rows of interval and time data, and lets
 * two buttons change the moving-average window. The constructor looks up the plot, label and
 * buttons in the activity and styles the plot. update() appends points newer than the last plotted
 * one, turns averaged intervals into a per-minute rate, trims the oldest point and slides the
 * domain. Each update() call keeps its array and cutoff so a button press can clear and rebuild
 * the series with the new window through refreshActualArray(). reset() empties the series but
 * keeps that stored array.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.widget.ImageButton;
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

public class PulseChart {
    /**
     * Width of the visible time window, and also the initial fixed domain starting at 0.
     */
    private final int MAX_TIME = OxiData.RR_MAX_TIME;
    private final XYPlot pulsePlot;
    private final SimpleXYSeries pulseSeries;
    /**
     * Range bounds collected from the windowed points during the last pass. Each pass first sets
     * them to the opposite integer extremes so that the first point sets both.
     */
    private int maxY, minY;
    private double lastTime;
    private int count;
    /**
     * Moving-average window length, kept between 1 and MAX_SMA by the two buttons.
     */
    private int nSMA = 1;
    private int MAX_SMA = 20;
    private TextView textSMA;
    private ImageButton bPlus;
    private ImageButton bMinus;
    /**
     * The last array and cutoff passed to update(), kept so refreshActualArray() can rebuild after
     * the window changes; null until the first update().
     */
    private double[][] actualArray = null;
    private boolean isChartLocked = false;

    public PulseChart(final Activity activity) {
        pulsePlot = (XYPlot) activity.findViewById(R.id.pulseChart);
        pulseSeries = new SimpleXYSeries("Pulse");

        // The series is created before this check so getHrvSeries() works even when the layout has
        // no chart; in that case the buttons get no listeners.
        if (pulsePlot == null) return;
        
        textSMA = (TextView) activity.findViewById(R.id.SMA_value);
        textSMA.setText("SMA n=1");
        nSMA = 1;

        bPlus = (ImageButton) activity.findViewById(R.id.imageButtonPlus);
        bPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nSMA < MAX_SMA) {
                    nSMA++;
                    textSMA.setText("SMA n=" + nSMA);
                    // The whole series is rebuilt because the points already plotted were averaged
                    // with the old window.
                    refreshActualArray();
                }
            }
        });
        bMinus = (ImageButton) activity.findViewById(R.id.imageButtonMinus);
        bMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nSMA > 1) {
                    nSMA--;
                    textSMA.setText("SMA n=" + nSMA);
                    refreshActualArray();
                }
            }
        });

        // Create line formatter
        LineAndPointFormatter pulseSeriesFormat = new LineAndPointFormatter(Color.RED, null, null, null);
        Paint linePaint = new Paint();
        linePaint.setAlpha(200);
        linePaint.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.GREEN, Shader.TileMode.MIRROR));
        if (pulsePlot == null) return;
        // Initial fixed range; update() and refreshActualArray() replace it with bounds fitted to
        // the data.
        pulsePlot.setRangeBoundaries(50, 150, BoundaryMode.FIXED);
        pulsePlot.setDomainBoundaries(0, MAX_TIME, BoundaryMode.FIXED);
        pulsePlot.setRangeStepValue(3);
        pulsePlot.setDomainStepValue(5);
        pulsePlot.addSeries(pulseSeries, pulseSeriesFormat);
        pulsePlot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        pulsePlot.setBorderPaint(null);
        pulsePlot.getGraphWidget().setBorderPaint(null);
        pulsePlot.setRangeValueFormat(new DecimalFormat("0.#"));
        pulsePlot.setDomainValueFormat(new DecimalFormat("#"));

        pulsePlot.getGraphWidget().setMarginTop(10);
        pulsePlot.getGraphWidget().setMarginRight(10);

        pulsePlot.setBackgroundPaint(new Paint(Color.BLACK));
        pulsePlot.setTitle("Actual heart rate in time");
        pulsePlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        pulsePlot.getTitleWidget().getLabelPaint().setColor(Color.WHITE);
        pulsePlot.getTitleWidget().pack();
        pulsePlot.getBackgroundPaint().setColor(Color.BLACK);
        pulsePlot.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
        pulsePlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
        pulsePlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        pulsePlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
        pulsePlot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
        pulsePlot.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
        pulsePlot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
        pulsePlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
        pulsePlot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
        pulsePlot.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.WHITE);
        pulsePlot.getRangeLabelWidget().setText("Heart Rate (1/min)");
        pulsePlot.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        pulsePlot.getRangeLabelWidget().setOrientation(TextOrientationType.VERTICAL_ASCENDING);
        pulsePlot.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        pulsePlot.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
        pulsePlot.getDomainLabelWidget().setText("Time (s)");
        // Places the domain label 90% of the width from the left, on the bottom edge.
        pulsePlot.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.9f, XLayoutStyle.RELATIVE_TO_LEFT,
                0f, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
        pulsePlot.getRangeLabelWidget().getLabelPaint().setColor(Color.WHITE);
        pulsePlot.getRangeLabelWidget().pack();
        pulsePlot.getLayoutManager().remove(pulsePlot.getLegendWidget());
    }

    public SimpleXYSeries getHrvSeries() {
        return pulseSeries;
    }

    /**
     * Returns -1 when the series is empty, so any time above -1 counts as newer than the last
     * point in update().
     */
    public double getHrvSeriesLastTime() {
        if (pulseSeries.size() == 0)
            return -1.0;
        else
            return pulseSeries.getX(pulseSeries.size() - 1).doubleValue();
    }

    /**
     * Rebuilds the series from the stored array, starting from empty. Unlike update(), it averages
     * row 2 and plots the average as it is, rather than converting row 0 intervals.
     */
    private void refreshActualArray() {
        if (pulsePlot == null) return;
        if (actualArray == null) return;

        maxY = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        // remove all
        for (int i = 0, e = pulseSeries.size(); i < e; i++) {
            // Runs once for each point counted before the loop started; a failing removal is
            // ignored and the loop goes on.
            try {
                pulseSeries.removeFirst(); // always first because it removes
                // from hrvseries
            } catch (Exception e1) {
            }
        }
        double SMAbuff = 0.0;
        int length = actualArray[0].length;
        for (int i = 0; i < length; i++) {
            // The loop stops at the first row at or after the stored cutoff.
            if (actualArray[3][i] >= lastTime) break;

            SMAbuff = computeSMA(actualArray[2], i);

            if (actualArray[3][i] > getHrvSeriesLastTime() - MAX_TIME) {
                getHrvSeries().addLast(actualArray[3][i], SMAbuff);
                // Example: an average of 72.4 makes maxY 73 and minY 72, so the range encloses the
                // value.
                if (SMAbuff > maxY) maxY = (int) SMAbuff + 1;
                if (SMAbuff < minY) minY = (int) SMAbuff;
            }
        }
        setRangeBounds(maxY, minY);

        if (pulsePlot != null)
            pulsePlot.redraw();
    }

    // update plots

    /**
     * Adds new heart rate points to the chart.
     *
     * @param SMAval       data rows; row 0 holds the intervals, row 3 the times
     * @param lastDrawTime points at or after this time are not drawn
     */
    public void update(double[][] SMAval, double lastDrawTime) {

        if (pulsePlot == null) return;

        if (isChartLocked) return;

        // Kept for refreshActualArray(); only the reference is stored.
        actualArray = SMAval; // redraw
        lastTime = lastDrawTime; // redraw
        double SMAbuff = 0.0;
        double Y = 0.0;
        int index = 0;
        int length = SMAval[0].length;

        try {
            maxY = Integer.MIN_VALUE;
            minY = Integer.MAX_VALUE;

            for (int i = 0; i < length; i++, index++) {
                // The loop stops at the first row at or after the cutoff. Rows already plotted
                // fail the newer-than-last check below, so calling again with a grown array
                // appends only the new rows.
                if (SMAval[3][i] >= lastDrawTime) break; // draw only up to lastDrawTime

                Y = 0.0;

                // Only rows inside the window ending at the current last plotted time shape maxY
                // and minY, including rows already on the chart.
                if (SMAval[3][i] > getHrvSeriesLastTime() - MAX_TIME) {
                    SMAbuff = computeSMA(SMAval[0], i);

                    // Converts the mean interval into a per-minute rate. With nSMA=3 and intervals
                    // 0.8, 0.8 and 0.75, the mean is about 0.783, so Y is about 76.6, giving maxY
                    // 77 and minY 76.
                    Y = 60.0 / SMAbuff;
                    if (Y > maxY) maxY = (int) Y + 1;
                    if (Y < minY) minY = (int) Y;
                }
                // add new one
                if (SMAval[3][i] > getHrvSeriesLastTime())
                    getHrvSeries().addLast(SMAval[3][i], Y); // add last to
                // chart hrv

            }

            // At most one point is dropped per call. After a jump of several samples the series
            // can stay wider than MAX_TIME until later calls trim it.
            // Nothing plotted yet, so there are no bounds to move.
            if (getHrvSeries().size() == 0) return;
            double upperBounds = getHrvSeriesLastTime();
            // remove the oldest point if the series spans more than MAX_TIME
            if (upperBounds - getHrvSeries().getX(0).doubleValue() > MAX_TIME)
                getHrvSeries().removeFirst();

            // Until the last time passes MAX_TIME, the domain stays at the constructor's 0 to
            // MAX_TIME. After that it follows the first and last plotted times, so the view
            // scrolls.
            double lowerBounds = getHrvSeries().getX(0).doubleValue();
            // if greater than MAX_TIME, move the domain bounds
            if (upperBounds > MAX_TIME) {
                if (pulsePlot != null)
                    pulsePlot.setDomainBoundaries(lowerBounds, upperBounds, BoundaryMode.FIXED);
            }
            setRangeBounds(maxY, minY);

            if (pulsePlot != null) pulsePlot.redraw();
        } catch (IllegalMonitorStateException e) {
            // Only this exception type is caught. It is printed to standard output, and any steps
            // after the throw, including the redraw, are skipped for this call.
            System.out.println(e);
        }
    }

    /**
     * @param signal   Signal values
     * @param actIndex Index of signal act value
     * @return Actual SMA value
     */
    private double computeSMA(double signal[], int actIndex) {
        // Averages up to nSMA values ending at actIndex, using fewer near the start: with nSMA=3
        // at actIndex 1, signal[0] and signal[1] are averaged. within is at least 1 because the
        // first step always counts signal[actIndex], and nSMA=1 returns that value unchanged.
        double sma = 0.0;
        int within = 0;
        for (int i = actIndex; i >= 0; i--) {
            if (actIndex - i >= nSMA) break;
            sma += signal[i];
            within++;
        }
        sma /= within;

        return sma;
    }

    /**
     * Takes max before min, the reverse of the order in setRangeBoundaries().
     */
    private void setRangeBounds(double maxY, double minY) {
        if (pulsePlot != null)
            pulsePlot.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED);
    }

    /**
     * Clears the plotted points and the range trackers. The stored array, cutoff and domain
     * boundaries are left as they were, so a later button press rebuilds from the previous data.
     */
    public void reset() {
        if (pulsePlot == null) return;

        // remove all
        for (int i = 0, e = pulseSeries.size(); i < e; i++) {
            try {
                pulseSeries.removeFirst(); // always first because it removes
                // from hrvseries
            } catch (Exception e1) {
            }
        }

        maxY = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        if (pulsePlot != null) pulsePlot.redraw();
    }

}
