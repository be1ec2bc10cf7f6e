/*
 * Tells whether the device runs at least Android 4.3, 5.0 or 6.0 by comparing the SDK level with
 * the platform's version codes.
 */
package com.zalvadex.stresslocatorcommon.sensors;

import android.os.Build;

public class Environment {
	public static boolean isJellyBean43OrGreater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean isLollipopOrGreater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isMOrGreater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
