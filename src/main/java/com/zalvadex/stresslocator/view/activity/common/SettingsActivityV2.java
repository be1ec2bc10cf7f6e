package com.zalvadex.stresslocator.view.activity.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalvadex.stresslocator.R;
import com.zalvadex.stresslocator.view.OxiApp;
import com.zalvadex.stresslocator.view.activity.basic.ChartsActivitySlides;
import com.zalvadex.stresslocatorcommon.model.SLSettingsModel;
import com.zalvadex.stresslocatorcommon.sensors.BluetoothDeviceLocator;
import com.zalvadex.stresslocatorcommon.sensors.BluetoothLeHrService;
import com.zalvadex.stresslocatorcommon.sensors.BluetoothLeService;
import com.zalvadex.stresslocatorcommon.sensors.IBTStatus;
import com.zalvadex.stresslocatorcommon.sensors.IOxiBt;
import com.zalvadex.stresslocatorcommon.sensors.NewConnectedListener;
import com.zalvadex.stresslocatorcommon.sensors.SerialUSBService;

import zephyr.android.HxMBT.BTClient;

/**
 * Settings hub shown before a measurement: the preferences of SettingsFragment and a start
 * button. Start connects the chosen source and opens the slides that lead to the measurement.
 * Bluetooth sources are connected first (1 oximeter through BluetoothDeviceLocator, 4 HxM through
 * its own client), and their callbacks arrive here; every other source starts at once.
 */
public class SettingsActivityV2 extends Activity implements IBTStatus {

	private static final String TAG = "STLOC-SettingsV2";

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
			if (sourceType == 4) {
				connectHxM(adapter, settings.getDevice());
				return;
			}
			BluetoothDeviceLocator locator = BluetoothDeviceLocator.getInstance();
			locator.setMessageHandler(this);
			locator.scan(settings.getDevice());
		} else {
			// GATT data reaches the charts as RR broadcasts of the LE service; USB and BLE
			// oximeters as SpO2 byte broadcasts of their services.
			if (sourceType == 6) {
				BluetoothLeHrService.start(this);
			} else if (sourceType == 3) {
				SerialUSBService.startActionStart(this, null, null);
			} else if (sourceType == 8) {
				BluetoothLeService.start(this);
			}
			OxiApp.start(null, sourceType);
			openCharts();
		}
	}

	/**
	 * The HxM belt is connected by its own client rather than BluetoothDeviceLocator, which sends
	 * the oximeter rename command. The listener must exist before OxiApp.start(..., 4).
	 */
	private void connectHxM(final BluetoothAdapter adapter, final String name) {
		new Thread() {
			@Override
			public void run() {
				for (BluetoothDevice device : adapter.getBondedDevices()) {
					if (name.equals(device.getName())) {
						IOxiBt._bt = new BTClient(adapter, device.getAddress());
						IOxiBt._NConnListener = new NewConnectedListener(new Handler(Looper.getMainLooper()), null);
						IOxiBt._bt.addConnectedEventListener(IOxiBt._NConnListener);
						if (IOxiBt._bt.IsConnected()) {
							IOxiBt._bt.start();
							onConnected();
						} else {
							onDisconnected();
						}
						return;
					}
				}
				onMustBePaired();
			}
		}.start();
	}

	private void openCharts() {
		startActivity(new Intent(this, ChartsActivitySlides.class));
	}

	/**
	 * The start button (in scanLayout, which SettingsFragment shows) is disabled while a Bluetooth
	 * connection is being made.
	 */
	public void showBluetoothState() {
		findViewById(R.id.fab_image_button).setEnabled(!connecting);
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
