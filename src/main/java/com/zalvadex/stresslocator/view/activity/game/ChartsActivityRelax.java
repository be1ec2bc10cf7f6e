/*
 * Runs a relaxation exercise screen that starts a measurement as soon as it opens and counts time
 * while the pulse signal is present. A 500 ms timer adds 0.5 s to mytime on every tick and, while
 * the signal is DETECTED, adds a level-dependent share of 0.5 s to ctime. updateHrvCharts turns
 * each HRV result into a 0–100 value and moves percentOfStarting toward it step by step, posting
 * it to handler for the progress bar. onPause cancels the timer and onResume builds a new one,
 * because a cancelled Timer cannot be scheduled again.
 */
package com.zalvadex.stresslocator.view.activity.game;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocator.view.activity.common.ContestActivity;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;
import com.zalvadex.stresslocatorcommon.sensors.SignalStatus;
import com.zalvadex.stresslocatorhrv.model.HrvResults;
import com.zalvadex.stresslocatorhrv.model.IHrvData;
import com.zalvadex.stresslocatorhrv.model.IOxiData;

import java.util.Timer;
import java.util.TimerTask;

public class ChartsActivityRelax extends ChartsActivity {

	private LinearLayout physicalResult;
	MyTimerTask myTimerTask;
	Timer timer;
	private boolean timerPaused = false;
	private int currentLevel;
	private int lastConc;
	protected double mytime = 0;
	protected static final double deltaTime = 0.5;
    private ProgressBar rocketBar;
    private TextView barText;

