package com.zalvadex.stresslocator.view.activity.common;

/**
 * Control of the breathing exercise as the charts screens and the panel switchers use it.
 */
public interface IExerciseController {
	/**
	 * Tells whether the exercise panel is the one on screen.
	 */
	public void setExerciseOnline(boolean isExerciseOnline);

	/**
	 * true pauses the exercise animation, false starts it again.
	 */
	public void setExeStop(boolean exeStop);

	/**
	 * Ends the exercise for good.
	 */
	public void setExit();
}
