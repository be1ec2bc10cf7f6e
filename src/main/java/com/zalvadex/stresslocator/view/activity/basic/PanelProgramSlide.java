/*
 * Drives the first introduction slide. It hooks the start and next buttons of the slides layout
 * and, when the skip setting is on, leaves the slide by itself after a short delay. With source
 * type 2 the slide offers only next, which moves to the second slide through the shared
 * PanelSwitcher. For any other source type it offers only start, which opens the session screen
 * through startIntent.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.utils.Log;

class PanelProgramSlide extends PanelProgramSlideCommon {
	/**
	 * Read once in the constructor and read again later by the delayed skip runnable.
	 */
	private int sourceType;

    public PanelProgramSlide(final ChartsActivitySlides activity, PanelSwitcher basicPanelSwitcher) {
        this.activity = activity;
        this.basicPanelSwitcher = basicPanelSwitcher;

        Button mActivateButton = (Button) activity.findViewById(R.id.start_from_slide);
        pfs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SLSettingsModel settings = SLSettingsModel.getInstance(pfs);

	    sourceType = settings.getSourceType();
	    mActivateButton.setOnClickListener( new View.OnClickListener() {

		    public void onClick(View v) {
			    Log.d("startmeasure", "clicked panel program slide");
			    startIntent(settings);
		    }

	    });
        Button mNextButton = (Button) activity.findViewById(R.id.next_slide);
        mNextButton.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
                PanelProgramSlide.this.basicPanelSwitcher.showSlide1Panel();
            }

        });
		// Only one button is visible at a time; INVISIBLE rather than GONE keeps the hidden
		// button's space in the layout.
		if (sourceType == 2) {
			mNextButton.setVisibility(View.VISIBLE);
			mActivateButton.setVisibility(View.INVISIBLE);
		}
		else {
			mNextButton.setVisibility(View.INVISIBLE);
			mActivateButton.setVisibility(View.VISIBLE);
		}

	    if (settings.isSkipSlide()) {
		    // Waits 600 ms on a background thread, then does on the UI thread what a tap would:
		    // the second slide for source type 2, the session start otherwise. The action is in
		    // finally, so it also runs if the sleep is interrupted.
		    Thread timer = new Thread() {
			    public void run() {
				    try {
					    sleep(600);
				    } catch (InterruptedException e) {
					    e.printStackTrace();
				    } finally {
					    PanelProgramSlide.this.activity.runOnUiThread(new Runnable() {
						    public void run() {
							    if (sourceType == 2) {
								    PanelProgramSlide.this.basicPanelSwitcher.showSlide1Panel();
							    } else {
								    startIntent(settings);
							    }
						    }
					    });
				    }
			    };
		    };
		    timer.start();
	    }
    }

	public void setBasicPanelSwitcher(PanelSwitcher basicPanelSwitcher) {
		this.basicPanelSwitcher = basicPanelSwitcher;
	}

	public void setChartsActivityBasic(ChartsActivitySlides activity) {
		this.activity = activity;
	}
}
