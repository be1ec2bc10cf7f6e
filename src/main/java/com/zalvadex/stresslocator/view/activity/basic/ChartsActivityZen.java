/*
 * Runs a measurement screen that finds the high- and low-frequency maxima of an HRV recording and
 * saves them under a name the user types. onCreate inflates the layout, calls the inherited init,
 * hides playStop and builds the panel helpers. It then starts a measure at once through
 * playOrStopMeasure and shows the exercise panel for contests or the zen panel otherwise. While
 * data arrives, updateHrvCharts shows the maxima and their reliabilities once sTime exceeds 90.
 * onMeasureResult stops the measure, may send data, shows the values, asks for a name, stores the
 * entry in preferences under the next index and sets Global timing fields from the maxima.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocator.view.activity.common.ContestActivity;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.sensors.HrvControl;

public class ChartsActivityZen extends ChartsActivity {


	private LinearLayout physicalResult;
	private Button contestButton;
	private BasicPanelSwitcher basicPanelSwitcher = null;
	private ResultTextSwitcher resultTextSwitcher = null;
	private BasicPanelProgramSlide selector = null;
    /**
     * Chooses the direction of the next playOrStopMeasure(View) call: false starts a measure, true
     * stops it. It starts false, so the call at the end of onCreate starts one.
     */
    private boolean isPlay = false;

    /**
     * Labels that updateHrvCharts fills with the high- and low-band maxima and their
     * reliabilities.
     */
    private TextView hmax;
    private TextView lmax;
    private TextView hrelmax;
    private TextView lrelmax;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charts_activity_zen);
		init();

        // playStop stays hidden until startExcersise makes it visible.
        playStop.setVisibility(View.GONE);
		physicalResult = (LinearLayout) findViewById(R.id.physical_layout);
		contestButton =  (Button)findViewById(R.id.contest_button);
        hmax = (TextView) findViewById(R.id.HMax);
        hrelmax = (TextView) findViewById(R.id.HRelMax);
        lmax = (TextView) findViewById(R.id.LMax);
        lrelmax = (TextView) findViewById(R.id.LRelMax);

		if (basicPanelSwitcher == null)
			basicPanelSwitcher = new BasicPanelSwitcher(this, exerciseController);
		if (resultTextSwitcher == null)
			resultTextSwitcher = new ResultTextSwitcher(this,infoPanel);
		if (hints == null)
			hints = new ChartsActivityHintsBasic(this);
		if (selector == null) {
			selector = new BasicPanelProgramSlide(this, basicPanelSwitcher);
		} else {
			selector.setBasicPanelSwitcher(basicPanelSwitcher);
			selector.setChartsActivityBasic(this);
		}
		SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
        final SLSettingsModel settings = SLSettingsModel.getInstance(pfs);
        // Used here only for the log line and the choice of the first panel; playOrStopMeasure
        // reads the contest flag again on each call.
        final boolean contest=settings.isContest();

        Log.d("STLOC-",""+pfs.getString("time_window", "xxxx") +", isContest="+contest);

        // Every zen session sets the program type to "prevention" before its measure starts.
        Global.programType = "prevention";

	    if(contest) {
            basicPanelSwitcher.showExcersisePanel();
        }
        else {
            basicPanelSwitcher.showZenPanel();
        }


        // Starts measuring as soon as the screen opens; isPlay is still false, so this takes the
        // start branch.
        playOrStopMeasure(null);

	}


	@Override
	public void startExcersise(View view, int length) {
        // The measure runs for the given length plus 60. From playOrStopMeasure the caller already
        // adds 60, so a setting length of 300 arrives as 360 and becomes 420.
        playStop.setVisibility(View.VISIBLE);
        super.resetMeasure();
        super.startNewMeasure(length+60);
        basicPanelSwitcher.showExcersisePanel();

		// Marks the run as biofeedback so that onMeasureResult hides the physical result and, in a
		// contest, sends the data with true and shows the contest button.
		previousMeasureState = MeasureState.IN_PROGRES_BIOFEEDBACK;
	}

    @Override
    public void playOrStopMeasure(View view) {

        SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
        final SLSettingsModel settings = SLSettingsModel.getInstance(pfs);
        final boolean contest = settings.isContest();
        // isPlay is flipped before the call is passed on, so successive calls alternate between
        // start and stop, each passing the setting length plus 60; in a contest the start goes
        // through startExcersise, which adds another 60.
        if (isPlay) {
            isPlay = false;
            playOrStopMeasure(null, getSettings().getLentgh() + 60);
        } else {
            isPlay = true;
            if(contest) {
                startExcersise(null, getSettings().getLentgh() + 60);
            } else {
                playOrStopMeasure(null, getSettings().getLentgh() + 60);
            }
        }
    }

	@Override
	public void playOrStopMeasure(View view, int length) {
		super.playOrStopMeasure(view, length);
	}



    @Override
    protected void onRestartMeasure() {
        // Brings back the zen view: the physical result is shown and the contest button hidden
        // before the base class restarts the measure.
        basicPanelSwitcher.showZenPanel();
        physicalResult.setVisibility(View.VISIBLE);
        contestButton.setVisibility(View.GONE);
        super.onRestartMeasure();
    }


	@Override
	protected void onMeasureResult() {
		super.stopMeasure();
		// 1 = baseline, 2 = exercise
		switch (previousMeasureState) {
		case MeasureState.IN_PROGRES:
			if (Global.AUTOSEND) {
				super.getRankAndSendDataToServer(false);
			}
			break;
		case MeasureState.IN_PROGRES_BIOFEEDBACK:
			physicalResult.setVisibility(View.GONE);
			// In a contest the data is always sent with true; outside one it is sent with false
			// only when AUTOSEND is set.
			if (Global.CONTEST) {
				super.getRankAndSendDataToServer(true);
                contestButtonShow();
			}
			if (!Global.CONTEST) {
				if (Global.AUTOSEND) {
					super.getRankAndSendDataToServer(false);
				}
			}
			break;
		}

        // Shows all four values in a long toast centred on the screen.
        Toast frs = Toast.makeText(this, "frHf = "+frMaxHf +", relHf = "+frMaxHfReliability +" \nfrLf = "+frMaxLf+", relLf = "+ frMaxLfReliability, Toast.LENGTH_LONG);
        frs.setGravity(Gravity.CENTER, 0,0);
        frs.show();

        // m_Text is cleared first, so it stays empty if the dialog is cancelled.
        m_Text = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Name of your condition.");

// Set up the input as plain text
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

// Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_Text = input.getText().toString();

                SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(ChartsActivityZen.this);
                SharedPreferences.Editor prefsEditor = pfs.edit();

                // list_zen_size counts the saved entries and the new entry takes index len: with
                // two saved, this writes ZenName2, frMaxHf2 and frMaxLf2 and raises the size to 3.
                int len = pfs.getInt("list_zen_size", 0);

                // The unsuffixed ZenName key always holds the most recently saved name, next to
                // its numbered copy.
                prefsEditor.putString("ZenName", m_Text);

                prefsEditor.putInt("list_zen_size", len + 1);

                prefsEditor.putString("ZenName" + (len), m_Text);

                // Stores the peak frequency; ZenListActivity turns it into a time when it is picked.
                prefsEditor.putFloat("frMaxHf" + (len), (float)frMaxHf);
                // The reliability keys carry no index, so they hold only the values from the
                // latest save.
                prefsEditor.putFloat("frMaxHfReliability", (float)frMaxHfReliability);

                prefsEditor.putFloat("frMaxLf" + (len), (float)frMaxLf);
                prefsEditor.putFloat("frMaxLfReliability", (float)frMaxLfReliability);
                // commit writes the edits synchronously and returns whether the write succeeded.
                prefsEditor.commit();

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // show() does not block, so the code below runs before the user answers; the entry is
        // saved only if OK is pressed.
        builder.show();

        // isZen stays true only when both maxima are positive. Each positive maximum sets its time
        // as 1000 divided by it, so a value of 4 gives 250. A zero or negative maximum leaves the
        // earlier time value in place.
        Global.isZen = true;
        if(frMaxHf>0)
            Global.timeMaxHf = (1000 / frMaxHf);
        else
            Global.isZen = false;
        if(frMaxLf>0)
            Global.timeMaxLf = (1000 / frMaxLf);
        else
            Global.isZen = false;

        // The base class handles the result only after the dialog is shown and the Global fields
        // are set.
        super.onMeasureResult();


	}

    /**
     * Holds the name typed into the dialog; only onMeasureResult and its OK listener write it.
     */
    private String m_Text;

	@Override
	public synchronized void updateHrvCharts(HrvControl hrv) {
		super.updateHrvCharts(hrv);
		// The labels change only once sTime passes 90 and are set through runOnUiThread, which
		// also works when this method is called from another thread.
		if(sTime>90) {
			runOnUiThread(new Runnable() {
				public void run() {

					hmax.setText(getString(R.string.frMaxHf) + " = " + frMaxHf);
					hrelmax.setText(getString(R.string.frMaxHfRel) + " = " + frMaxHfReliability);
					lmax.setText(getString(R.string.frMaxLf) + " = " + frMaxLf);
					lrelmax.setText(getString(R.string.frMaxLfRel) + " = " + frMaxLfReliability);
				}
			});
		}



	}

    /**
     * Wires the contest button to close the measure and open ContestActivity; it is shown only
     * after a contest biofeedback result.
     */
    private void contestButtonShow() {
        ChartsActivityZen activity = this;
        contestButton.setVisibility(View.VISIBLE);
        contestButton.setOnClickListener( new View.OnClickListener(){
            public void onClick(View v) {
                closeMeasure(null);
                Intent intent = new Intent(activity, ContestActivity.class);
                startActivity(intent);
            }
        });
    }
}
