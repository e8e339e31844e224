package com.tornetia.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, read once when this is made. The caller must hold
 * ACCESS_FINE_LOCATION. A shared location is sent as a map thumbnail URL plus lat/lng.
 */
public class LocationUtil {

	// The static map base; the system property tornetia.maps.url points the app at another server.
	private static final String STATIC_MAP_URL =
			System.getProperty("tornetia.maps.url", "https://maps.googleapis.com/maps/api/staticmap")
			+ "?center=%1$s,%2$s&zoom=15&size=320x320&markers=%1$s,%2$s";

	private Location mLocation;

	/**
	 * Takes the newest fix among the enabled providers. Without any fix getLocation stays null.
	 */
	@SuppressLint("MissingPermission")
	public LocationUtil(Activity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (mLocation == null || l.getTime() > mLocation.getTime())) {
				mLocation = l;
			}
		}
	}

	public Location getLocation() {
		return mLocation;
	}

	/** Only valid when getLocation is not null. */
	public double getLatitude() {
		return mLocation.getLatitude();
	}

	public double getLongitude() {
		return mLocation.getLongitude();
	}

	/** A static map image centred on the location with a marker on it. */
	public String getThumbnailUrl() {
		return String.format(STATIC_MAP_URL, mLocation.getLatitude(), mLocation.getLongitude());
	}
}
