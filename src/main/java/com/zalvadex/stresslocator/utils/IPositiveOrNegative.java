package com.zalvadex.stresslocator.utils;

/**
 * Answer of a yes/no dialog.
 */
public interface IPositiveOrNegative {
	public void ok();

	public void cancel();
}
