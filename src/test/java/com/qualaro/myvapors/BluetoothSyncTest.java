/*
 * Robolectric tests of the Bluetooth path from scan to stored records, run against a Vaporizer
 * that holds records, system data and a battery level and logs the commands it receives. Most
 * tests open the scan screen, wait for advertising, tap the device row and let looper time pass
 * until connection, clock write, system-data read and record download finish. They then check
 * GlobalContext's fields, the remembered preferences and the .dat, .idx and .loc files under DAT.
 * The remaining tests call GlobalContext and sysData helpers directly: date comparison and
 * validation, the choice of record indices to request, voltage clamping, and filtering of
 * downloaded packets.
 */
package com.qualaro.myvapors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualaro.myvapors.device.Vaporizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSyncTest {
	static final String ADDRESS = "00:11:22:33:44:55";
	GlobalContext app;
	Vaporizer device;

	/** An 8-byte record: the packed date, resistance, voltage and duration in tenths. */
	static byte[] record(int yy, int mm, int dd, int hh, int mi, int ss) {
		// Byte 0 holds the year in its low seven bits with bit 4 of the day on top. Byte 1 holds
		// the month in its high half and the day's low four bits below it. For 24, 3, 17 the two
		// bytes are 24 | 128 = 152 and 48 | 1 = 49.
		return new byte[] { (byte) (yy | (dd >> 4) << 7), (byte) (mm << 4 | (dd & 15)), (byte) hh, (byte) mi, (byte) ss, 20, 40, 25 };
	}

	/** System data as sysData.setSysData reads it; the device holds its records at 0..count-1. */
	static byte[] sysData(int count, int daily, int maxDaily, int sleep) {
		byte[] d = new byte[20];
		// The daily limit is stored low byte first, then high byte, so 1500 gives 220 and 5.
		d[0] = (byte) count; d[4] = (byte) count; d[6] = (byte) daily; d[8] = (byte) maxDaily; d[9] = (byte) (maxDaily >> 8);
		d[10] = 40; d[11] = 80; d[12] = 20; d[13] = (byte) sleep; d[14] = 1; d[15] = 2; d[16] = 0x39; d[17] = 0x30;
		return d;
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every post and delay that falls due,
		// which lets timeouts be tested without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Before
	public void setUp() {
		app = Host.phone();

		// RSSI −61 appears in the scan row as -61dBm.
		device = new Vaporizer("myVapors", ADDRESS, -61);
		// Three records on one day, one minute apart, held as indices 0..2 to match the count of
		// 3.
		for (int i = 0; i < 3; i++)
			device.records.add(record(24, 3, 17, 10, i, 5));
		device.sysData = sysData(3, 3, 150, 20);
		device.battery = 77;
		device.install();
	}

	BluetoothLeActivity scan() {
		BluetoothLeActivity activity = Robolectric.buildActivity(BluetoothLeActivity.class).setup().get();
		// Waits Vaporizer.ADVERTISING_MS of looper time so the scan has reported the device before
		// the list is examined.
		idle(Vaporizer.ADVERTISING_MS);
		return activity;
	}

	static ListView list(BluetoothLeActivity activity) {
		return (ListView) activity.findViewById(R.id.listView1);
	}

	File dat(String ext) {
		return new File(app.getRootPath() + "/DAT", ADDRESS + ext);
	}

	static byte[] concat(Iterable<byte[]> parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** Scans, taps the device's row and lets the sync run. */
	void sync() {
		// Opens a fresh scan screen each time; one second of looper time covers the whole sync in
		// these tests.
		shadowOf(list(scan())).performItemClick(0);
		idle(1000);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void scanListsTheDeviceAndATapSyncsIt() throws Exception {
		BluetoothLeActivity activity = scan();
		ListView list = list(activity);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("myVapors", text(row, R.id.myList_item_1));
		assertEquals(ADDRESS, text(row, R.id.myList_item_2));
		assertEquals("-61dBm", text(row, R.id.myList_item_3));

		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.connected), shadowOf(dialog).getMessage().toString());

		idle(1000);
		assertTrue(device.isConnected());
		// 0 is the connected value, and -1 means no device.
		assertEquals(0, app.mConnected);
		// The device's clock was set from the app's current date and time fields.
		assertArrayEquals(new byte[] { app.mYear, app.mMonth, app.mDay, app.mHour, app.mMin, app.mSec }, device.clock);
		assertEquals(150, app.mSysData.maxDailyPuffs);
		assertEquals(77, app.mSysData.batteryRemain);
		assertEquals(ADDRESS, prefs().getString(app.getString(R.string.pref_key_device_address), ""));
		assertEquals("myVapors", prefs().getString(app.getString(R.string.pref_key_device_name), ""));
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
		// The .dat file holds the device's records in order, while .idx takes two bytes per record
		// and .loc sixteen.
		assertArrayEquals(concat(device.records), Files.readAllBytes(dat(".dat").toPath()));
		assertArrayEquals(new byte[] { 0, 0, 1, 0, 2, 0 }, Files.readAllBytes(dat(".idx").toPath()));
		assertEquals(3 * 16, dat(".loc").length());
	}

	@Test
	public void aSecondConnectionAsksOnlyForTheMissingRecords() throws Exception {
		sync();
		app.disconnect();
		for (int i = 3; i < 7; i++)
			device.records.add(record(24, 3, 18, 9, i, 0));
		device.sysData = sysData(7, 4, 150, 20);
		// Cleared so that only the second connection's commands are checked.
		device.commands.clear();

		scan(); // the remembered device is connected by itself
		idle(1000);
		assertTrue(device.isConnected());
		int asked = 0;
		for (byte[] c : device.commands) {
			assertTrue(c[1] != 2); // not all records again
			if (c[1] == 1 && ++asked > 0) // records 3..6 only
				assertArrayEquals(new byte[] { (byte) 0xAA, 1, 2, 0, 3, 0, 4, 0, 0, 0, (byte) 0xB4 }, c);
		}
		assertEquals(1, asked); // once: the first connection's events are not handled again
		assertArrayEquals(concat(device.records), Files.readAllBytes(dat(".dat").toPath()));
		// The four new records are appended after the first three, and .idx grows to seven entries
		// of two bytes each.
		assertArrayEquals(new byte[] { 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0 }, Files.readAllBytes(dat(".idx").toPath()));
	}

	@Test
	public void rememberedDeviceConnectsByItselfATapDisconnectsAndTheTimeoutForgetsIt() {
		// With the name and address remembered beforehand, the first scan connects without a tap.
		prefs().edit().putString(app.getString(R.string.pref_key_device_name), "myVapors")
				.putString(app.getString(R.string.pref_key_device_address), ADDRESS).commit();
		BluetoothLeActivity first = scan();
		idle(1000);
		assertTrue(device.isConnected());
		assertTrue(first.isFinishing());

		// While connected the screen lists the remembered device without a reading; a tap disconnects.
		ListView list = list(scan());
		assertEquals("N/A", text(list.getAdapter().getView(0, null, list), R.id.myList_item_3));
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, app.mConnected);
		assertFalse(device.isConnected());

		// Out of range, a tap connects to no one: after 10 s the device is forgotten and its row dropped.
		device.inRange = false;
		shadowOf(list).performItemClick(0);
		// At 9.9 s the attempt is still running and the row stays. The last 100 ms reach the 10 s
		// timeout.
		idle(9_900);
		assertEquals(1, list.getAdapter().getCount());
		idle(100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The default "?" tells a cleared address, which is the empty string, apart from one never
		// written.
		assertEquals("", prefs().getString(app.getString(R.string.pref_key_device_address), "?"));
		assertEquals(0, list.getAdapter().getCount());
	}

	static Set<BluetoothAdapter.LeScanCallback> scans() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
	}

	@Test
	public void aDisconnectBeforeTheServiceBindsOrATimeoutWhilePausedEndsTheAttempt() {
		app.startConnection(app, 0);
		app.disconnect(); // before the service has bound
		assertEquals(-1, app.mConnected);
		// The released bind shows in the count of unbound connections, and mConnected is back to
		// -1 at once.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		// the screen is left while connecting: the timeout scans no more until it comes back
		ActivityController<BluetoothLeActivity> screen = Robolectric.buildActivity(BluetoothLeActivity.class).setup();
		idle(Vaporizer.ADVERTISING_MS);
		device.inRange = false;
		shadowOf(list(screen.get())).performItemClick(0);
		// The screen is paused while the attempt is still open, so the 10 s idle reaches the
		// timeout during the pause.
		screen.pause();
		idle(10_000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(scans().isEmpty());
		screen.resume();
		// Resuming starts a fresh scan.
		assertFalse(scans().isEmpty());
	}

	@Test
	public void withoutBleTheScreenSaysSoAndScansNothing() {
		// Without the BLE feature the screen shows a toast and starts no scan, even across a
		// pause.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		Robolectric.buildActivity(BluetoothLeActivity.class).setup().pause();
		assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(scans().isEmpty());
	}

	@Test
	public void controlPanelDoneWritesSleepAndDailyLimitToTheDevice() {
		sync();
		ControlPanelActivity panel = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
		((SeekBar) panel.findViewById(R.id.seekBar3)).setProgress(118); // one day: device byte 83
		((EditText) panel.findViewById(R.id.myplansTxt)).setText("1500");
		// Presses the first Button found inside the content view.
		findButton(panel.findViewById(R.id.content)).performClick();
		idle(100);
		byte[] expected = sysData(3, 3, 1500, 83);
		expected[10] = device.sysData[10]; // voltage and power as updateVoltage left them
		expected[11] = device.sysData[11];
		// Every other byte, including the record count, the daily puffs and the limit 1500, must
		// match what the panel wrote.
		assertArrayEquals(expected, device.sysData);
	}

	static Button findButton(View view) {
		// Searches depth-first in child order and returns the first Button found, or null when
		// there is none.
		if (view instanceof Button)
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) view).getChildAt(i));
				if (b != null)
					return b;
			}
		return null;
	}

	@Test
	public void cmpDateComparesFieldByFieldIgnoringTheFlagBits() {
		byte[] buf = new byte[16];
		// The record sits at offset 8 of a larger buffer with 0xC0 set on its seconds byte, so
		// both the offset and the flag masking are exercised.
		System.arraycopy(record(24, 3, 17, 10, 30, 5 | 0xC0), 0, buf, 8, 8);
		// The result is the sign of record minus argument: 1 when the record is later, -1 when it
		// is earlier, and 0 on the same second. Here 5 | 0xC0 still equals 5.
		assertEquals(0, app.cmpDate(buf, 8, (byte) 24, (byte) 3, (byte) 17, (byte) 10, (byte) 30, (byte) 5));
		assertEquals(1, app.cmpDate(buf, 8, (byte) 23, (byte) 12, (byte) 31, (byte) 23, (byte) 59, (byte) 59));
		assertEquals(-1, app.cmpDate(buf, 8, (byte) 24, (byte) 3, (byte) 18, (byte) 0, (byte) 0, (byte) 0));
		assertEquals(1, app.cmpDate(buf, 8, (byte) 24, (byte) 3, (byte) 16, (byte) 23, (byte) 59, (byte) 59));
		assertEquals(-1, app.cmpDate(buf, 8, (byte) 24, (byte) 3, (byte) 17, (byte) 10, (byte) 31, (byte) 0));
		assertEquals(1, app.cmpDate(buf, 8, (byte) 24, (byte) 3, (byte) 17, (byte) 10, (byte) 30, (byte) 4));
	}

	@Test
	public void checkDateValidRejectsFieldsOutOfRange() {
		assertTrue(sysData.checkDateValid(record(24, 12, 31, 23, 59, 59 | 0xC0), 0));
		// Each row gives month, day, hour, minute and second. 200 becomes a negative byte, so
		// values above 127 must be rejected as well.
		int[][] bad = { { 0, 1, 0, 0, 0 }, { 13, 1, 0, 0, 0 }, { 1, 0, 0, 0, 0 }, { 1, 1, 24, 0, 0 },
				{ 1, 1, 0, 60, 0 }, { 1, 1, 0, 0, 60 }, { 1, 1, 200, 0, 0 }, { 1, 1, 0, 200, 0 } };
		for (int[] b : bad)
			assertFalse(Arrays.toString(b), sysData.checkDateValid(record(24, b[0], b[1], b[2], b[3], b[4]), 0));
	}

	@Test
	public void tryReadRecordsAsksForEachRunOfMissingIndicesInTurn() {
		// A running service gives tryReadRecords something to send its request through.
		app.mBluetoothLeService = Robolectric.setupService(BluetoothLeService.class);
		app.mSysData.puffsEEpromIndex = 10;
		app.mIndex.addAll(Arrays.asList(0, 1, 2, 3, 4, 7));
		// With indices 0..4 and 7 stored and 10 on the device, the runs work out as follows. From
		// 0 the first gap is 5..6, a count of 2. From 7 it is 8..9, which ends at 10. From 10
		// nothing is missing, which gives -1 and -1.
		int[][] runs = { { 0, 5, 2 }, { 7, 8, 2 }, { 10, -1, -1 } }; // start -> first missing run
		for (int[] run : runs) {
			app.mReadStart = run[0];
			app.tryReadRecords();
			assertEquals(run[1], app.mReadStart);
			assertEquals(run[2], app.mReadCnt);
			// Marking each run as received lets the next row start past it.
			for (int i = 0; i < run[2]; i++)
				app.mIndex.add(run[1] + i);
		}
	}

	@Test
	public void updateVoltageClampsVoltageAndPowerToTheResistance() {
		// before any system data is read, the limits are the defaults
		assertEquals(2.0f, app.mSysData.getWattageStart(), 0f);
		assertEquals(5.0f, app.mSysData.getVoltageEnd(), 0f);
		// resistance, power -> voltage, power (tenths), then the power limits
		double[][] cases = { { 20, 80, 40, 80, 5, 10 }, { 10, 80, 30, 90, 9, 10 }, { 25, 200, 50, 100, 5, 10 },
				{ 5, 60, 30, 100, 18, 10 }, { 0, 70, 30, 70, 5, 10 } };
		for (double[] c : cases) {
			app.mSysData.resistance = (byte) c[0];
			app.mSysData.power = (byte) c[1];
			app.updateVoltage();
			// Values are tenths, read unsigned. 2.0Ω at 8.0W gives 4.0V, since 4.0² / 2.0 = 8.0.
			// At 2.5Ω and 20W the voltage stops at the 5.0V end, and power falls to 5.0² / 2.5 =
			// 10W.
			assertEquals(c[2], 0xFF & app.mSysData.voltage, 0);
			assertEquals(c[3], 0xFF & app.mSysData.power, 0);
			assertEquals(c[4], app.mPowerMin, 1e-9);
			assertEquals(c[5], app.mPowerMax, 1e-9);
		}
	}

	@Test
	public void readDataSkipsRepeatsKeepsEqualRecordsUnderNewIndicesAndDropsBadDates() throws Exception {
		sync();
		// These are the same bytes as index 0 under a new index, so they must be stored.
		device.records.add(device.records.get(0).clone()); // index 3: the bytes of index 0
		device.records.add(record(24, 13, 1, 0, 0, 0)); // index 4: month 13
		// Asks for all five indices from 0; indices 0..2 are already stored and must not be
		// written twice.
		GlobalContext.getRecords(app.mBluetoothLeService, 0, 5);
		idle(500);
		// Index 4, with month 13, is dropped, so only indices 0..3 end up in .dat and .idx.
		assertArrayEquals(concat(device.records.subList(0, 4)), Files.readAllBytes(dat(".dat").toPath()));
		assertArrayEquals(new byte[] { 0, 0, 1, 0, 2, 0, 3, 0 }, Files.readAllBytes(dat(".idx").toPath()));
	}
}
