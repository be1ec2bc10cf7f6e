/*
 * Fills an expert table of heart rate variability figures from two HrvResults snapshots, the live
 * one and an earlier one. Each figure shows the live value and is colored by its change since the
 * earlier snapshot: magenta when it fell, blue when it rose, and black when unchanged or, for
 * ratios, within a small band. Reference TextViews are colored by HrvTools helpers or by a fixed
 * range. Two progress bars show the HF share and the MF to LF ratio as percentages. Spectral
 * figures refresh only when qPerc exceeds 90, and MyBarFormatter with MyBarRenderer gives bars
 * colors that alternate by index.
 */
package com.zalvadex.stresslocator.view.charts;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidplot.ui.SeriesRenderer;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.utils.Log;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.HrvTools;

public class ExpertsChart {


	private SimpleXYSeries PSD_VLF = null;
	private SimpleXYSeries PSD_LF = null;
	private SimpleXYSeries PSD_HF = null;
    /**
     * The field is static so setRangeBounds can reach it without an instance; setRangeBounds does
     * nothing while it is null.
     */
    private static XYPlot powerSpectDens;
    private int lastSize = 0;

    private final TextView hr;
    private final TextView sdnn;
    private final TextView lf;
    private final TextView mf;
    private final TextView vlf;
    private final TextView hf;
    private final TextView mflf;
    private final TextView lfhf;
    private final TextView hflfhf;
    private final TextView hrRef;
    private final TextView sdnnRef;
    private final TextView lfRef;
    private final TextView mfRef;
    private final TextView vlfRef;
    private final TextView hfRef;
    private final TextView mflfRef;
    private final TextView lfhfRef;
    private final TextView hflfhfRef;

    private TextView hrOld = null;

    private final ProgressBar progressHflfhf;
    private final TextView textProgressHflfhf;

    private final ProgressBar progressMflf;
    private final TextView textProgressMflf;

    private int count = 0;
    private double max = Integer.MIN_VALUE;

    private Activity activity;

	/**
	 * Looks up each view once from the activity's current layout; the progress bars are
	 * null-checked here and in update, while the TextViews are used as found.
	 */
	public ExpertsChart(Activity activity) {
        this.activity = activity;

        this.hr = (TextView) activity.findViewById(R.id.TextViewHR);
        this.sdnn = (TextView) activity.findViewById(R.id.TextViewSDNN);
        this.lf = (TextView) activity.findViewById(R.id.TextViewLF);
        this.mf = (TextView) activity.findViewById(R.id.TextViewMF);
        this.vlf = (TextView) activity.findViewById(R.id.TextViewVLF);
        this.hf = (TextView) activity.findViewById(R.id.TextViewHF);
        this.mflf = (TextView) activity.findViewById(R.id.TextViewMFLF);
        this.lfhf = (TextView) activity.findViewById(R.id.TextViewLFHF);
        this.hflfhf = (TextView) activity.findViewById(R.id.TextViewHFLFHF);
        this.hrRef = (TextView) activity.findViewById(R.id.TextViewHRRefColor);
        this.sdnnRef = (TextView) activity.findViewById(R.id.TextViewSDNNRefColor);
        this.lfRef = (TextView) activity.findViewById(R.id.TextViewLFRefColor);
        this.mfRef = (TextView) activity.findViewById(R.id.TextViewMFRefColor);
        this.vlfRef = (TextView) activity.findViewById(R.id.TextViewLFRefColor);
        this.hfRef = (TextView) activity.findViewById(R.id.TextViewHFRefColor);
        this.mflfRef = (TextView) activity.findViewById(R.id.TextViewMFLFRefColor);
        this.lfhfRef = (TextView) activity.findViewById(R.id.TextViewLFHFRefColor);
        this.hflfhfRef = (TextView) activity.findViewById(R.id.TextViewHFLFHFRefColor);

        progressHflfhf = (ProgressBar) activity.findViewById(R.id.progressBarHFLFHF);
        // A max of 100 lets update pass percentages straight to setProgress.
        if(progressHflfhf != null)
            progressHflfhf.setMax(100);
        textProgressHflfhf = (TextView) activity.findViewById(R.id.progress_HFLFHF);


        progressMflf = (ProgressBar) activity.findViewById(R.id.progressBarMFLF);
        if(progressMflf != null)
            progressMflf.setMax(100);
        textProgressMflf= (TextView) activity.findViewById(R.id.progress_MFLF);


	}


	public SimpleXYSeries getPSD_VLF() { return this.PSD_VLF; }
	public SimpleXYSeries getPSD_LF() { return this.PSD_LF; }
	public SimpleXYSeries getPSD_HF(){ return this.PSD_HF; }




