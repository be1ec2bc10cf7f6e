/*
 * Runs a step-by-step tutorial overlay on the experts charts screen. Each update() call advances
 * an integer step counter, and at chosen steps it adds or removes the shared hint mask, shows one
 * hint text, or asks the flipper handler to demonstrate a swipe. The blocking pop-ups (time and
 * camera info) and the pulse-detection overlay set paused, which stops the counter until they are
 * closed; their close buttons resume by calling update() themselves. Detection state arrives as
 * integer codes through updateDetectingHintState and is queued onto a Handler, so the overlay is
 * shown or hidden on that Handler's thread. With the wizard skipped in settings, update() does
 * nothing, but the detection overlay still works.
 */
package com.zalvadex.stresslocator.view.activity.experts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.activity.common.IChartsActivityHints;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

public class ChartsActivityHintsExperts implements IChartsActivityHints
{

    private Activity activity;
	private final View universalHint;
    private int sourceType;
    private ImageView obrazek;
    private SeekBar seek;
    private TextView hintTime, hintGraphs, hintCoach, hintAns, hintInfoIcon, hintMenu;
    private FrameLayout rootChartsLayout;
    private ImageButton hintTimeButtonClose;
    private int viewDetails;
    private boolean wizardEnabled;

    /**
     * Step counter for update(). It only grows, by one per unpaused call, so each case below runs
     * at most once.
     */
    private int time=0;
	private int pauseTime = 0;
	private int offsetTime = 0;
	/**
	 * Set while a blocking pop-up or the detecting overlay is shown; update() then neither acts
	 * nor advances time.
	 */
	private boolean paused = false;

	private LayoutInflater layoutInflater = null;
	private TextView hintDetecting = null;
	private View detectingPulseHint;
	private boolean detecting = false;

	private ExpertsViewFlipperResponseHandler swiper = null;

    public ChartsActivityHintsExperts(Activity activity, int sourceType)
	{
        this.activity = activity;
        this.sourceType = sourceType;

		PreferenceManager.setDefaultValues(this.activity, R.xml.preferences, false);
		SLSettingsModel settings = SLSettingsModel.getInstance(PreferenceManager.getDefaultSharedPreferences(this.activity));
		viewDetails = settings.getViewDetails();

		if (settings.isSkipWizard()==true) this.wizardEnabled = false;
		else this.wizardEnabled = true;

		if (wizardEnabled)
		{
			// Built with a null exercise controller because it is used here only through
			// demonstrateGraphSwipe and demonstrateResultSwipe, which call onSwipeRight directly
			// and never reach the controller. In ChartsActivityExperts this object is built before
			// the activity's own handler, whose setOnTouchListener calls replace the touch
			// listeners set here.
			swiper = new ExpertsViewFlipperResponseHandler(this.activity, null);
		}
        layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        universalHint = layoutInflater.inflate(R.layout.charts_hint_mask_experts, (ViewGroup) this.activity.findViewById(R.id.universal_hint));
        rootChartsLayout = (FrameLayout) this.activity.findViewById(R.id.charts_layout_root);

		detectingPulseHint = layoutInflater.inflate(R.layout.charts_hint_detecting_pulse_info, (ViewGroup) this.activity.findViewById(R.id.universal_hint));

		// For sourceType 2 the camera pop-up comes first and pauses the sequence; otherwise step 0
		// runs at once.
		if (sourceType==2 && wizardEnabled) {
				cameraTutorialHint();
		}
		else update();
    }

    @Override
    public void update()
	{
		if (paused==false && wizardEnabled) // wizardEnabled == true
		{
			Log.d("STLOC-INFO","update hints");
		switch (time){
			case 0: // time info
				timeTutorialHint();
				break;
			// Runs right after the time pop-up is closed, because its close handler calls update()
			// with time already at 1. The hint TextViews are looked up only here, and since time
			// only increases, cases 5 to 41 always find them set.
			case 1:
				// The mask is added and removed in strict pairs (added at 1, 5, 19, 24, 35,
				// removed at 2, 18, 23, 30, 41) because adding a view that already has a parent
				// throws.
				rootChartsLayout.addView(universalHint);
				initializeHintsComponents();
				hintMenu.setText(R.string.if_you_are_ready);
				hintMenu.setVisibility(View.VISIBLE);
				break;
			case 2:
				rootChartsLayout.removeView(universalHint);
				hintMenu.setVisibility(View.GONE);
				break;
			case 5:
				rootChartsLayout.addView(universalHint);
				// Stays visible for the update calls at steps 5 to 17, which is 13 calls, and is
				// hidden at step 18.
				hintTime.setVisibility(View.VISIBLE);	// measurement duration hint
				break;
			case 18:
				hintTime.setVisibility(View.GONE);
				rootChartsLayout.removeView(universalHint);
				break;
			case 19:
				rootChartsLayout.addView(universalHint);
				hintInfoIcon.setVisibility(View.VISIBLE);	// info icons hint
				break;
			case 23:
				hintInfoIcon.setVisibility(View.GONE);
				rootChartsLayout.removeView(universalHint);
				break;
			case 24:
				rootChartsLayout.addView(universalHint);
				hintGraphs.setVisibility(View.VISIBLE);		// graphs hint
				break;
			case 30:
				hintGraphs.setVisibility(View.GONE);
				rootChartsLayout.removeView(universalHint);
				break;
			// Steps 31 and 32 each flip the graph pages once, and steps 42 and 45 flip the result
			// pages.
			case 31:
				if(swiper!=null) swiper.demonstrateGraphSwipe();
				break;
			case 32:
				if(swiper!=null) swiper.demonstrateGraphSwipe();
				break;
			case 35:
				rootChartsLayout.addView(universalHint);
				hintCoach.setVisibility(View.VISIBLE);		// coach hint
				break;
			case 41:
				hintCoach.setVisibility(View.GONE);
				rootChartsLayout.removeView(universalHint);
				break;
			case 42:
				if (swiper!=null) swiper.demonstrateResultSwipe();
				break;
			case 45:
				if (swiper!=null) swiper.demonstrateResultSwipe();
				break;
			default:
				break;
		}
			// Also incremented on the step that opens the time pop-up, so the pop-up's close
			// handler resumes at step 1 instead of repeating step 0.
			time++;
		}
    }

