/*
 * Shows a breathing-test dialog that the user cannot dismiss without choosing a button. Accepting
 * stores a true flag in the default shared preferences and closes the dialog. Declining finishes
 * the host activity. The flag's key is the prefix plus the installed version code, so an accepted
 * flag from one version does not count for the next. show only writes the flag and never reads it.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.zalvadex.stresslocator.R;

public class BreathingTestDialog {
	private static final String EULA_PREFIX = "breathingTest";
	private Activity mContext;
	
	public BreathingTestDialog(final Activity context) {
		mContext = context;
	}
	
	/**
	 * Returns null when the package manager cannot find this package; the exception is only
	 * printed. show reads versionCode from the result directly, so it needs a non-null result.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}
	
	public void show() {
		PackageInfo versionInfo = getPackageInfo();
		
		// the eulaKey changes every time you increment the version number in the AndroidManifest.xml
		final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
		// Captured as final so the accept listener below can write the flag after show has
		// returned.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		 // setCancelable(false) stops the back key and outside taps from closing the dialog, so
		 // one of the two buttons always decides.
		 AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
		 .setTitle("Breathing test")
		 .setMessage("Breathing test description")
		.setCancelable(false)
		.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
				// Mark EULA as Accepted
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(eulaKey, true);
				// commit writes the flag synchronously before the dialog is dismissed.
				editor.commit();
				dialogInterface.dismiss();
			}

		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
				// Close the activity as they have declined the EULA
				mContext.finish();
			}

		});
		builder.create().show();
	}
}
