package com.zalvadex.stresslocator.view.activity.common;

/**
 * Tutorial and pulse-detection hints of a charts screen.
 */
public interface IChartsActivityHints {
	/**
	 * One tick of the tutorial.
	 */
	public void update();

	public void showDetectingHint();

	public void hideDetectingHint();

	/**
	 * Hands the state to the hints' own handler, so it may be called from any thread: 0 counts a
	 * detected pulse, 1 shows the detecting hint, 3 resets the count.
	 */
	public void updateDetectingHintState(int state);
}
