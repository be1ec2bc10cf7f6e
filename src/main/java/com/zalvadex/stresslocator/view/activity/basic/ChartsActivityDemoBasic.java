/*
 * Plays a timed demo over the basic charts screen. The constructor inflates one shared hint mask
 * and hides all six hint texts in it. update(timeLabel) is then called with a time label. Exact
 * matches show the mask with one hint, hide it again, or change the quick-tip text and image. Any
 * label not listed does nothing.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

public class ChartsActivityDemoBasic {

	private FrameLayout rootChartsLayout = null;
	private LayoutInflater layoutInflater = null;
	private Activity activity;
	private Boolean first;
	private TextView quickTipText;
	private ImageView quickTipImage;

	/**
	 * When the activity has a view with id universal_hint, inflate attaches the mask to it and
	 * returns that view. Otherwise it returns the detached mask itself.
	 */
	private final View universalHint;
	private TextView hintTime;
	private TextView hintMenu;
	private TextView hintExercise;
	private TextView hintConcRelax;
	private TextView hintSeek;
	private TextView hintBreathCoach;

	private int sourceType = 2;
	private int viewDetails = 0;

	public ChartsActivityDemoBasic(Activity activity) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SLSettingsModel s = SLSettingsModel.getInstance(prefs);
		this.viewDetails = s.getViewDetails();

		this.activity = activity;
		this.sourceType = s
				.getSourceType();

		first = true;
		layoutInflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		universalHint = layoutInflater.inflate(
				R.layout.charts_hint_mask_basic,
				(ViewGroup) this.activity.findViewById(R.id.universal_hint));
		rootChartsLayout = (FrameLayout) this.activity
				.findViewById(R.id.charts_layout_basic_root);
		quickTipText = (TextView) this.activity.findViewById(R.id.quickTip);
		quickTipImage = (ImageView) this.activity
				.findViewById(R.id.quickTipImage);
		hintTime = (TextView) universalHint.findViewById(R.id.hint_time);
		hintMenu = (TextView) universalHint.findViewById(R.id.hint_menu);
		hintExercise = (TextView) universalHint
				.findViewById(R.id.hint_exercise_button);
		hintConcRelax = (TextView) universalHint
				.findViewById(R.id.hint_conc_relax);
		hintSeek = (TextView) universalHint.findViewById(R.id.hint_seek);
		hintBreathCoach = (TextView) universalHint
				.findViewById(R.id.hint_breath_coach);

		// All hints start hidden, so only the one a later show call reveals becomes visible on the
		// mask.
		hintTime.setVisibility(View.GONE);
		hintMenu.setVisibility(View.GONE);
		hintExercise.setVisibility(View.GONE);
		hintConcRelax.setVisibility(View.GONE);
		hintSeek.setVisibility(View.GONE);
		hintBreathCoach.setVisibility(View.GONE);
	}
	
	private void quickTip(int txt, int img){
		quickTipText.setText(txt);
		quickTipImage.setImageResource(img);
	}

	/**
	 * The one-argument form always pairs the text with the bulb image.
	 */
	private void quickTip(int txt){
		quickTipText.setText(txt);
		quickTipImage.setImageResource(R.drawable.bulb);
	}
	/**
	 * addView runs first, so if it throws (for example, IllegalStateException when the mask still
	 * has a parent), the exception is swallowed and the hint text stays hidden.
	 */
	private void show(TextView hintTextView){
		try{
		rootChartsLayout.addView(universalHint);
		hintTextView.setVisibility(View.VISIBLE);
		}catch (Exception e){
			
		}
	}
	private void show(TextView hintTextView, String title){
		try{
		hintTextView.setText(title);
		rootChartsLayout.addView(universalHint);
		hintTextView.setVisibility(View.VISIBLE);
		}catch (Exception e){
			
		}
	}
	private void show(TextView hintTextView, int title){
		try{
		hintTextView.setText(title);
		rootChartsLayout.addView(universalHint);
		hintTextView.setVisibility(View.VISIBLE);
		}catch (Exception e){
			
		}
	}
	
	/**
	 * The mask is removed before its text is hidden. Only NullPointerException is caught here,
	 * unlike in the show methods.
	 */
	private void hide(TextView hintTextView){
		try{
		rootChartsLayout.removeView(universalHint);
		hintTextView.setVisibility(View.GONE);
		} catch (NullPointerException e){}
	}
	/**
	 * Labels pair up as show then hide: 5 and 25 for time, 126 then 129 for exercise, which hands
	 * over to breath coach until 138. Seek runs 139 to 148. hintConcRelax is used twice, 149 to
	 * 168 and 169 to 178, with different text.
	 */
	public void update(int timeLabel){
		switch (timeLabel){
		case 5: 
			show(hintTime);break;
		case 25: hide(hintTime);break;
		case 126: show(hintExercise, R.string.easy_demo_126_127);break;
		case 129: hide(hintExercise); show(hintBreathCoach, R.string.easy_demo_127_138); break;
		case 138: hide(hintBreathCoach); break;
		case 139: show(hintSeek, R.string.easy_demo_138_148); break;
		case 148: hide(hintSeek); break;
		case 149: show(hintConcRelax, R.string.easy_demo_148_168); break;
		case 168: hide(hintConcRelax); break;	
		case 169: show(hintConcRelax, R.string.easy_demo_168_178); break;
		case 178: hide(hintConcRelax); break;	

		
		// Quick tips at 10, 40, 60, 80 and 100 change only the bottom tip text and image. They
		// never touch the mask.
		case 10:
			quickTip(R.string.quick_tip_10_45, R.drawable.senzor);break;
		case 40:
			quickTip(R.string.quick_tip_45_60, R.drawable.ic_menu_share);break;
		case 60:
			quickTip(R.string.quick_tip_60_80, R.drawable.senzor);break;
		case 80:
			quickTip(R.string.quick_tip_80_100, R.drawable.ic_menu_mylocation);break;
		case 100:
			quickTip(R.string.quick_tip_100_126, R.drawable.excersise_big);break;
		}
	}


}
