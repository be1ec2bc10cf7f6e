package com.zalvadex.stresslocator.utils;

/**
 * Outcome callbacks of the server registration and sl9 checks in UserTool.
 */
public interface IPostAction {
	/**
	 * The server accepted the request; sl9 is the user's cloud id.
	 */
	public void ok(String sl9);

	/**
	 * The email is already registered under the given sl9.
	 */
	public void existingEmail(String sl9);

	/**
	 * No answer from the server. postAction is the callback to retry with.
	 */
	public void timeOut(IPostAction postAction);

	public void wrongSl9();
}
