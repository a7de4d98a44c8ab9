/*
 * Keeps the device's latest position and gives it out as "lat,lng" text in GCJ-02 or BD-09. The
 * first call to singleton() builds the one instance, and its constructor registers a listener with
 * every enabled provider. Fixes then arrive on the main looper into _lastLocation. Each read
 * compares that fix with the providers' last known fixes and takes the newest one. The WGS-84 fix
 * is shifted to GCJ-02 by marsFromWgs using the offsetLat and offsetLng series, and BD-09 is
 * always derived from GCJ-02, never from WGS-84 directly. City lookups run on the data service's
 * web queue and answer by notification.
 */
package com.tortetor.card360.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ralvevex.android.developer.RalvevexApplication;
import com.ralvevex.android.util.SSLog;

import java.util.List;

/**
 * The device's location, from Android's LocationManager (WGS-84), handed out as "lat,lng"
 * strings in the systems the shop pages use: GCJ-02 ("Mars") and Baidu's BD-09. Before the
 * first fix the location is "0.0,0.0"; the city and district of a position come from the device's
 * Geocoder. Also the JS native service "geoLocationService".
 */
public class GeoLocationService {
	private static GeoLocationService _geoLocationService = null;

	// Krasovsky 1940 ellipsoid, used by the GCJ-02 offset
	private static final double AXIS = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	/**
	 * The listener writes this on the main thread and callers read it from any thread; volatile
	 * makes each new fix visible without a lock.
	 */
	private volatile Location _lastLocation = null;

	/**
	 * Built once from the application context; searchCityInfo uses it off the main thread.
	 */
	private final Geocoder _geocoder = new Geocoder(RalvevexApplication.singleton());

	private final LocationListener _locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			_lastLocation = location;
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public static synchronized GeoLocationService singleton() {
		// synchronized, so two threads making the first call at once still construct one instance
		// and register the listener once.
		if (_geoLocationService == null)
			_geoLocationService = new GeoLocationService();
		return _geoLocationService;
	}

