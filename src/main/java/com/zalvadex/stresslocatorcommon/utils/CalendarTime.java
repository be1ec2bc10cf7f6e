package com.zalvadex.stresslocatorcommon.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarTime {
	/**
	 * The current date and time for file names, e.g. 2026-12-17_16-30-05.
	 */
	public static String getActualDate() {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
	}
}
