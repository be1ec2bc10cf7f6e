/*
 * Wires the start-from-slide button on the charts activity so that a click reads the saved time
 * window and starts a contest exercise or a plain measurement of that length. It also derives the
 * isPro flag from how many compound drawables the button carries.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

class BasicPanelProgramSlide {
	private BasicPanelSwitcher basicPanelSwitcher;
	private Activity activity;
	private boolean isPro;

public BasicPanelProgramSlide(final ChartsActivity chartsActivityBasic,
	BasicPanelSwitcher basicPanelSwitcher) {

	this.activity = chartsActivityBasic;
	this.basicPanelSwitcher = basicPanelSwitcher;
	
	final Button startFromSlide = (Button) activity.findViewById(R.id.start_from_slide);
	
	isPro = true;
	
	//TODO: urobit inak. Toto je len krivy pokus detekovat, ci je aplikacia pro alebo nie.
	
	Drawable[] img = startFromSlide.getCompoundDrawables();
	int counter = 0;
	// getCompoundDrawables returns four slots (left, top, right, bottom), so counter ends between
	// 0 and 4, and only exactly two filled slots turn isPro false.
	for(int i = 0; i<img.length; i++) {
		if(img[i] != null) {
			counter++;
		}
	}
	if(counter == 2) isPro = false;
	
	// The listener calls the chartsActivityBasic passed to this constructor, not the activity
	// field, so setChartsActivityBasic changes only the context used for preferences.
	startFromSlide.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
				Log.d("programslide", "clicked");

				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				SLSettingsModel s = SLSettingsModel.getInstance(prefs);
				boolean isContest = s.isContest();
				Log.d("STLOC-", prefs.getString("time_window", "xxxx") + ", isContest=" + isContest);
				// time_window is stored as a string. A stored "300" starts a 300-unit run, "120"
				// is used only when the key is absent, and a non-numeric value makes parseInt
				// throw inside the click.
				int time = Integer.parseInt(prefs.getString("time_window", "120"));
				// Set before the start call so the measurement being started sees the "prevention"
				// program type.
				Global.programType = "prevention";
				if (isContest)
					chartsActivityBasic.startExcersise(null, time);
				else
					chartsActivityBasic.playOrStopMeasure(null, time);
						
			
		}
	});

	
}



	public void setBasicPanelSwitcher(BasicPanelSwitcher basicPanelSwitcher) {
		this.basicPanelSwitcher = basicPanelSwitcher;
	}

	public void setChartsActivityBasic(ChartsActivity chartsActivityBasic) {
		this.activity = chartsActivityBasic;
	}



}
