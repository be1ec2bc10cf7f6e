package com.zalvadex.stresslocator.view.activity.experts;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivityDialog;
import com.zalvadex.stresslocator.view.charts.HrvChart;
import com.zalvadex.stresslocator.view.charts.PieAns;
import com.zalvadex.stresslocator.view.charts.PoincareChart;
import com.zalvadex.stresslocator.view.charts.Psdchart;
import com.zalvadex.stresslocator.view.charts.PulseChart;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorhrv.model.HrvResults;

/**
 * Expert charts screen: adds PSD, HRV, Poincaré, pulse and ANS pie charts on top of the common
 * ChartsActivity.
 */
public class ChartsActivityExperts extends ChartsActivity
{

	private PoincareChart poincareChart;
	private HrvChart hrvChart;
	private PieAns pieAns;
	private PulseChart pulseChart;
	private Psdchart psdchart;


	/**
	 * Method defined for charts activity. Initializes the experts charts, hints
	 *		and view flippers and then toggles the measurement. Default Activity Method.
	 *
	 * @param savedInstanceState saved activity state
	 * @see	android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before anything below, because the hints and the flipper handler
		// look up views by id in it.
		setContentView(R.layout.charts_activity_experts);
		init();
		hints = new ChartsActivityHintsExperts(this, sourceType);
		psdchart = new Psdchart(this);
		hrvChart = new HrvChart(this);
		pulseChart = new PulseChart(this);
		poincareChart = new PoincareChart(this);
		pieAns = new PieAns(this);
		// Built after the hints, so its touch listeners, which carry the exercise controller,
		// replace the ones set by the hints' own flipper handler.
		new ExpertsViewFlipperResponseHandler(this, exerciseController);
		new ChartsActivityDialog(this);
		// Runs last so the first results already find every chart created.
		playOrStopMeasure(null);
	}

	/**
	 * Method defined for charts activity. Shows the data sharing components
	 * (share, locate, cloud) when the measurement stops.
	 *
	 * @see    ChartsActivity#stopMeasure()
	 */
	@Override
	public void stopMeasure()
	{
		if (share != null)
		{
			share.setVisibility(View.VISIBLE);
		}
		if (locate != null)
		{
			locate.setVisibility(View.VISIBLE);
		}
		if (cloud != null)
		{
			cloud.setVisibility(View.VISIBLE);
		}
		// The sharing buttons become visible before the base class finishes stopping.
		super.stopMeasure();
	}

	/**
	 * Method defined for charts activity. Updates all experts charts
	 * on every new results.
	 *
	 * @param data received hrv results for update
	 */
	@Override
	public synchronized void updateHrvCharts(HrvControl data)
	{
		Log.i("STLOC-","BTLE: IOxiViewSubscriber - updateHrvCharts");
		// All charts are fed from the same HrvControl; synchronized keeps two updates from
		// interleaving their chart calls.
		super.updateHrvCharts(data);
		HrvResults results = data.getHrvResults();
		pieAns.update(results);
		hrvChart.update(results.SDNN);
		psdchart.update(data.getPowerSpectralDensity());
		hrvChart.update(data.getHrvArray(), data.getLasttime());
		poincareChart.update(data.getHrvArray(), data.getLasttime());
		pulseChart.update(data.getHrvArray(), data.getLasttime());
	}

	@Override
	protected void resetMeasure()
	{
		super.resetMeasure();
		hrvChart.reset();
		pulseChart.reset();
		poincareChart.reset();
	}

	@Override
	protected void onMeasureResult()
	{
		switch (previousMeasureState)
		{
			case MeasureState.IN_PROGRES:
				if (Global.AUTOSEND)
				{
					// automatic sending of results is not implemented
				}
				break;
			default:
				break;
		}

		super.onMeasureResult();
	}

	@Override
	protected void infoTextHandlerFunction()
	{
		super.infoTextHandlerFunction();
		// hrvChart stays null until onCreate creates it, so a call made earlier is skipped.
		if (hrvChart != null)
		{
			hrvChart.update();
		}
	}

}