	public void update(HrvResults liveResults, HrvResults oldResults, double qPerc) {

        // Every color comes from a difference between the two snapshots, so if either is null
        // nothing on screen changes.
        if(liveResults == null || oldResults == null) {
            Log.d("progressmflf", "mimo podminku");
            return;
        }
		// The differences are whole numbers, so only exactly equal values give the black color.
		int hrDif = liveResults.currHeartRate - oldResults.currHeartRate;
        hr.setText(liveResults.currHeartRate + "");
        if (hrDif < 0) {
            hr.setTextColor(Color.MAGENTA);
        } else if (hrDif == 0) {
            hr.setTextColor(Color.BLACK);
        } else {
            hr.setTextColor(Color.BLUE);
        }
        // HrvTools picks the reference marker color from the live value alone, not from the
        // change.
        hrRef.setTextColor(HrvTools.colorHROutOfReference(liveResults.currHeartRate, 30));


		int sdnnDif = liveResults.SDNN - oldResults.SDNN;
        sdnn.setText(liveResults.SDNN + "");
        if (sdnnDif < 0) {
            sdnn.setTextColor(Color.MAGENTA);
        } else if (sdnnDif == 0) {
            sdnn.setTextColor(Color.BLACK);
        } else {
            sdnn.setTextColor(Color.BLUE);
        }

        sdnnRef.setTextColor(HrvTools.colorSDNNOutOfReference(liveResults.SDNN, 30));




        // At 90 or below, heart rate and SDNN still refresh, but every spectral value, ratio and
        // progress bar keeps its last shown state.
        if (qPerc > 90.0) {
            // Powers are scaled by 1,000,000 and truncated to int before display and comparison,
            // so a change under one scaled unit counts as no change. Example: LfPower 0.000512
            // shows as 512.
            int lfDif = (int) ((liveResults.LfPower*1000000) - (oldResults.LfPower*1000000));
            lf.setText((int) (liveResults.LfPower*1000000) + "");
            if (lfDif < 0) {
                lf.setTextColor(Color.MAGENTA);
            } else if (lfDif == 0) {
                lf.setTextColor(Color.BLACK);
            } else {
                lf.setTextColor(Color.BLUE);
            }

            int mfDif = (int) ((liveResults.MfPower*1000000)- (oldResults.MfPower*1000000));
            mf.setText((int) (liveResults.MfPower*1000000) + "");
            if (mfDif < 0) {
                mf.setTextColor(Color.MAGENTA);
            } else if (mfDif == 0) {
                mf.setTextColor(Color.BLACK);
            } else {
                mf.setTextColor(Color.BLUE);
            }
            if (progressHflfhf != null) {
                // HF as a percent of LF plus HF. Example: LfPower 0.0004 and HfPower 0.0001 give
                // 20, which is set as progress 20 and shown as 0.2 in the default locale's format.
                double progress = 100 * (liveResults.HfPower) / (liveResults.LfPower + liveResults.HfPower);
                progressHflfhf.setProgress((int) progress);
                double textProgress = progress / 100;
                textProgressHflfhf.setText(String.format("%.1f", textProgress));
            }

            if (progressMflf != null) {
                Log.d("progressmflf", "notnull");
                // MF relative to LF as a percent, which unlike the HF share can exceed 100.
                // Example: MfPower 0.0003 over LfPower 0.0002 gives 150, and setProgress clamps it
                // to the bar's max.
                double progress = 100 * (liveResults.MfPower) / liveResults.LfPower;

                progressMflf.setProgress((int) progress);
                double textProgress = progress / 100;
                textProgressMflf.setText(String.format("%.1f", textProgress));
            } else Log.d("progressmflf", "null");


            lfRef.setTextColor(HrvTools.colorLfPowerOutOfReference(liveResults.LfPower*1000000));

            int vlfDif = (int) ((liveResults.VlfPower*1000000) - (oldResults.VlfPower*1000000));
            vlf.setText((int) (liveResults.VlfPower*1000000) + "");
            if (vlfDif < 0) {
                vlf.setTextColor(Color.MAGENTA);
            } else if (vlfDif == 0) {
                vlf.setTextColor(Color.BLACK);
            } else {
                vlf.setTextColor(Color.BLUE);
            }
            int hfDif = (int) ((liveResults.HfPower*1000000) - (oldResults.HfPower*1000000));
            hf.setText((int) (liveResults.HfPower*1000000) + "");
            if (hfDif < 0) {
                hf.setTextColor(Color.MAGENTA);
            } else if (hfDif == 0) {
                hf.setTextColor(Color.BLACK);
            } else {
                hf.setTextColor(Color.BLUE);
            }
            hfRef.setTextColor(HrvTools.colorHfPowerOutOfReference(liveResults.HfPower*1000000));

            // Ratio changes are compared on the raw quotient. A negative change is caught first,
            // so the black band under 0.1 covers only changes from 0 up to 0.1.
            double lfhfDif = (liveResults.LfPower / liveResults.HfPower) - (oldResults.LfPower / oldResults.HfPower);
            lfhf.setText(HrvResults.format(liveResults.LfPower / liveResults.HfPower) + "");
            if (lfhfDif < 0) {
                lfhf.setTextColor(Color.MAGENTA);
            } else if (Math.abs(lfhfDif) < 0.1) {
                lfhf.setTextColor(Color.BLACK);
            } else {
                lfhf.setTextColor(Color.BLUE);
            }
            // An LF/HF ratio from 1.1 to 11.6 inclusive marks the reference green; anything
            // outside that range marks it red.
            if (liveResults.LfPower / liveResults.HfPower < 1.1 || liveResults.LfPower / liveResults.HfPower > 11.6) {
                lfhfRef.setTextColor(Color.RED);
            } else {
                lfhfRef.setTextColor(Color.GREEN);
            }
            // The text shows 100 times MF/LF, but the change is taken on the plain ratio, so the
            // 0.1 band equals ten points of the shown value. Example: a move from 40 to 45 is a
            // change of 0.05 and stays black.
            double mflfDif = (liveResults.MfPower / liveResults.LfPower) - (oldResults.MfPower / oldResults.LfPower);
            mflf.setText(HrvResults.format(100 * liveResults.MfPower / liveResults.LfPower) + "");
            Log.d("expertChart", liveResults.MfPower + " " + liveResults.LfPower);
            if (mflfDif < 0) {
                mflf.setTextColor(Color.MAGENTA);
            } else if (Math.abs(mflfDif) < 0.1) {
                mflf.setTextColor(Color.BLACK);
            } else {
                mflf.setTextColor(Color.BLUE);
            }
            if (mflf.getText().equals("-")) {
            }
            // The MF/LF reference marker has its text cleared on each refresh instead of being
            // colored.
            mflfRef.setText("");
            // The same split as MF/LF applies here: the change uses the HF share as a fraction,
            // and the text shows it as a percent.
            double hflfhfDif = (liveResults.HfPower / (liveResults.HfPower + liveResults.LfPower)) - (oldResults.HfPower / (oldResults.HfPower + oldResults.LfPower));
            hflfhf.setText(HrvResults.format(100 * liveResults.HfPower / (liveResults.LfPower + liveResults.HfPower)) + "");
            if (hflfhfDif < 0) {
                hflfhf.setTextColor(Color.MAGENTA);
            } else if (Math.abs(hflfhfDif) < 0.1) {
                hflfhf.setTextColor(Color.BLACK);
            } else {
                hflfhf.setTextColor(Color.BLUE);
            }


        }
	}



