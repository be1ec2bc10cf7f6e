package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivitySlides;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.sensors.BluetoothDeviceLocator;
import com.zalvadex.stresslocatorcommon.sensors.BluetoothLeHrService;
import com.zalvadex.stresslocatorcommon.sensors.IBTStatus;

/**
 * Settings hub shown before a measurement: the preferences of SettingsFragment and a start
 * button. Start connects the chosen source and opens the slides that lead to the measurement.
 * Bluetooth sources (1 oximeter, 4 HxM) are connected first through BluetoothDeviceLocator, whose
 * callbacks arrive here; every other source starts at once.
 */
public class SettingsActivityV2 extends Activity implements IBTStatus {

	private static final String TAG = "STLOC-SettingsV2";

	private LinearLayout scanLayout;
	private int sourceType = 2;
	/**
	 * true from the start of a Bluetooth scan until one of the callbacks reports the result.
	 */
	private volatile boolean connecting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// SettingsFragment needs setActivity before its onCreate runs, which a fragment restored by
		// the framework never gets. The fragment is therefore always built anew here.
		super.onCreate(null);
		setContentView(R.layout.settings_activity_v2);

		scanLayout = (LinearLayout) findViewById(R.id.scanLayout);

		SettingsFragment fragment = new SettingsFragment();
		fragment.setActivity(this, this);
		getFragmentManager().beginTransaction()
				.replace(R.id.settings_container, fragment)
				.commit();

		ImageButton fab = (ImageButton) findViewById(R.id.fab_image_button);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSource();
			}
		});
	}

	/**
	 * Reads the chosen source and either starts it or, for Bluetooth, starts the scan. Clicks
	 * while a scan runs are ignored.
	 */
	private void startSource() {
		if (connecting) {
			return;
		}
		SLSettingsModel settings = SLSettingsModel.getInstance(
				PreferenceManager.getDefaultSharedPreferences(this));
		sourceType = settings.getSourceType();
		Log.d(TAG, "start, sourceType = " + sourceType + ", device = " + settings.getDevice());

		if (sourceType == 1 || sourceType == 4) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null || !adapter.isEnabled()) {
				Toast.makeText(this, "Please turn Bluetooth on.", Toast.LENGTH_LONG).show();
				return;
			}
			connecting = true;
			showBluetoothState();
			BluetoothDeviceLocator locator = BluetoothDeviceLocator.getInstance();
			locator.setMessageHandler(this);
			locator.scan(settings.getDevice());
		} else {
			// GATT data reaches the charts as RR broadcasts of the LE service.
			if (sourceType == 6) {
				BluetoothLeHrService.start(this);
			}
			settings.setLength(settings.getLentgh());
			OxiApp.start(null, sourceType);
			openCharts();
		}
	}

	private void openCharts() {
		startActivity(new Intent(this, ChartsActivitySlides.class));
	}

	/**
	 * Shows scanLayout while a Bluetooth connection is being made and hides it otherwise.
	 */
	public void showBluetoothState() {
		if (scanLayout == null) {
			scanLayout = (LinearLayout) findViewById(R.id.scanLayout);
		}
		if (scanLayout != null) {
			scanLayout.setVisibility(connecting ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Called from the locator's thread once the device is connected.
	 */
	@Override
	public void onConnected() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connecting = false;
				showBluetoothState();
				if (isFinishing()) {
					return;
				}
				OxiApp.start(BluetoothDeviceLocator.getInstance().getIOxiBt(), sourceType);
				openCharts();
			}
		});
	}

	@Override
	public void onDisconnected() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connecting = false;
				showBluetoothState();
				Toast.makeText(SettingsActivityV2.this, "Unable to connect the device.", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * No bonded device has the chosen name.
	 */
	@Override
	public void onMustBePaired() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connecting = false;
				showBluetoothState();
				Toast.makeText(SettingsActivityV2.this, "Please pair the device in the Bluetooth settings first.", Toast.LENGTH_LONG).show();
				DeviceActivityDialog.howPairDeviceDialog(SettingsActivityV2.this);
			}
		});
	}
}
