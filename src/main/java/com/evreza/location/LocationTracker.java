/*
 * Keeps the device's latest position by registering itself as a listener with the Android
 * LocationManager for network and GPS updates. Construction stores the context, builds a
 * tag-prefixed logger and then calls updateLocation. That call seeds the location field from each
 * enabled provider's last known fix and subscribes both providers at one-second, ten-metre
 * thresholds. onLocationChanged then overwrites the field with each new fix. Callers read it
 * through getLocation and unregister with stopUsingGPS.
 */
package com.evreza.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.evreza.debug.LogManager;
import com.evreza.likoda.R;

import java.util.Locale;

public class LocationTracker implements LocationListener {
	public static final double HITI_LATITUDE = 24.985299;
	public static final double HITI_LONGITUDE = 121.540328;

	public static final double TMS_LATITUDE = 25.047924;
	public static final double TMS_LONGITUDE = 121.517081;

	/**
	 * Static, so each new tracker replaces the context that every instance uses, including the
	 * no-argument showLocatoinSourceSettings.
	 */
	private static Context mContext;
	private LocationManager locationManager;
	private Location location;

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 1;

	private LogManager LOG;

	public LocationTracker(Context context) {
		// The string resource must hold an integer: any value above zero turns debug logging on,
		// and non-numeric text makes parseInt throw.
		boolean debugEnable = Integer.parseInt(context.getString(R.string.LocationTracker_DEBUG_LOG)) > 0;
		init(context, debugEnable);
	}

	public LocationTracker(Context context, boolean debugEnable) {
		init(context, debugEnable);
	}

	private void init(Context context, boolean debugEnable) {
		mContext = context;
		initLogManager(debugEnable);

		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		updateLocation();
	}

	private void initLogManager(boolean debugEnable) {
		String tag = this.getClass().getSimpleName();
		LOG = new LogManager(debugEnable, "MyLog: " + tag);
	}

	@Override
	public void onLocationChanged(Location location) {
		LOG.d("onLocationChanged(...) " + locationToString(location));
		this.location = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
		LOG.d("onProviderDisabled(...)");

	}

	@Override
	public void onProviderEnabled(String provider) {
		LOG.d("onProviderEnabled(...)");

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		LOG.d("onStatusChanged(...)");

	}

	public void updateLocation() {
		LOG.d("updateLocation()");

		// flag for network status
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// flag for GPS status
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		LOG.e("isNetworkEnabled:" + isNetworkEnabled);
		LOG.e("isGPSEnabled:" + isGPSEnabled);

		if (isNetworkEnabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

			// This can set location to null when the network provider has no cached fix, which
			// discards any earlier value.
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		if (isGPSEnabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

			// GPS is checked after network, so a non-null GPS fix wins, while a null one leaves
			// the network result in place.
			Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (gps != null)
				location = gps;
		}

		if (!isNetworkEnabled && !isGPSEnabled) {
			LOG.e("No provider is enabled!");
		}
	}

	/**
	 * Returns the last location received from a provider.
	 */
	public Location getLocation() {
		// Null until a provider has a last known fix or delivers an update.
		return location;
	}

	/**
	 * Stops receiving location updates.
	 */
	public void stopUsingGPS() {
		// A null locationManager, as when getSystemService returned null, is ignored silently; any
		// other failure is only logged.
		try {
			locationManager.removeUpdates(LocationTracker.this);
		} catch (NullPointerException e) {
			// no location manager available, nothing to stop
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public void showLocatoinSourceSettings() {
		showLocatoinSourceSettings(mContext);
	}

	public static void showLocatoinSourceSettings(Context context) {
		context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	public static String locationToString(Location location) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();

		// Rounds to two decimals in the default locale, so 25.047924 prints as 25.05 and some
		// locales use a comma separator; a null location throws.
		String message = String.format(Locale.getDefault(), "location = (%.2f, %.2f)", latitude, longitude);
		return message;
	}

	@Override
	public void finalize() throws Throwable {
		// Unregisters the listener before the object is reclaimed.
		stopUsingGPS();
		super.finalize();
	}
}
