package com.zalvadex.stresslocator.utils;

/**
 * Called when editing the user info in UserDialog is finished.
 */
public interface IUserDialogCLose {
	public void dialogClosed();
}
