/*
 * Robolectric tests that drive whole screens through the GlobalContext returned by Host.phone.
 * Values set in its mSysData and in the preferences are checked against the home screen's texts
 * and hearts. A records file written in the app's DAT folder feeds the period selector, and every
 * screen's bar buttons are clicked in turn. The helpers read a TextView's text and the resource an
 * ImageView's drawable came from, and drain the main looper after broadcasts and list clicks.
 */
package com.qualaro.myvapors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/** The home screen, its period selector and the bars that every screen shares. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	GlobalContext app;

	@Before
	public void setUp() {
		app = Host.phone();
	}

	/**
	 * Writes the nicotine, puffs-per-cigarette and cigarette-price preferences, committed at once
	 * so the activity created next reads them.
	 */
	void prefs(int nicotine, int puff2cig, int price) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		editor.putInt(app.getString(R.string.pref_key_nicotine), nicotine);
		editor.putInt(app.getString(R.string.pref_key_puff2cig), puff2cig);
		editor.putInt(app.getString(R.string.pref_key_mycigaretteprice), price);
		editor.commit();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int image(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchShowsTheDayAndOpensBluetoothOnlyTheFirstTime() {
		prefs(12, 15, 10);
		app.mSysData.dailyPuffs = 375;
		app.mSysData.maxDailyPuffs = 400;
		app.mSysData.batteryRemain = 7;
		app.mSysData.voltage = 40;
		app.mSysData.resistance = 20;
		app.mSysData.power = 80;

		Activity home = Robolectric.setupActivity(myVaporsActivity.class);
		assertEquals("375", text(home, R.id.puffsTxt));
		assertEquals("400", text(home, R.id.planpuffsTxt));
		// 25 is 375 puffs divided by 15 puffs per cigarette.
		assertEquals("25", text(home, R.id.cigTxt));
		assertEquals(String.format(app.getString(R.string.saved_format), 0), text(home, R.id.savedTxt));
		// The battery level is shown with two digits. Voltage, resistance and power are kept in
		// tenths, so 40, 20 and 80 appear as 4.0V, 2.0Ω and 8.0W.
		assertEquals("07%", text(home, R.id.batteryTxt));
		assertEquals("4.0V", text(home, R.id.voltageTxt));
		assertEquals("2.0\u03A9", text(home, R.id.resistanceTxt));
		assertEquals("8.0W", text(home, R.id.powerTxt));
		// 375 puffs at 12 mg/ml: 4500 empties heart5 and heart4, the rest stay full
		assertEquals(R.drawable.empty_heart_icon, image(home, R.id.heart5));
		assertEquals(R.drawable.empty_heart_icon, image(home, R.id.heart4));
		assertEquals(R.drawable.full_heart_icon, image(home, R.id.heart3));
		assertEquals(R.drawable.full_heart_icon, image(home, R.id.heart1));
		// The first launch moves straight on to the Bluetooth screen.
		assertEquals(BluetoothLeActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// A second launch on the same app object starts nothing.
		Activity again = Robolectric.setupActivity(myVaporsActivity.class);
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	static void write(FileOutputStream out, Calendar c) throws Exception {
		// Packs a record the same way as BluetoothSyncTest.record, with the time fixed at 10:00:00
		// and three fixed trailing bytes. For 17 March 2024 the first two bytes are 24 | 1 << 7 =
		// 152 and 3 << 4 | 1 = 49.
		int yy = c.get(Calendar.YEAR) % 2000, dd = c.get(Calendar.DAY_OF_MONTH);
		out.write(new byte[] { (byte) (yy | (dd >> 4) << 7), (byte) ((c.get(Calendar.MONTH) + 1) << 4 | (dd & 15)), 10, 0, 0, 20, 40, 20 });
	}

	@Test
	public void periodSelectorRecomputesTheSavingsFromStoredRecords() throws Exception {
		prefs(12, 1, 20);
		app.mDeviceAddressConnected = "00:11:22:33:44:55";
		// The records file is <root>/DAT/<address>.dat, named after the connected address set just
		// above.
		try (FileOutputStream out = new FileOutputStream(new File(app.getRootPath() + "/DAT", app.mDeviceAddressConnected + ".dat"))) {
			Calendar c = Calendar.getInstance();
			write(out, c);
			write(out, c);
			Calendar other = Calendar.getInstance();
			// another day of this year, and one of the year before
			other.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) == 1 ? 2 : 1);
			write(out, other);
			// Moving the date back a year puts this record outside the current year.
			other.add(Calendar.YEAR, -1);
			write(out, other);
		}
		app.mInit = true;
		Activity home = Robolectric.setupActivity(myVaporsActivity.class);
		// The default period shows the figure 2.
		assertEquals(String.format(app.getString(R.string.saved_format), 2), text(home, R.id.savedTxt));

		home.findViewById(R.id.savedSelect).performClick();
		DropDownDialog dialog = (DropDownDialog) ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.listView1);
		// Position and id 3 pick the fourth entry of the drop-down, and idle lets the dialog's
		// handler update the screen, which then shows that entry's label and the figure 3.
		list.performItemClick(null, 3, 3);
		idle();
		assertEquals(app.getResources().getStringArray(R.array.day_small_arrays)[3], text(home, R.id.savedSelect));
		assertEquals(String.format(app.getString(R.string.saved_format), 3), text(home, R.id.savedTxt));
	}

	/**
	 * Each of these screens carries the same bars with the same button ids.
	 */
	static final Class<?>[] SCREENS = { myVaporsActivity.class, BluetoothLeActivity.class, ControlPanelActivity.class,
			ClockActivity.class, StatisticActivity.class, MapActivity.class, AboutActivity.class, JoinUsActivity.class,
			ProductActivity.class };

	@Test
	public void everyBarOpensItsScreensAndShowsTheConnection() {
		Map<Integer, Class<?>> bar = new LinkedHashMap<>();
		bar.put(R.id.bluetoothBtn, BluetoothLeActivity.class);
		bar.put(R.id.productBtn, ProductActivity.class);
		bar.put(R.id.eStoreBtn, AboutActivity.class);
		bar.put(R.id.joinUsBtn, JoinUsActivity.class);
		bar.put(R.id.myvaporBtn, myVaporsActivity.class);
		app.mInit = true;
		for (Class<?> screen : SCREENS) {
			for (Map.Entry<Integer, Class<?>> button : bar.entrySet()) {
				// mConnected 0 counts as connected, so each launch starts with the highlighted
				// icon.
				app.mConnected = 0;
				Activity activity = Robolectric.setupActivity(screen.asSubclass(Activity.class));
				String where = screen.getSimpleName() + " " + app.getResources().getResourceEntryName(button.getKey());
				assertEquals(where, R.drawable.bluetooth_icon_hi, image(activity, R.id.bluetoothBtn));
				// The broadcast reaches the resumed screen's receiver, which switches the icon
				// back to plain.
				app.sendBroadcast(new Intent(GlobalContext.ACTION_SERVER_DISCONNECTED));
				idle();
				assertEquals(where, R.drawable.bluetooth_icon, image(activity, R.id.bluetoothBtn));

				activity.findViewById(button.getKey()).performClick();
				Intent started = shadowOf(activity).getNextStartedActivity();
				// A button for the screen itself, or the home button, starts nothing; on any other
				// screen the home button just finishes it.
				if (button.getValue() == screen || button.getValue() == myVaporsActivity.class)
					assertNull(where, started);
				else
					assertEquals(where, button.getValue().getName(), started.getComponent().getClassName());
				// leaving a screen for another closes it; the home screen stays below them all
				assertEquals(where, screen != myVaporsActivity.class && button.getValue() != screen, activity.isFinishing());
			}
			Activity activity = Robolectric.setupActivity(screen.asSubclass(Activity.class));
			// JoinUsActivity is the one screen whose control-panel button starts another screen
			// and finishes itself; every other screen opens myDialog over itself and stays open.
			activity.findViewById(R.id.controlPanelBtn).performClick();
			if (screen == JoinUsActivity.class) {
				// Join us leaves for the settings screen instead of opening the menu
				assertEquals(ControlPanelActivity.class.getName(),
						shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
				assertTrue(activity.isFinishing());
			} else
				assertTrue(screen.getSimpleName(), ShadowDialog.getLatestDialog() instanceof myDialog);
		}
	}
}