	/**
	 * Asks every enabled provider for updates (once a minute or 100 m). Without the location
	 * permission no fix comes, and the location stays the fallback.
	 */
	private GeoLocationService() {
		try {
			LocationManager lm = getLocationManager();
			// Only providers enabled right now are registered, and onProviderEnabled does nothing,
			// so a provider turned on later sends no updates here; getLastLocation still reads its
			// last known fix, because it asks for the enabled providers on every call.
			for (String provider : lm.getProviders(true)) {
				// Callbacks are delivered on the main looper, so the thread that constructs the
				// instance needs no looper of its own.
				lm.requestLocationUpdates(provider, 60000L, 100f, _locationListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// A missing permission is only logged; the instance is still built, and reads fall
			// back to the no-fix result.
			SSLog.e("GeoLocationService", e.toString(), e);
		}
	}

	private LocationManager getLocationManager() {
		return (LocationManager) RalvevexApplication.singleton().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest fix: the last one delivered here or the newest that a provider still knows.
	 */
	private Location getLastLocation() {
		Location last = _lastLocation;
		try {
			LocationManager lm = getLocationManager();
			for (String provider : lm.getProviders(true)) {
				Location known = lm.getLastKnownLocation(provider);
				// The fix with the newest time wins; e.g. a provider fix with time 5000 replaces a
				// listener fix with time 4000, and on a tie the fix already held is kept.
				if (known != null && (last == null || known.getTime() > last.getTime()))
					last = known;
			}
		} catch (SecurityException e) {
			// If the providers can't be read, the listener's fix is returned as it is, possibly
			// null.
			SSLog.e("GeoLocationService.getLastLocation", e.toString(), e);
		}
		return last;
	}

	/** "lat,lng" of the last location in GCJ-02, "0.0,0.0" before the first fix. */
	public String getLastLocationStrMars() {
		double[] mars = getLastLocationMars();
		return toLocationStr(mars[0], mars[1]);
	}

	/** "lat,lng" of the last location in BD-09. */
	public String getLastLocationStrBaidu() {
		double[] mars = getLastLocationMars();
		// Before any fix this gives "0.006,0.0065", not "0.0,0.0", because the BD-09 shift is
		// applied to (0,0).
		return locationBaiduFromMars(mars[0], mars[1]);
	}

	/**
	 * Works in polar form: the radius and angle of the GCJ-02 point about (0,0) get small nudges
	 * that depend on latitude and longitude, then fixed offsets are added. Trace at (0,0): z is 0
	 * and theta is 0.000003, so the result is "0.006,0.0065".
	 */
	public String locationBaiduFromMars(double lat, double lng) {
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		return toLocationStr(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	/**
	 * Undoes locationBaiduFromMars in reverse order: it removes the fixed offsets first, then the
	 * nudges with opposite signs. The nudges here are computed from the shifted values, so a round
	 * trip matches only approximately.
	 */
	public String locationMarsFromBaidu(double lat, double lng) {
		double x = lng - 0.0065;
		double y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return toLocationStr(z * Math.sin(theta), z * Math.cos(theta));
	}

	/**
	 * Posts "city,district" of the position (the Address's locality and sub-locality), or "" when
	 * the Geocoder knows none. It may ask a server, so it runs on the web service queue.
	 */
	public void searchCityInfo(final String latitude, final String longitude, final String notification) {
		// The lookup runs on the web service queue, so the caller's thread never waits; the answer
		// comes only through the notification.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			public void run() {
				String cityInfo = "";
				try {
					// A latitude or longitude that isn't a number throws here and is caught below,
					// leaving the answer as "".
					List<Address> addresses = _geocoder.getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
					// An address without a locality counts as no answer; a missing sub-locality
					// alone gives "city," with an empty district.
					if (addresses != null && addresses.size() > 0 && addresses.get(0).getLocality() != null) {
						Address address = addresses.get(0);
						cityInfo = address.getLocality() + "," + (address.getSubLocality() == null ? "" : address.getSubLocality());
					}
				} catch (Exception e) {
					SSLog.e("GeoLocationService.searchCityInfo", e.toString(), e);
				}
				// Posted on every path, failures included, so a waiting page always gets an
				// answer.
				AppService.singleton().getDataService().postNotification(notification, cityInfo);
			}
		});
	}

	private double[] getLastLocationMars() {
		Location location = getLastLocation();
		// With no fix, the string methods print this as "0.0,0.0".
		if (location == null)
			return new double[] { 0, 0 };
		return marsFromWgs(location.getLatitude(), location.getLongitude());
	}

	/**
	 * WGS-84 => GCJ-02. Outside China the two systems are the same.
	 */
	private static double[] marsFromWgs(double lat, double lng) {
		// Outside this box the point comes back unshifted; e.g. lat 48.85, lng 2.35 fails lng <
		// 72.004 and is returned as it is.
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271)
			return new double[] { lat, lng };
		// Both series are evaluated at offsets from (105, 35), with the longitude offset as x and
		// the latitude offset as y in each.
		double dLat = offsetLat(lng - 105.0, lat - 35.0);
		double dLng = offsetLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		// magic is 1 - e²·sin²φ, with EE used as e² and φ the latitude in radians.
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		// Dividing by the meridian radius of curvature a(1-e²)/magic^1.5, then scaling by 180/π,
		// turns the latitude offset into degrees; the next line does the same for longitude with
		// the parallel's radius a/√magic·cosφ.
		dLat = (dLat * 180.0) / ((AXIS * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (AXIS / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}

	private static double offsetLat(double x, double y) {
		// The absolute value keeps the square root defined for points west of 105, where x is
		// negative.
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double offsetLng(double x, double y) {
		// Same shape as offsetLat with its own coefficients, except that every sine term here
		// depends on x alone.
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}

	private static String toLocationStr(double lat, double lng) {
		// Uses Java's double-to-string form, so 0 prints as "0.0" and very small values can come
		// out in exponent form such as "1.0E-5".
		return lat + "," + lng;
	}
}
