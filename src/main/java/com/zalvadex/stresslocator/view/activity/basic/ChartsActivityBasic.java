/*
 * Runs the basic-mode charts screen on top of ChartsActivity. onCreate builds the panel switcher,
 * result text switcher, hints and program slide. It copies the contest setting into Global, picks
 * the first panel from the breathing setting and starts a measurement straight away. isPlay
 * toggles each time playOrStopMeasure(View) is called. When a measure ends, onMeasureResult uses
 * previousMeasureState and the contest and autosend flags to decide whether and how to send data,
 * then shows the results panel and text.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivityDialog;
import com.zalvadex.stresslocator.view.activity.common.ContestActivity;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

public class ChartsActivityBasic extends ChartsActivity {
	
	private ChartsActivityDialog activityDialog;
	private LinearLayout physicalResult;
	private Button contestButton;
	/**
	 * isPlay is false before the first toggle. The playOrStopMeasure(null) call at the end of
	 * onCreate flips it to true.
	 */
	private boolean isPlay;
	
	private BasicPanelSwitcher basicPanelSwitcher = null;
	private ResultTextSwitcher resultTextSwitcher = null;

	private BasicPanelProgramSlide selector = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before init() and the helper objects because they all look up views by
		// id in this activity.
		setContentView(R.layout.charts_activity_basic);
		isPlay = false;
		init();
		playStop.setVisibility(View.GONE);
		physicalResult = (LinearLayout) findViewById(R.id.physical_layout);
		contestButton = (Button) findViewById(R.id.contest_button);
		
		// Helpers are built only when not yet present. An existing selector is rebound to this
		// activity and switcher instead of being recreated.
		if(basicPanelSwitcher == null){
			Log.d("STLOC-", "BasicPanelSwitcher exerciseController:" + exerciseController);
			basicPanelSwitcher = new BasicPanelSwitcher(this, exerciseController);
		}		
		if(resultTextSwitcher == null){
			resultTextSwitcher = new ResultTextSwitcher(this, infoPanel);
		}		
		if(hints == null){
			hints = new ChartsActivityHintsBasic(this);
		}
		
		
		if (selector == null){
			selector = new BasicPanelProgramSlide(this, basicPanelSwitcher);
		} else {
			selector.setBasicPanelSwitcher(basicPanelSwitcher);
			selector.setChartsActivityBasic(this);
		}

		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SLSettingsModel s = SLSettingsModel.getInstance(prefs);
		boolean isBreathing = s.isBreathing();
		boolean isContest = s.isContest();
		Log.d("STLOC-", prefs.getString("time_window", "xxxx") + ", isContest=" + isContest);
		// onMeasureResult reads Global.CONTEST, not the settings, so the contest mode in force is
		// the one read here or by a later writer of Global.
		Global.CONTEST = isContest;
		Global.programType = "prevention";
		if (isBreathing)
			basicPanelSwitcher.showExcersisePanel();
		else {
			basicPanelSwitcher.showInfoPanel();
		}
		// With isPlay still false, this call sets it true and starts either a breathing exercise
		// or a plain measure of the configured length.
		playOrStopMeasure(null);
		activityDialog = new ChartsActivityDialog(this);
	}
	@Override
	public void startExcersise(View src, int measureTime) {
		Log.d("STLOC-Charts", "startExcersise - time = " + measureTime);
		playStop.setVisibility(View.VISIBLE);
		// The measure is reset before a new one starts. previousMeasureState is then set to
		// biofeedback so that onMeasureResult takes the contest and exercise branch for this run.
		super.resetMeasure();
		super.startNewMeasure(measureTime);
		basicPanelSwitcher.showExcersisePanel();
		// program (exercise) measurement
		previousMeasureState = MeasureState.IN_PROGRES_BIOFEEDBACK;
	}

	// play / stop button kontroler
	@Override
	public void playOrStopMeasure(View v){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SLSettingsModel s = SLSettingsModel.getInstance(prefs);
		boolean isBreathing = s.isBreathing();
		
		// On the second and later alternate calls, the run goes to the two-argument form with the
		// configured length. What that call does to a running measure is decided by
		// ChartsActivity.
		if (isPlay){
			isPlay = false;
			playOrStopMeasure(null, getSettings().getLentgh());
		}
		else{
			isPlay = true;
			if (isBreathing)
				startExcersise(null, getSettings().getLentgh());
			else{
				playOrStopMeasure(null, getSettings().getLentgh());
			}
		}
	}
	
	@Override
	public void playOrStopMeasure(View v, int measureTime) {
		super.playOrStopMeasure(v, measureTime);
	}
	
	@Override
	protected void onRestartMeasure(){
		// Undoes what onMeasureResult and contestButtonShow changed: back to the info panel,
		// physical results visible, contest button hidden.
		basicPanelSwitcher.showInfoPanel();
		physicalResult.setVisibility(View.VISIBLE);
		contestButton.setVisibility(View.GONE);		
		super.onRestartMeasure();
	}
	/**
	 * Zobrazi panel s vysledkami
	 */
	@Override
	protected void onMeasureResult() {
		super.stopMeasure();
		// A plain run sends only when autosend is on, with false. A biofeedback run with contest
		// on sends with true and shows the contest button. Example: contest on and autosend on
		// gives one send with true, because the autosend branch needs contest off. Any other state
		// sends nothing.
		switch (previousMeasureState) {
		case MeasureState.IN_PROGRES:
			if (Global.AUTOSEND)
				super.getRankAndSendDataToServer(false);
			break;
		case MeasureState.IN_PROGRES_BIOFEEDBACK:
			Log.d("STLOC-","isContest = " + Global.CONTEST);
			physicalResult.setVisibility(View.GONE);
			if (Global.CONTEST){
				super.getRankAndSendDataToServer(true);
				contestButtonShow();
			}
			if (!Global.CONTEST && Global.AUTOSEND)
				super.getRankAndSendDataToServer(false);
			break;
		default:
			
			break;
		}
		basicPanelSwitcher.showResultPanel();
		// The result text is filled only when an HRV controller exists. The results panel is shown
		// either way.
		if (hrvControl != null)
			resultTextSwitcher.showResultsText(hrvControl.getHrvResults());
			
		super.onMeasureResult();
	}

	/**
	 * Each call replaces the button's listener. A click closes the current measure before opening
	 * ContestActivity.
	 */
	private void contestButtonShow() {
		contestButton.setVisibility(View.VISIBLE);	
		final ChartsActivityBasic con = this;
		contestButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				con.closeMeasure(null);
				Intent intent = new Intent(con, ContestActivity.class);
				con.startActivity(intent);
				
			}
		});
	}
	
	
	
}
