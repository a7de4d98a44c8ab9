/*
 * Checks GeoLocationService's coordinate output: a simulated device fix read back in the GCJ-02
 * ("Mars") and BD-09 (Baidu) systems, and shop coordinates converted between those two. Results
 * are "lat,lng" strings, split by assertLocation and compared within 1e-6 degrees, or within 1e-5
 * for the approximate inverse.
 */
package com.tortetor.card360.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeoLocationServiceTest {

	private static void assertLocation(double lat, double lng, String location) {
		String[] parts = location.split(",");
		assertEquals(lat, Double.parseDouble(parts[0]), 1e-6);
		assertEquals(lng, Double.parseDouble(parts[1]), 1e-6);
	}

	private static Location fix(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// The time is set to now, since a new Location otherwise has time 0.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void aDeviceFixComesBackInTheMarsAndBaiduSystems() {
		Application app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted so that the service can read the simulated fix.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		GeoLocationService geo = GeoLocationService.singleton();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

		// WGS-84 in Beijing: GCJ-02 moves it by about 150 m and 600 m, BD-09 a little further.
		shadowOf(lm).simulateLocation(fix(39.915, 116.404));
		assertLocation(39.91640428150164, 116.41024449916938, geo.getLastLocationStrMars());
		String[] baidu = geo.locationBaiduFromMars(39.91640428150164, 116.41024449916938).split(",");
		// The Baidu value must match converting the Mars value, so the service derives BD-09 from
		// GCJ-02 and not from the raw fix.
		assertLocation(Double.parseDouble(baidu[0]), Double.parseDouble(baidu[1]), geo.getLastLocationStrBaidu());

		// Outside China GCJ-02 is WGS-84 itself.
		shadowOf(lm).simulateLocation(fix(35.6895, 139.6917));
		assertLocation(35.6895, 139.6917, geo.getLastLocationStrMars());
	}

	@Test
	public void shopCoordinatesConvertBetweenMarsAndBaidu() {
		GeoLocationService geo = GeoLocationService.singleton();
		assertLocation(39.92133699351021, 116.41036949371029, geo.locationBaiduFromMars(39.915, 116.404));
		// The inverse is approximate: back within a metre.
		String mars = geo.locationMarsFromBaidu(39.92133699351021, 116.41036949371029);
		String[] parts = mars.split(",");
		assertEquals(39.915, Double.parseDouble(parts[0]), 1e-5);
		assertEquals(116.404, Double.parseDouble(parts[1]), 1e-5);
	}
}
