/*
 * Drives the second introduction slide, which the first slide opens when the source type is 2. Its
 * only button starts the session through the shared startIntent logic.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

class PanelProgramSlide1 extends PanelProgramSlideCommon {

    public PanelProgramSlide1(final ChartsActivitySlides activity, PanelSwitcher basicPanelSwitcher) {
        this.activity = activity;

        // pfs has to be set before any click, because startIntent reads the program key from it.
        pfs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SLSettingsModel settings = SLSettingsModel.getInstance(pfs);


        Button mActivateButton = (Button) activity.findViewById(R.id.start_from_slide1);
        Drawable[] drawables =  mActivateButton.getCompoundDrawables();
        for (int i = 0; i < drawables.length; ++i) {
            Drawable dr =  drawables[i];
        }
        mActivateButton.setOnClickListener( new View.OnClickListener() {

            public void onClick(View v) {
                startIntent(settings);
            }

        });
    }

	/**
	 * Overrides the inherited setter with an empty body, and the constructor never stores the
	 * switcher, so this panel's field stays null.
	 */
	public void setBasicPanelSwitcher(PanelSwitcher basicPanelSwitcher) {
	}

	public void setChartsActivityBasic(ChartsActivitySlides activity) {
		this.activity = activity;
	}
}
