/*
 * Plots a sliding time series of HRV values on an XY plot and shows an SDNN figure in a text view.
 * The constructor finds both views and styles the plot. update(double[][], double) appends new
 * samples from a matrix whose row 0 holds values and row 3 holds times, then trims the oldest
 * point, scrolls the domain and refits the range. Showing SDNN takes two calls: update(int) stores
 * the number and update() writes it. reset empties the series but leaves the plot's domain and
 * range where they were.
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

public class HrvChart {

    /**
     * Width of the visible time window, used both to trim the series and to decide when the domain
     * starts scrolling.
     */
    private final int MAX_TIME = OxiData.RR_MAX_TIME;
    private final XYPlot hrvPlot;
    private SimpleXYSeries hrvSeries;
    private TextView textSDNN;
    private double maxY;
    private double minY;
    private int sdnn;

    public SimpleXYSeries getHrvSeries() {
        return hrvSeries;
    }

    /**
     * Returns -1 for an empty series, so the first sample in update with a time above -1 is
     * appended; otherwise returns the x of the newest point.
     */
    public double getHrvSeriesLastTime(){
        if (hrvSeries.size() == 0)
            return -1;
        return hrvSeries.getX(hrvSeries.size() - 1).doubleValue();
    }

    /**
     * The series is built before the null check, so when the layout lacks the chart the object
     * still collects points in update without drawing them.
     */
    public HrvChart(Activity ac) {
        hrvPlot = (XYPlot) ac.findViewById(R.id.hrvChart);
        hrvSeries = new SimpleXYSeries("Pulse");
        textSDNN = ac.findViewById(R.id.SDNN_value);

        LineAndPointFormatter hrvSeriesFormat = new LineAndPointFormatter(Color.CYAN, null, null, null);
        Paint hrvGradient = new Paint();
        hrvGradient.setAlpha(200);
        hrvGradient.setShader(new LinearGradient(0f, 0f, 0f, 250f, Color.BLACK, Color.GREEN, Shader.TileMode.MIRROR));

        if (hrvPlot == null)
            return;

        // This is only the starting range; each update call that has points replaces it with the
        // min and max of the scanned values.
        hrvPlot.setRangeBoundaries(0.5, 1.5, BoundaryMode.FIXED);
        hrvPlot.setDomainBoundaries(0, MAX_TIME, BoundaryMode.FIXED);
        hrvPlot.setRangeStepValue(3);
        hrvPlot.setDomainStepValue(5);
        hrvPlot.addSeries(hrvSeries, hrvSeriesFormat);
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
        hrvPlot.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.90f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
        hrvPlot.getRangeLabelWidget().pack();
        hrvPlot.getLayoutManager().remove(hrvPlot.getLegendWidget());
    }

    /**
     * rr needs at least four rows, with rr[3] at least as long as rr[0], and ascending times,
     * since the loop stops at the first time not before uiTimeMilis; each call rescans from index
     * 0, and the time check keeps plotted points from being added twice.
     */
    public void update(double[][] rr, double uiTimeMilis){
        try{
            maxY = Double.MIN_VALUE;
            minY = Double.MAX_VALUE;
            for (int i = 0; i < rr[0].length; i++){
                //stop at the first point not earlier than the given time
                if (rr[3][i] >= uiTimeMilis){
                    break;
                }
                //append only points newer than the last one in the series
                if (rr[3][i] > getHrvSeriesLastTime()){
                    getHrvSeries().addLast(rr[3][i], rr[0][i]);
                }
                //find max and min
                if (rr[0][i] > maxY){
                    maxY = rr[0][i];
                }
                if (rr[0][i] < minY){
                    minY = rr[0][i];
                }
            }
            // Nothing plotted yet, so there are no bounds to move.
            if (getHrvSeries().size() == 0) return;
            double maxTimeSeen = getHrvSeriesLastTime();
            //drop the oldest point when the series spans more than MAX_TIME
            if (maxTimeSeen - getHrvSeries().getX(0).doubleValue() > MAX_TIME)
                getHrvSeries().removeFirst();
            double minTimeSeen = getHrvSeries().getX(0).doubleValue();
            //set the displayed interval
            if (maxTimeSeen > MAX_TIME && hrvPlot != null)
                hrvPlot.setDomainBoundaries(minTimeSeen, maxTimeSeen, BoundaryMode.FIXED);

            setRangeBounds(maxY, minY);
            if (hrvPlot != null)
                hrvPlot.redraw();
        }catch (IllegalMonitorStateException e){
            // Only IllegalMonitorStateException is caught; any other exception, such as an index
            // error from a short rr, reaches the caller.
            System.out.println(e);
        }
    }

    //UI
    private void setRangeBounds(double max, double min) {
        if(hrvPlot != null) hrvPlot.setRangeBoundaries(min, max, BoundaryMode.FIXED);
    }

    /**
     * Writes the value stored by update(int), so that call must come first for a new figure to
     * show.
     */
    public void update(){
        if (textSDNN != null)
            textSDNN.setText("SDNN: " + Integer.toString(sdnn) + "ms");
    }

    public void update(int val){
        sdnn = val;
    }

    /**
     * Removes size() points one at a time, ignoring a failure on any single removal; the domain
     * and range bounds are not restored.
     */
    public void reset(){
        int n = hrvSeries.size();
        for (int i = 0; i < n; i++){
            try{
                hrvSeries.removeFirst();
            }catch (Exception e){

            }
        }
        if (hrvPlot != null)
            hrvPlot.redraw();
    }
}
