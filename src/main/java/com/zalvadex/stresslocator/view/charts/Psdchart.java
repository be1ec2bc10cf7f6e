/*
 * Draws a heart-rate-variability power spectrum as three filled curves, VLF, LF and HF, on the
 * XYPlot found in the given activity, using fixed black-and-white styling. The constructor styles
 * the plot and attaches the series. Each update clears and refills them from a two-row array of
 * powers and frequencies, then redraws. Powers are plotted unscaled, matching the s2/Hz axis
 * label. The plot is static, so update's redraw and setRangeBounds act on the plot of the most
 * recently constructed instance. The vertical axis is refitted on the sixth call and on every
 * sixth call after it.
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
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.zalvadex.stresslocator.R;

import java.text.DecimalFormat;

public class Psdchart {
	// Declare plot window
	private static XYPlot powerSpectDens;

	private SimpleXYSeries PSD_VLF = null;
	private SimpleXYSeries PSD_LF = null;
	private SimpleXYSeries PSD_HF = null;
	private int lastSize = 0;
	/**
	 * Counts calls to update since the last rescale; a rescale runs when it passes 5.
	 */
	private int count = 0;
	/**
	 * Highest power above 0.04 Hz seen since the last rescale; Integer.MIN_VALUE means no point
	 * has been seen yet.
	 */
	private double max = Integer.MIN_VALUE;

	private final LineAndPointFormatter LFFormat; 
	private final LineAndPointFormatter HFFormat; 
	private final LineAndPointFormatter VLFFormat; 

	/**
	 * Looks up R.id.psdChart in the activity, so it must run after the activity's layout has been
	 * set.
	 */
	public Psdchart(Activity activity){
		this.powerSpectDens=(XYPlot)activity.findViewById(R.id.psdChart);
		// Initialize series formats
		LFFormat = new LineAndPointFormatter(Color.RED, null, null, null);
		Paint paint = new Paint();
		paint.setAlpha(200);
		// The fill fades from black at y=0 to the band colour at y=250 pixels, mirrored beyond
		// that.
		paint.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.RED, Shader.TileMode.MIRROR));
		LFFormat.setFillPaint(paint);
		HFFormat = new LineAndPointFormatter(Color.BLUE, null, null, null);
		Paint hfPaint = new Paint();
		hfPaint.setAlpha(200);
		hfPaint.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.BLUE, Shader.TileMode.MIRROR));
		HFFormat.setFillPaint(hfPaint);
		VLFFormat = new LineAndPointFormatter(Color.GREEN, null, null, null);
		Paint vlfPaint = new Paint();
		vlfPaint.setAlpha(200);
		vlfPaint.setShader(new LinearGradient(0, 0, 0, 250, Color.BLACK, Color.GREEN, Shader.TileMode.MIRROR));
		VLFFormat.setFillPaint(vlfPaint);

		PSD_LF = new SimpleXYSeries("LF");
		PSD_VLF = new SimpleXYSeries("VLF");
		PSD_HF = new SimpleXYSeries("HF");
		if (powerSpectDens == null) return;    // only do all this if the plot exists
		powerSpectDens.addSeries(PSD_VLF, VLFFormat);
		powerSpectDens.addSeries(PSD_LF, LFFormat);
		powerSpectDens.addSeries(PSD_HF, HFFormat);
		powerSpectDens.setRangeBoundaries(0, 0.15, BoundaryMode.FIXED);
		powerSpectDens.setRangeStepValue(3);
		// The domain starts at 0 here, so the VLF band and its anchor point at the origin are
		// visible.
		powerSpectDens.setDomainBoundaries(0, 0.4, BoundaryMode.FIXED);
		powerSpectDens.setDomainStepValue(6);
		powerSpectDens.getDomainLabelWidget().pack();
		powerSpectDens.setRangeLabel("Power (s2/Hz)");
		powerSpectDens.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
		powerSpectDens.getRangeLabelWidget().getLabelPaint().setColor(Color.WHITE);
		powerSpectDens.getRangeLabelWidget().pack();
		powerSpectDens.setDomainLabel("Frequency (Hz)");
		powerSpectDens.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
		powerSpectDens.getDomainLabelWidget().setPositionMetrics(new PositionMetrics(0.9f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
		powerSpectDens.getLegendWidget().setPositionMetrics(new PositionMetrics(0.3f, XLayoutStyle.RELATIVE_TO_LEFT, 0, YLayoutStyle.RELATIVE_TO_BOTTOM, AnchorPosition.CENTER));
		powerSpectDens.getLegendWidget().getTextPaint().setTextSize(PixelUtils.dpToPix(10));
		powerSpectDens.getDomainLabelWidget().getLabelPaint().setColor(Color.WHITE);
		powerSpectDens.getDomainLabelWidget().pack();
		powerSpectDens.getGraphWidget().setMarginBottom(5);
		powerSpectDens.getGraphWidget().setMarginRight(10);
		powerSpectDens.getLegendWidget().setMarginBottom(10);
		powerSpectDens.getGraphWidget().setMarginTop(10);
		powerSpectDens.setBorderStyle(Plot.BorderStyle.NONE, null, null);
		powerSpectDens.setBorderPaint(null);
		powerSpectDens.getGraphWidget().setBorderPaint(null);
		powerSpectDens.getGraphWidget().setMarginRight(10);
		powerSpectDens.setTitle("HRV power spectral density");
		powerSpectDens.getTitleWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(10));
		powerSpectDens.getTitleWidget().getLabelPaint().setColor(Color.WHITE);
		powerSpectDens.getTitleWidget().pack();
		powerSpectDens.getBackgroundPaint().setColor(Color.BLACK);
		powerSpectDens.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
		powerSpectDens.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
		powerSpectDens.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
		powerSpectDens.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
		powerSpectDens.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
		powerSpectDens.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
		powerSpectDens.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.WHITE);
		powerSpectDens.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
		powerSpectDens.getGraphWidget().getRangeOriginLinePaint().setColor(Color.WHITE);
		powerSpectDens.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.WHITE);
		powerSpectDens.setDomainValueFormat(new DecimalFormat("0.##"));
		powerSpectDens.setRangeValueFormat(new DecimalFormat("0.##"));
	}

	public SimpleXYSeries getPSD_VLF(){
		return PSD_VLF;
	}
	public SimpleXYSeries getPSD_LF(){
		return PSD_LF;
	}
	public SimpleXYSeries getPSD_HF(){
		return PSD_HF;
	}

	/**
	 * Expects data[0] to hold powers and data[1] the matching frequencies in Hz, with data[1] at
	 * least as long as data[0].
	 */
	public void update(double[][] data) {
		count++;
		// The refit uses the peak from earlier calls: call 6 fits to calls 1–5, then call 12 fits
		// to calls 6–11. For example, a peak of 0.05 gives an upper bound of 0.055.
		if(count > 5){
			setRangeBounds(max*1.1, 0);
			max = Integer.MIN_VALUE;
			count = 0;
		}

		try {
			while(PSD_VLF.size() != 0){PSD_VLF.removeLast();}    // Remove old values
			while(PSD_LF.size() != 0){PSD_LF.removeLast();}
			while(PSD_HF.size() != 0){PSD_HF.removeLast();}
			boolean pastVLFLimit = false;
			boolean pastLimit = false;
			// Anchors VLF at the origin so its filled area starts from 0 Hz and 0 power.
			PSD_VLF.addLast(0, 0);
			for(int i = 0; i < data[0].length; i++) {
				// VLF power is left out of the peak, so the refitted range follows LF and HF only,
				// and a tall VLF curve may run above it.
				if(data[1][i] > 0.04 && data[0][i] > max){
					max = data[0][i];
				}
				// The bands are VLF (0.0033, 0.04], LF (0.04, 0.15] and HF (0.15, 0.4] Hz;
				// anything else is dropped.
				if(data[1][i] > 0.0033 && data[1][i] <= 0.04) {
					PSD_VLF.addLast(data[1][i], data[0][i]);    // Add new data points to the end of the list
				}
				if(data[1][i] > 0.04 && data[1][i] <= 0.15) {
					// The first LF point in array order is also appended to VLF, so neighbouring
					// fills meet. For example, frequencies 0.03, 0.05, 0.16 give VLF points at 0,
					// 0.03 and 0.05, LF points at 0.05 and 0.16, and an HF point at 0.16.
					if(!pastVLFLimit){
						PSD_VLF.addLast(data[1][i], data[0][i]);    // Extend VLF with the first LF point
					}
					PSD_LF.addLast(data[1][i], data[0][i]);
					pastVLFLimit = true;
				}
				if(data[1][i] > 0.15 && data[1][i] <= 0.4) {
					if(!pastLimit){
						PSD_LF.addLast(data[1][i], data[0][i]);    // Extend LF with the first HF point
					}
					PSD_HF.addLast(data[1][i], data[0][i]);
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
