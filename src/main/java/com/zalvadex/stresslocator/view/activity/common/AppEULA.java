/*
 * Shows a non-cancelable agreement dialog once per app version code and per selected user, and
 * remembers acceptance as a boolean in the default shared preferences. The key joins the prefix,
 * the version code and the user number, so version 12 and user 3 give "appeula123". Accepting
 * stores true and calls the optional callback, and declining finishes the activity. If the user
 * has already accepted, show() calls the callback straight away.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.zalvadex.stresslocator.R;

/**
 * ApplicationEULA class.<br>
 */
public class AppEULA {
	private Activity mContext;
	/**
	 * Stays null with the one-argument constructor, in which case acceptance triggers no callback.
	 */
	private OKInterface okInterface;

	public AppEULA(Activity context) {
		super();
		mContext = context;
	}

	public AppEULA(Activity context, OKInterface okInterface2) {
		super();
		mContext = context;
		okInterface = okInterface2;
	}

	private static String EULA_PREFIX = "appeula";

	/**
	 * Returns null, after printing the stack trace, when the package manager reports the package
	 * name as not found.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo (context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 
		return pi;
	}

	// resets the EULA acceptance of the given user
	public static void remove(int user_number, Editor ed, Context context) {
		// Writes false under the current version's key only; flags stored under other version
		// codes stay as they are.
		PackageInfo versionInfo = getPackageInfo (context);
		final String eulaKey = EULA_PREFIX+versionInfo.versionCode;
		ed.putBoolean(eulaKey + user_number, false);
		ed.commit();
	}

	public void show() {
		PackageInfo versionInfo = getPackageInfo (mContext);
		final String eulaKey = EULA_PREFIX+versionInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		final int selecter_user = prefs.getInt("selected_user", 0);

		// A missing key reads as false, so a new user or a new version code sees the dialog.
		boolean hasBeenShown = prefs.getBoolean(eulaKey+selecter_user, false);
		if(hasBeenShown == false){
			String title = mContext.getString(R.string.app_name) + " v" + versionInfo.versionName;

			String message = mContext.getString(R.string.eula_string);

			// orientation is locked while the dialog is displayed
			mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// The dialog is non-cancelable, so back or an outside tap can't dismiss it and the
			// user must pick a button.
			new AlertDialog.Builder(mContext)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Mark this version as read.
					Editor ed = prefs.edit(); 
					// Once this flag is committed, a later show() for this user and version skips
					// the dialog.
					ed.putBoolean(eulaKey+selecter_user, true); 
					ed.commit();
					dialog.dismiss();
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					if (okInterface != null) {
						okInterface.EULAAccepted();
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { // declining closes the activity
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The flag stays false and no callback runs, so the dialog reappears on the
					// next show().
					mContext.finish();
					mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			})
			.create().show();
		} else {
			if (okInterface != null) {
				okInterface.EULAAccepted();
			}
		}
	}
}
