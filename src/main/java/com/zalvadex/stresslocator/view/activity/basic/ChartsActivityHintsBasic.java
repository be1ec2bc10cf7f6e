/*
 * Shows tutorial overlays, status text and quick tips on the charts screen as a tick counter
 * advances with each update() call. The wizard is on unless the "skip" preference is true. With
 * source type 2 and the wizard on, the constructor first shows a camera overlay and pauses. While
 * the wizard is on and not paused, tick 0 opens a time overlay and tick 1 sets the ready text.
 * Quick tips follow fixed ticks either way. A Handler turns pulse-detection codes into a blinking
 * detecting status and its removal.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.IChartsActivityHints;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

public class ChartsActivityHintsBasic implements IChartsActivityHints {
	private TextView infoStatus;
	private TextView quickTipText;
	private ImageView quickTipImage;
	private FrameLayout rootChartsLayout;

	private int time = 0;
	private boolean wizardEnabled;
	private boolean paused = false;
	private int sourceType = 2;
	private boolean detecting = false;
	private Activity activity;

	private LayoutInflater layoutInflater;

	public ChartsActivityHintsBasic(Activity a) {
		this.activity = a;

		// preferences
		PreferenceManager
				.setDefaultValues(activity, R.xml.preferences, false);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SLSettingsModel s = SLSettingsModel.getInstance(prefs);
		sourceType = s.getSourceType();

		if (prefs.getBoolean("skip", false)) {
			wizardEnabled = false;
		} else {
			wizardEnabled = true;
		}

		layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		quickTipText = (TextView) activity.findViewById(R.id.quickTip);
		quickTipImage = (ImageView) activity.findViewById(R.id.quickTipImage);
		rootChartsLayout = (FrameLayout) activity
				.findViewById(R.id.charts_layout_root);

		// The else branch runs update() at tick 0 before infoStatus is assigned. At tick 0, update
		// only opens the time overlay (wizard on) or does nothing, so infoStatus is not yet
		// needed.
		if ((sourceType == 2) && wizardEnabled) {
			cameraTutorialHint();
		} else {
			update();
		}

		infoStatus = (TextView) activity.findViewById(R.id.staus_info_text);
	}

	private void quickTip(int txt, int img) {
		quickTipText.setText(txt);
		quickTipImage.setImageResource(img);
	}

	@Override
	public void update() {
		if (!paused && wizardEnabled) {
			switch (time) {
			case 0:
				timeTutorialHint();
				break;
			case 1:
				infoStatus.setText(R.string.hint_if_you_are_ready);
				break;
			default:
				break;
			}
		}

		switch (time) {
		case 5:
			quickTip(R.string.quick_tip_10_45, R.drawable.senzor);
			break;
		case 40:
			quickTip(R.string.quick_tip_45_60, R.drawable.ic_menu_share);
			break;
		case 60:
			quickTip(R.string.quick_tip_60_80, R.drawable.senzor);
			break;
		case 80:
			quickTip(R.string.quick_tip_80_100, R.drawable.ic_menu_mylocation);
			break;
		case 100:
			quickTip(R.string.quick_tip_100_126, R.drawable.excersise_big);
			break;
		}

		// The counter advances on every call, even while paused. Once past 120 it wraps to 2, so
		// ticks 0 and 1 (the overlays and ready text) happen once, while quick tips repeat each
		// cycle. Example: 120 becomes 121, then resets to 2.
		time++;
		if (time > 120) {
			time = 2;
		}
	}

	// First hint presented after application starts - infomation about using camera
	 private void cameraTutorialHint() {
		 // paused blocks the wizard hints in update while the overlay is up. The constructor does
		 // not call update on this path, so closing the overlay runs tick 0 and opens the time
		 // overlay next.
		 paused = true;
		final View cameraInfo = layoutInflater.inflate(
				R.layout.charts_hint_camera_info, (ViewGroup) activity
						.findViewById(R.id.charts_hint_camera_info));
		rootChartsLayout.addView(cameraInfo);		
		// The close button is looked up in the activity after addView, so the overlay must be
		// attached for the lookup to find it.
		ImageButton b = (ImageButton) activity.findViewById(R.id.hint_camera_close_button);
		b.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				rootChartsLayout.removeView(cameraInfo);	
				paused = false;
				update();
			}
		});
		


	}
		
	// First hint presented after application starts - information about reading out tutorial
	private void timeTutorialHint() {
		// The close button only becomes reachable through the activity once the overlay is
		// attached. Closing the overlay runs tick 1, which sets the ready text.
		paused = true;
		final View timeInfo = layoutInflater.inflate(
				R.layout.charts_hint_time_info, (ViewGroup) activity
						.findViewById(R.id.charts_hint_time_info));
		rootChartsLayout.addView(timeInfo);		
		ImageButton b = (ImageButton) activity.findViewById(R.id.hint_time_close_button);
		b.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				rootChartsLayout.removeView(timeInfo);	
				paused = false;
				update();
			}
		});
		
	}

	@Override
	public void showDetectingHint() {
		// update runs before pausing, so the counter advances one tick. The status text then fades
		// from 0 to full over 400 ms after a 20 ms delay, reversing forever until
		// hideDetectingHint.
		update();
		paused = true;
		infoStatus.setText(R.string.detecting_your_pulse_signal_);
		Animation anim = new AlphaAnimation(0.0f, 1.0f); // blikanie text view
		anim.setDuration(400); // duration in ms
		anim.setStartOffset(20); // start delay in ms
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);

		infoStatus.startAnimation(anim);

		detecting = true;
	}

	@Override
	public void hideDetectingHint() {
		// The text and pause are restored only if a detecting hint is active. detecting is cleared
		// either way.
		if (detecting) {
			paused = false;
			infoStatus.setAnimation(null);
			infoStatus.setText(R.string.your_pulse_vawes_detected);
		}
		detecting = false;
	}

	private int detectingcounter = 0;

	@Override
	public void updateDetectingHintState(int i) {
		// The code is posted to a Handler built with no arguments. That ties it to the looper of
		// the thread that created this object, so the view changes run there.
		detectingPulseInfo.sendEmptyMessage(i);
	}

	Handler detectingPulseInfo = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 1 shows the hint. Code 3 resets the counter. Each 0 counts, and hiding starts
			// from the fourth 0 after a reset: counter goes 0, 1, 2, then on 3 it hides. Only code
			// 3 resets the counter, so later zeros keep hiding. Other codes are ignored.
			switch (msg.what) {
			case 1:
				showDetectingHint();
				break;
			case 0:
				if (detectingcounter >= 3)
					hideDetectingHint();
				detectingcounter++;
				break;
			case 3:
				detectingcounter = 0;
				break;
			}
		}
	};

}