    private void initializeHintsComponents() {
        hintTime = (TextView) activity.findViewById(R.id.hint_time);
        hintGraphs = (TextView) activity.findViewById(R.id.hint_graphs);
        hintAns = (TextView) activity.findViewById(R.id.hint_ans);
        hintCoach = (TextView) activity.findViewById(R.id.hint_coach);
        hintInfoIcon = (TextView) activity.findViewById(R.id.hint_info_icons);
        hintMenu = (TextView) activity.findViewById(R.id.hint_menu);
        hintTime.setVisibility(View.GONE);
        hintGraphs.setVisibility(View.GONE);
        hintAns.setVisibility(View.GONE);
        hintCoach.setVisibility(View.GONE);
        hintInfoIcon.setVisibility(View.GONE);
        hintMenu.setVisibility(View.GONE);
    }

	/**
	 * Shows the camera info pop-up before any tutorial step. Time stays at 0, so closing it starts
	 * the sequence with the time pop-up.
	 */
	private void cameraTutorialHint()
	{
		paused=true;

		final View cameraInfo = layoutInflater.inflate(R.layout.charts_hint_camera_info, (ViewGroup) activity.findViewById(R.id.charts_hint_camera_info));
		rootChartsLayout.addView(cameraInfo);

		ImageButton hintCloseButton =(ImageButton) activity.findViewById(R.id.hint_camera_close_button);

		hintCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootChartsLayout.removeView(cameraInfo);
				paused = false;
				update();
			}
		});


	}

	private void timeTutorialHint() {
		//----------- Tutorial for the measurement time
		paused=true;

		final View timeInfo = layoutInflater.inflate(R.layout.charts_hint_time_info, (ViewGroup) activity.findViewById(R.id.charts_hint_time_info));
		rootChartsLayout.addView(timeInfo);

		ImageButton hintTimeClose =(ImageButton) activity.findViewById(R.id.hint_time_close_button);

		hintTimeClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootChartsLayout.removeView(timeInfo);
				paused = false;
				update();
			}
				});
	}

	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * builds this object. Code 0 counts ticks and hides the overlay from the fourth tick after a
	 * reset onward (counts 0, 1 and 2 pass, 3 hides); code 1 shows it and code 3 resets the count.
	 * Other codes are ignored.
	 */
	Handler detectingPulseInfo = new Handler() {
		private int detectingcounter = 0;

		@Override
		public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			if (detectingcounter >=3)
			hideDetectingHint();
			detectingcounter++;
			break;
		case 1:
			showDetectingHint();
			break;
		case 3:
			detectingcounter = 0;
			break;
		default:
			break;
	    }
	    }
	};

	@Override
	public void showDetectingHint()
	{
		// update() is called before pausing so the current tutorial step still runs once. After
		// that the counter stays frozen until hideDetectingHint.
		update();
		paused = true;

		rootChartsLayout.addView(detectingPulseHint);
		hintDetecting = (TextView) activity.findViewById(R.id.hint_detecting);

		// Fades the text from invisible to opaque over 400 ms after a 20 ms delay, then back
		// again, repeating without end to make a blinking label.
		AlphaAnimation a = new AlphaAnimation(0,1);
		a.setDuration(400);
		a.setStartOffset(20);
		a.setRepeatMode(Animation.REVERSE);
		a.setRepeatCount(Animation.INFINITE);
		hintDetecting.startAnimation(a);

		detecting=true;
		}

		@Override
		public void hideDetectingHint()
		{
			// The detecting flag stops a repeated hide from removing a view that is not attached,
			// or from clearing a pause set by a tutorial pop-up.
			if (detecting==true){
				paused = false;
				rootChartsLayout.removeView(detectingPulseHint);
			}
			detecting = false;
		}

		@Override
		public void updateDetectingHintState(int i){
			// Only queues the code; the show and hide work happens later in detectingPulseInfo.
			detectingPulseInfo.sendEmptyMessage(i);
		}

}
