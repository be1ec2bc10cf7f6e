package com.zalvadex.stresslocator.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Keeps a screen from rotating while a measurement runs.
 */
public class ScreenLock {

	/**
	 * Locks the activity to the orientation it has now, so turning the device does not restart
	 * it.
	 */
	public static void lockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
}
