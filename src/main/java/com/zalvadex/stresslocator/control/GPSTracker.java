package com.zalvadex.stresslocator.control;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Reads the last known location once, when built: from GPS if it has one, otherwise from the
 * network provider. Providers without a granted location permission are skipped, and with no
 * location at all the coordinates stay 0.
 */
public class GPSTracker {
	private boolean canGetLocation = false;
	private double latitude = 0;
	private double longitude = 0;

	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}
		boolean fine = isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
		boolean coarse = isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location location = null;
		try {
			// GPS needs the fine permission; the network provider accepts either one.
			if (fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (location == null && (fine || coarse)
					&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException | IllegalArgumentException e) {
			Log.d("STLOC-GPS", "no location: " + e.getMessage());
		}
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			canGetLocation = true;
		}
	}

	private static boolean isGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * true when a last known location was found.
	 */
	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