	/**
	 * The no-argument Handler binds to the thread that builds the activity, so the time text is
	 * set on the main thread; mytime is truncated, e.g. 12.5 shows "12 s".
	 */
	Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			time.setText(Integer.toString((int)mytime) + " s");
			onTimeUpdate();
		}
	};
	
	
	@Override
    public void showCurrentOxiData(long timestamp) {
		if (getPlethChart() != null) {
			if (this.oxiData != null) {
				msTime = this.oxiData.getRealTime();
			}
			// Posts only when msTime passes sTime by more than 1, then stores its whole part:
			// sTime 3 and msTime 4.2 posts once and sets sTime to 4.
			if (msTime > (sTime+1)) {
				sTime = (int) msTime;
				timeHandler.sendEmptyMessage(0);
			}
			getPlethChart().update(timestamp);

			if (timestamp == Integer.MAX_VALUE) {
				Log.d("STLOC-INFO", "ad" + timestamp);
			}
	    }

	}

	private Button contestButton;
	
	@Override
	protected void getRankAndSendDataToServer(boolean isResultContest) {
		this.isResultContest = isResultContest;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.charts_activity_relax);
		
		init();
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		settings = SLSettingsModel.getInstance(sharedPrefs);
        String levelString = sharedPrefs.getString("current_level", "0");
		// parseInt throws on a non-numeric string; a missing key gives level 0, and
		// Global.currentLevel shares the value outside this screen.
		currentLevel = Integer.parseInt(levelString);

    	Global.currentLevel = currentLevel;
    	
    	// Levels 3 and up hide the second exercise panel; INVISIBLE keeps its space in the layout.
    	if (currentLevel > 2) {
    		((LinearLayout)findViewById(R.id.panel_exercise2)).setVisibility(View.INVISIBLE);
    	}

		playStop.setVisibility(View.INVISIBLE);
		
		physicalResult = (LinearLayout) findViewById(R.id.physical_layout);
		contestButton = (Button) findViewById(R.id.contest_button);

		rocketBar = (ProgressBar)findViewById(R.id.rocketBar1);
		barText = (TextView)findViewById(R.id.rocketBarText1);

		timer = new Timer();
		myTimerTask = new MyTimerTask();
		mytime = 0;
		// First tick after 2 s, then every 500 ms, which matches deltaTime of 0.5 s. The timer is
		// cancelled in onPause and exit, and onResume starts it again after a pause.
		timer.schedule(myTimerTask, 2000, 500);
		
		phase = 0;
		// Starts the first measurement at once, which is why the play/stop button stays hidden.
		playOrStopMeasure(null);
	}

	public void onRelax1(View view) {
		TextView title = (TextView) findViewById(R.id.meditation_title);
		TextView text = (TextView) findViewById(R.id.meditation_text);
		title.setText(R.string.meditation_breathing_title);
		text.setText(R.string.meditation_breathing);
	}

	public void onRelax2(View view) {
		TextView title = (TextView) findViewById(R.id.meditation_title);
		TextView text = (TextView) findViewById(R.id.meditation_text);
		title.setText(R.string.meditation_sensing_title);
		text.setText(R.string.meditation_sensing);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is only set by onPause, so the first onResume after onCreate does not add a
		// second timer to the one already running.
		if (timerPaused) {
			timer = new Timer();
			myTimerTask = new MyTimerTask();
			timer.schedule(myTimerTask, 500, 500);
		}
		timerPaused = false;
	}
	
	@Override
	public void exit(View view) {
		// Cancels the timer before leaving so no tick runs against a closing screen.
		timer.cancel();
		super.exit(view);
	}

	@Override
	public void onPause() {
		timer.cancel();
		timerPaused = true;
		super.onPause();
	}
	
	@Override
	public void startExcersise(View v, int secondsLength) {
		playStop.setVisibility(View.INVISIBLE);
		super.resetMeasure();
		super.startNewMeasure(secondsLength);
		// Makes onMeasureResult take the IN_PROGRES_BIOFEEDBACK branch.
		previousMeasureState = MeasureState.IN_PROGRES_BIOFEEDBACK;
	}  
	
	@Override
	public void playOrStopMeasure(View v) {
		startLunar();
        // Measurement length comes from the settings read in onCreate.
        startExcersise(v, getSettings().getLentgh());
        new asyncTaskUpdateProgress().execute();
	}
	
	public class asyncTaskUpdateProgress extends AsyncTask<Void,Integer,Void>
    {
        int progress;
        @Override
        protected void onPreExecute() {
            progress=0;
        }
        @Override
        protected Void doInBackground(Void... params) {
        	return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

	@Override
	public void playOrStopMeasure(View v, int seconds) {
		super.playOrStopMeasure(v, seconds);
	}
	
	@Override
	protected void onRestartMeasure() {
		if (physicalResult != null) {
			physicalResult.setVisibility(View.VISIBLE);
		}
		if (contestButton != null) {
			contestButton.setVisibility(View.GONE);
		}
		super.onRestartMeasure();
	}

	@Override
	protected void onMeasureResult() {
		// previousMeasureState is the state the finished measurement ran in; startExcersise sets
		// it to IN_PROGRES_BIOFEEDBACK, and in either branch getRankAndSendDataToServer(false)
		// here only stores false in isResultContest.
		super.stopMeasure();
		switch (previousMeasureState) {
		case MeasureState.IN_PROGRES:
			if (Global.AUTOSEND) {
				getRankAndSendDataToServer(false);
			}
			break;
		case MeasureState.IN_PROGRES_BIOFEEDBACK:
			if (physicalResult != null) {
				physicalResult.setVisibility(View.GONE);
			}
			if (Global.CONTEST && Global.AUTOSEND) {
				getRankAndSendDataToServer(false);
			}
			break;
		default:
			break;
		}
		super.onMeasureResult();
	}
	
	/**
	 * A click closes the current measure before ContestActivity opens.
	 */
	private void contestButtonShow() {
		if (contestButton != null) {
			contestButton.setVisibility(View.VISIBLE);
			final ChartsActivityRelax con = this;
			contestButton.setOnClickListener(new View.OnClickListener() {
		    	@Override
		    	public void onClick(View view) {
		    		closeMeasure(null);
		    		Intent intent = new Intent(con, ContestActivity.class);
	            	startActivity(intent);
		    	}
		    });
		}
	}
	
	@Override
	public synchronized void updateHrvCharts(HrvControl hrvControl) {
    	// olf stays 0 when there is no control or result, so the displayed value then falls toward
    	// 0.
    	int olf = 0;
    	this.hrvControl = hrvControl;
    	if (hrvControl != null) {
	    	HrvResults hrvRes = hrvControl.getHrvResults();
	    	if (hrvRes != null) {
	        	// A LfNorm of 35 gives 65.
	        	olf = 100 - hrvRes.LfNorm;
			}
    	}
		
		if (olf > lastConc) {
			lastConc = olf;
		}
		
		if (oxiData != null) {
			oxiData.getRealTime();
		}

        Message message = handler.obtainMessage();

        float maxx = 100.0f;

		// Move the displayed value gradually towards the current one
		if (percentOfStarting > olf) {
			// Falls 1 per call, rises 3 while more than 10 below the target, else 1: from 50
			// toward 65 it goes 53, 56, 57, 58 … 65.
			percentOfStarting-= 1.0f;
		} else if (percentOfStarting < olf){
			if (percentOfStarting + 10 < olf) {
				percentOfStarting+= 3.0f;
			} else {
				percentOfStarting+= 1.0f;
			}
		}
		
		// Only the upper bound is capped before the value is sent.
		if (percentOfStarting > maxx) {
			percentOfStarting = maxx;
		}

		// Truncated to an int and drawn on the main thread by handler.
		message.arg1 = (int) percentOfStarting;
		handler.sendMessage(message);

        Message debugMessage = handlerDebug.obtainMessage();
        handlerDebug.sendMessage(debugMessage);

        super.updateHrvCharts(hrvControl);
	}
	
	@Override
	protected void onTimeUpdate() {
		super.onTimeUpdate();
	}
	
	@Override
	public void showNextPulse(IOxiData oxiData, IHrvData hrvData) {
		this.oxiData = oxiData;
		if (getPlethChart() != null) {
			getPlethChart().peakTime();
			infoTextHandler.sendEmptyMessage(0);

			if (this.oxiData.getTime() != 0) {
			}			
		}
	}
	
	/**
	 * The timer runs this on its own thread; the body moves to the UI thread so mytime, ctime and
	 * signalStatus change on one thread only.
	 */
	class MyTimerTask extends TimerTask { 
		@Override
		public void run() {

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mytime+= deltaTime;
					// signalStatus was read at the end of the previous tick, so the check lags by
					// one tick.
					if (signalStatus == SignalStatus.DETECTED) {
						// After the first 30 s time counts slower on higher levels
						double coef = 0;
						// At level 2 after 30 s ctime gains 0.16 × 0.5 = 0.08 per tick, 0.16 s per
						// second; a level outside 0–5 keeps coef 0 and ctime stops growing.
						if (mytime > 30) {
							switch (currentLevel) {
						    	case 0:
						    		coef = 0.41;
									break;
								case 1:
									coef = 0.24;
									break;
								case 2:
									coef = 0.16;
									break;
								case 3:
									coef = 0.14;
									break;
								case 4:
									coef = 0.08;
									break;
								case 5:
									coef = 0.05;
									break;
								default:
									break;
							}
						} else {
							coef = 1;
						}
						ctime += coef * deltaTime;
					}
					// The pie counter shows whole seconds of mytime once pulse data has arrived.
					if (oxiData != null && pieTime != null) {
						pieTime.updateCounter((int) mytime);
					}
					// Stays WAITING when there is no HRV control yet.
					signalStatus = SignalStatus.WAITING;
					if (hrvControl != null) {
						signalStatus = hrvControl.getSignalStatus();
					}
				}
				});

		}
	}
	private int phase = 0;
	private SignalStatus lastSignalStatus = SignalStatus.UNKNOWN;
	private HrvControl hrvControl = null;
	private double ctime = 0;
	private int phase2time = 0;
    private SignalStatus signalStatus = SignalStatus.UNKNOWN;

	private float percentOfStarting = 0;

	/**
	 * Handles the value posted by updateHrvCharts, writing it to both the bar text and the
	 * progress bar.
	 */
	final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int value = msg.arg1;
        	barText.setText(Integer.toString(value));
        	rocketBar.setProgress(value);
        }
    };
    
    final Handler handlerDebug = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

	private void startLunar() {
	}

}
