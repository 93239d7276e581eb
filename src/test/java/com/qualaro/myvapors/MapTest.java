/*
 * Writes records with chosen dates and coordinates into the connected device's .dat and .loc
 * files, keeping the same dates and places in two lists. From these lists between() computes the
 * markers MapActivity should show. The first test checks the day period at start, the week, month
 * and year buttons, and a redraw after ACTION_REFLESH. The second checks that the camera settles
 * on the last GPS fix when the network provider has none.
 */
package com.qualaro.myvapors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final LocalDate today = LocalDate.now();
	/**
	 * Monday of the current Monday-to-Sunday week, equal to today on a Monday. Expectations use
	 * the same dates, so the test works on any run day.
	 */
	private final LocalDate monday = today.with(DayOfWeek.MONDAY);
	private final LocalDate firstOfMonth = today.withDayOfMonth(1);
	private final LocalDate firstOfYear = today.withDayOfYear(1);
	private final List<LocalDate> dates = new ArrayList<LocalDate>();
	private final List<LatLng> places = new ArrayList<LatLng>();
	private GlobalContext global;

	@Before
	public void setUp() {
		global = (GlobalContext) RuntimeEnvironment.getApplication();
		global.mDeviceAddressConnected = ADDRESS;
		// FileOutputStream does not create folders, so the data folder must exist first.
		new File(global.getRootPath(), GlobalContext.dataFolder).mkdirs();
	}

	/** Appends one 8-byte record (date packed as cmpDate reads it) and its 16-byte location. */
	private void store(LocalDate d, LatLng p) throws IOException {
		int day = d.getDayOfMonth();
		// 2025-03-17 gives 25 | 1 << 7 = 153 and 3 << 4 | 1 = 49. The time 12:30 and the remaining
		// bytes are the same for every record.
		byte[] rec = { (byte) ((d.getYear() % 2000) | (day >> 4) << 7), (byte) (d.getMonthValue() << 4 | (day & 0x0F)),
				12, 30, 15, 20, 38, 10 };
		File dir = new File(global.getRootPath(), GlobalContext.dataFolder);
		try (FileOutputStream dat = new FileOutputStream(new File(dir, ADDRESS + ".dat"), true);
				FileOutputStream loc = new FileOutputStream(new File(dir, ADDRESS + ".loc"), true)) {
			dat.write(rec);
			// Latitude then longitude as big-endian doubles, one entry for each .dat record.
			loc.write(ByteBuffer.allocate(16).putDouble(p.latitude).putDouble(p.longitude).array());
		}
		dates.add(d);
		places.add(p);
	}

	/** Distinct places, in file order, of the records from start to today. */
	private List<LatLng> between(LocalDate start) {
		// A place appears once however many records in range carry it, so today's two records at
		// 48.85, 2.35 yield one marker.
		List<LatLng> out = new ArrayList<LatLng>();
		for (int i = 0; i < dates.size(); i++)
			if (!dates.get(i).isBefore(start) && !dates.get(i).isAfter(today) && !out.contains(places.get(i)))
				out.add(places.get(i));
		return out;
	}

	private static List<LatLng> markers(GoogleMap map) {
		List<LatLng> out = new ArrayList<LatLng>();
		for (MarkerOptions m : map.getMarkers()) {
			assertEquals(R.drawable.anno, m.getIcon().resourceId);
			out.add(m.getPosition());
		}
		return out;
	}

	private static GoogleMap mapOf(MapActivity activity) {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void markersShowTheChosenPeriodAndRedrawOnRefresh() throws IOException {
		// Each boundary with the day just before it; the records outside a period sit between the
		// ones inside, so .loc must stay aligned with .dat.
		store(today, new LatLng(48.85, 2.35));
		store(monday.minusDays(1), new LatLng(40.71, -74.0));
		store(today, new LatLng(48.85, 2.35));
		store(monday, new LatLng(51.5, -0.12));
		store(firstOfMonth.minusDays(1), new LatLng(35.68, 139.69));
		store(firstOfMonth, new LatLng(52.52, 13.4));
		store(firstOfYear.minusDays(1), new LatLng(-33.87, 151.21));
		store(firstOfYear, new LatLng(55.75, 37.62));

		// The screen opens on the day period.
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		// Runs any pending main-thread work before the markers are read.
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = mapOf(activity);
		assertEquals(between(today), markers(map));

		activity.findViewById(R.id.weekBtn).performClick();
		assertEquals(between(monday), markers(map));
		activity.findViewById(R.id.monthBtn).performClick();
		assertEquals(between(firstOfMonth), markers(map));
		activity.findViewById(R.id.yearBtn).performClick();
		assertEquals(between(firstOfYear), markers(map));
		// Back to the day period, which the refresh below keeps.
		activity.findViewById(R.id.dayBtn).performClick();
		assertEquals(between(today), markers(map));

		store(today, new LatLng(41.9, 12.5));
		// The new record joins today's places only after the refresh broadcast is handled on the
		// main looper.
		global.sendBroadcast(new Intent(GlobalContext.ACTION_REFLESH));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(between(today), markers(map));
	}

	@Test
	public void mapCentresOnTheLastGpsFixWhenTheNetworkHasNone() {
		// Only a GPS fix is set; the network provider has no last location.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(-73.6);
		shadowOf((LocationManager) global.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		GoogleMap map = mapOf(Robolectric.buildActivity(MapActivity.class).setup().get());
		assertEquals(new LatLng(45.5, -73.6), map.getCamera().target);
		assertEquals(10f, map.getCamera().zoom, 0f);
		assertTrue(map.isMyLocationEnabled());
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		assertTrue(map.getUiSettings().isCompassEnabled() && map.getUiSettings().isZoomControlsEnabled());
	}
}
