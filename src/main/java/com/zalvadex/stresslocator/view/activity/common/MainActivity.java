/*
 * Serves as the entry screen. onCreate records the app's version and package in Global, sends any
 * stored queries, and loads the preference defaults. It also creates a GUID on first launch,
 * stores an sl9 key taken from the launching intent, and asks for the runtime permissions it
 * lacks. Button handlers open the settings, contest, history and about screens, and measuring goes
 * through a user-info check before the settings screen opens.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.control.Global;
import com.zalvadex.stresslocator.control.StressLocatorHttpClient;
import com.zalvadex.stresslocator.utils.UserTool;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;

import java.util.UUID;

public class MainActivity extends Activity {
	protected SharedPreferences.Editor editor = null;
	protected SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("STLOC-", getResources().getString(R.string.app_name));
		try {
			// Three getPackageInfo calls fill in the version name, the version code as a string,
			// and the package. If a NameNotFoundException is thrown, the remaining assignments are
			// skipped.
			Global.strversion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			Global.version = "" + getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionCode;
			Log.d("STLOC-", Global.strversion);
			Global.strpackage = getPackageManager().getPackageInfo(
					getPackageName(), 0).packageName;
			Log.d("STLOC-", Global.strpackage);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		Log.d("STLOC-", getResources().getConfiguration().locale.getCountry());
		Global.appDirectory = android.os.Environment.getExternalStorageDirectory() + "/" + Global.getAppDirectoryName(this);
		// Runs before super.onCreate and before the preferences are loaded here.
		StressLocatorHttpClient.sendStoredQueries();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SLSettingsModel.getInstance(prefs);
		editor = prefs.edit();
		// The "-" default marks a missing GUID, so a random UUID is generated once and kept across
		// launches.
		if (prefs.getString("GUID", "-").equals("-")) {
			String uuid = UUID.randomUUID().toString();
			Log.d("STLOC-GUID", "GUID generated");
			editor.putString("GUID", uuid);
			editor.commit();
		}

		final String sl9 = Tools.readAndStoreKeyFromIntent(this);
		// Only a value other than "-" is written to the sl9 key.
		if (!sl9.equals("-")) {
			Log.d("STLOC-SL9", "sl9 key stored");
			editor.putString("sl9", sl9);
			editor.commit();
		}

		final String[] PERMISSIONS = getPermissions();
		// The explanation dialog appears only if at least one permission is missing. OK requests
		// all four at once with request code 1, and the result callback ignores the outcome.
		if (!hasPermissions(this, PERMISSIONS)) {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.permission_explation))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					ActivityCompat.requestPermissions(MainActivity.this,
							PERMISSIONS,
							1);
				}
			}).show();
		}
	}

	protected String[] getPermissions() {
		String[] permissions = {
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
		return permissions;
	}

	public static boolean hasPermissions(Context context, String... permissions) {
		// Before Android M, or with a null context or array, this returns true; otherwise it
		// returns false at the first permission not granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("STLOC-BT", "onDestroy MAIN!!!!!!!!!!");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void settings(View view) {
		startActivity(new Intent(this, SettingsActivityV2.class));
	}

	public void contest(View view) {
		startActivity(new Intent(this, ContestActivity.class));
	}

	public void history(View view) {
		startActivity(new Intent(this, HistoryActivity.class));
	}

	public void about(View view) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void startMeasure(View view) {
		// The settings screen opens only when UserTool.checkUserInfo returns true.
		checkUserInfo(true, SettingsActivityV2.class);
	}

	public void openDeviceActivity() {
		startActivity(new Intent(this, SettingsActivityV2.class));
	}

	public void buy(View view) {
		DeviceActivityDialog.buyIntent(this);
	}

	public void checkUserInfo(boolean showDialog, Class<?> c) {
		if (UserTool.checkUserInfo(prefs, this, c, showDialog)) {
			openDeviceActivity();
		}
	}

	/**
	 * The checkbox starts checked. OK stores its state as "autosend", closes the dialog, and then
	 * opens the settings screen.
	 */
	protected void checkAutoSendOption() {
		final Dialog dialog = new Dialog(this, R.style.popup_theme);
		dialog.setContentView(R.layout.main_autodatasend_dialog);
		final CheckBox autoSend = (CheckBox) dialog
				.findViewById(R.id.checkBoxAutoSend);
		autoSend.setChecked(true);
		Button dialogButton = (Button) dialog
				.findViewById(R.id.DialogButtonOK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (autoSend.isChecked()) {
					editor.putBoolean("autosend", true);
				} else {
					editor.putBoolean("autosend", false);
				}
				editor.commit();
				dialog.dismiss();
				openDeviceActivity();
			}
		});

		dialog.show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("STLOC-INFO", "resume");
		// Refreshes Global from the preferences each time the screen returns to the foreground.
		Global.updatePreferences(prefs);
	}

	protected void setPaiedServicesEnabled(String key, boolean value) {
		// Reloads prefs but keeps writing through the editor created in onCreate.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor.putBoolean(key, value);
		editor.commit();
	}
}
