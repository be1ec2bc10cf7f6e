/*
 * Slides two ViewFlippers of the activity to a chosen panel and tells the exercise controller
 * whether the exercise panel is live. Each show method puts fresh in and out animations on both
 * flippers. It then finds the target view by id, shows that view's index in the flipper, and
 * finally sets the online flag. Only showExcersisePanel sets that flag true. The lower flipper
 * shows hr_spo2 for every panel except results, where it shows the exercise button instead.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.IExerciseController;

public class BasicPanelSwitcher {
	/**
	 * vf holds the main panels (exercise, info, zen, program slide, results), and vf1 holds the
	 * lower strip (hr_spo2 or the exercise button).
	 */
	private ViewFlipper vf;
	private ViewFlipper vf1;
	private IExerciseController exerciseController = null;
	private Activity activity;
	
	/**
	 * Both flippers are looked up once here, so the activity's content view must already be set.
	 * ChartsActivityBasic builds this object after setContentView. exerciseController must be
	 * non-null before any show method runs.
	 */
	public BasicPanelSwitcher(Activity activity,
			IExerciseController exerciseController) {

		this.exerciseController = exerciseController;

		this.activity = activity;
		vf = (ViewFlipper) activity.findViewById(R.id.panelFlipper);
		vf1 = (ViewFlipper) activity.findViewById(R.id.panelFlipper1);
	}

	public void showExcersisePanel() {
		Log.i("STLOC-", "showExcersisePanel");
		Log.d("STLOC-" + activity.getString(R.string.ok),"OK////////////////");
		vf.setInAnimation(inFromRightAnimation());
		vf.setOutAnimation(outToLeftAnimation());
		// indexOfChild gives -1 when the view is not a direct child of the flipper. ViewAnimator
		// wraps a negative index to the last child, so a misplaced panel id shows the last panel
		// rather than failing.
		vf.setDisplayedChild(vf.indexOfChild(activity.findViewById(R.id.panel_exercise)));
		vf1.setInAnimation(inFromRightAnimation());
		vf1.setOutAnimation(outToLeftAnimation());
		vf1.setDisplayedChild(vf1.indexOfChild(activity.findViewById(R.id.hr_spo2)));
		// Unlike the other panels, this one sets the exercise flag on.
		exerciseController.setExerciseOnline(true);
	}

	public void showInfoPanel() {
		Log.i("STLOC-", "showInfoPanel");
		vf.setInAnimation(inFromRightAnimation());
		vf.setOutAnimation(outToLeftAnimation());
		vf.setDisplayedChild(vf.indexOfChild(activity.findViewById(R.id.panel_info)));
		vf1.setInAnimation(inFromRightAnimation());
		vf1.setOutAnimation(outToLeftAnimation());
		vf1.setDisplayedChild(vf1.indexOfChild(activity.findViewById(R.id.hr_spo2)));
		exerciseController.setExerciseOnline(false);
	}
	
	public void showZenPanel() {
		Log.i("STLOC-", "showZenPanel");
		vf.setInAnimation(inFromRightAnimation());
		vf.setOutAnimation(outToLeftAnimation());
		vf.setDisplayedChild(vf.indexOfChild(activity.findViewById(R.id.panel_zen)));
		vf1.setInAnimation(inFromRightAnimation());
		vf1.setOutAnimation(outToLeftAnimation());
		vf1.setDisplayedChild(vf1.indexOfChild(activity.findViewById(R.id.hr_spo2)));
		exerciseController.setExerciseOnline(false);
	}
	
	
	public void showProgramPanel() {
		vf.setInAnimation(inFromRightAnimation());
		vf.setOutAnimation(outToLeftAnimation());
		vf.setDisplayedChild(vf.indexOfChild(activity.findViewById(R.id.panel_slide0)));
		vf1.setInAnimation(inFromRightAnimation());
		vf1.setOutAnimation(outToLeftAnimation());
		vf1.setDisplayedChild(vf1.indexOfChild(activity.findViewById(R.id.hr_spo2)));
		exerciseController.setExerciseOnline(false);
	}

	public void showResultPanel() {
		vf.setInAnimation(inFromRightAnimation());
		vf.setOutAnimation(outToLeftAnimation());
		vf.setDisplayedChild(vf.indexOfChild(activity.findViewById(R.id.panel_results)));
		vf1.setInAnimation(inFromRightAnimation());
		vf1.setOutAnimation(outToLeftAnimation());
		// The results panel is the only one that swaps the lower strip away from hr_spo2, to the
		// exercise button.
		vf1.setDisplayedChild(vf1.indexOfChild(activity.findViewById(R.id.excersise_btn)));
		exerciseController.setExerciseOnline(false);
	}

	/**
	 * Builds a new animation on every call, so each flipper gets its own instance. X moves from
	 * +1.0 parent width (just off the right edge) to 0 over 400 ms, speeding up as it goes.
	 */
	public static Animation inFromRightAnimation() {

		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(400);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * X moves from 0 to -1.0 parent width, leaving to the left. It uses the same 400 ms and
	 * interpolator as inFromRightAnimation, so the outgoing and incoming panels move in step.
	 */
	public static Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(400);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}


}