	/**
	 * Sets a fixed Y range on the static plot when one is set; note that the arguments come as max
	 * first, then min.
	 */
	public static void setRangeBounds(double maxY, double minY) {
        if (powerSpectDens != null) {
            powerSpectDens.setRangeBoundaries(minY, maxY, BoundaryMode.FIXED);
        }

	}


    /**
     * Links this formatter to MyBarRenderer through getRendererClass and getRendererInstance, so a
     * plot given this formatter draws its bars with the custom renderer.
     */
    class MyBarFormatter extends BarFormatter {
        public MyBarFormatter(int fillColor, int borderColor) {
            super(fillColor, borderColor);
        }

        @Override
        public Class<? extends SeriesRenderer> getRendererClass() {
            return MyBarRenderer.class;
        }

        @Override
        public SeriesRenderer getRendererInstance(XYPlot plot) {
            return new MyBarRenderer(plot);
        }
    }

    class MyBarRenderer extends BarRenderer<MyBarFormatter> {
        public MyBarRenderer(XYPlot plot) {
            super(plot);
        }

        /**
         * Ignores any stored formatter and builds a new one on each call: odd indexes get blue
         * bars, even ones red, both with transparent borders.
         */
        @Override
        public MyBarFormatter getFormatter(int index, XYSeries series) {
            if (index % 2 == 1) {
                return new MyBarFormatter(Color.BLUE, Color.TRANSPARENT);
            } else {
                return new MyBarFormatter(Color.RED, Color.TRANSPARENT);
            }
        }
    }
}
