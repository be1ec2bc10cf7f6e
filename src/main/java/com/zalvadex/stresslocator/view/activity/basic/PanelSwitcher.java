/*
 * Switches a ViewFlipper, looked up once from the activity's layout, among three panels found by
 * id. Each show method sets both animations before changing the child, so the new panel slides in
 * from the right while the old one slides out to the left.
 */
package com.zalvadex.stresslocator.view.activity.basic;

import android.app.Activity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import com.zalvadex.stresslocator.R;

public class PanelSwitcher {
	private Activity activity;
	private ViewFlipper viewFlipper;
	
	public PanelSwitcher(Activity activity) {
		this.activity = activity;
	     
		// This runs in the constructor, so the activity's layout must already be set, and every
		// show call reuses this one flipper.
		viewFlipper= (ViewFlipper) activity.findViewById(R.id.panelFlipper);
	}
	
	public void showInfoPanel() {
		viewFlipper.setInAnimation(inFromRightAnimation());
	    viewFlipper.setOutAnimation(outToLeftAnimation());
		viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(activity.findViewById(R.id.panel_info)));
		
	}	

	public void showProgramPanel() {
		viewFlipper.setInAnimation(inFromRightAnimation());
	    viewFlipper.setOutAnimation(outToLeftAnimation());
		viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(activity.findViewById(R.id.panel_slide0)));
	}
	
	public void showSlide1Panel() {
		viewFlipper.setInAnimation(inFromRightAnimation());
		viewFlipper.setOutAnimation(outToLeftAnimation());
		viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(activity.findViewById(R.id.panel_slide1)));
	}
	
	/**
	 * Starts one parent width to the right (x factor +1.0) and ends at 0, with no vertical move,
	 * speeding up over 400 ms. A new object is built on each call.
	 */
	public static Animation inFromRightAnimation() {
	    Animation inFromRight = new TranslateAnimation(
	    		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    inFromRight.setDuration(400);
	    inFromRight.setInterpolator(new AccelerateInterpolator());
	    return inFromRight;
	}
  
	/**
	 * Mirrors the incoming slide: x goes from 0 to one parent width left (-1.0) over the same 400
	 * ms, so both panels move together.
	 */
	public static Animation outToLeftAnimation() {
	    Animation outtoLeft = new TranslateAnimation(
	    		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
	    );
	    outtoLeft.setDuration(400);
	    outtoLeft.setInterpolator(new AccelerateInterpolator());
	    return outtoLeft;
	}
}
