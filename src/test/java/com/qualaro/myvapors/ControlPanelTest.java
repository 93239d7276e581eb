/*
 * Opens ControlPanelActivity over stored nicotine, puffs-per-cigarette and price preferences, plus
 * the device's sleep time and daily limit in mSysData. It checks the fields, the seek bars and the
 * shared label mView as bars move, the limits on typed values, and what Done writes. The second
 * test sends every sleep step through Done and back through fixSleepMode, proving the step-to-byte
 * mapping round-trips.
 */
package com.qualaro.myvapors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/** The Settings screen: preferences, device values, the sleep scale and Done. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {
	GlobalContext app;
	ControlPanelActivity panel;

	@Before
	public void setUp() {
		app = (GlobalContext) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.pref_key_nicotine), 6)
				.putInt(app.getString(R.string.pref_key_puff2cig), 20)
				.putInt(app.getString(R.string.pref_key_mycigaretteprice), 8).commit();
		app.mSysData.sleepTime = 65; // 6 hours
		app.mSysData.maxDailyPuffs = 350;
		panel = Robolectric.buildActivity(ControlPanelActivity.class).setup().get();
	}

	String text(int id) {
		return ((TextView) panel.findViewById(id)).getText().toString();
	}

	String label() {
		return ((TextView) panel.mView).getText().toString();
	}

	SeekBar bar(int id) {
		return (SeekBar) panel.findViewById(id);
	}

	/**
	 * Done is taken as the last child of the form that holds seekBar3, so this rests on the layout
	 * order.
	 */
	View done() {
		ViewGroup form = (ViewGroup) panel.findViewById(R.id.seekBar3).getParent();
		return form.getChildAt(form.getChildCount() - 1);
	}

	@Test
	public void opensWithStoredValuesChangesThemAndDoneStoresThePreferences() {
		assertEquals("Nicotine  6mg/ml", text(R.id.nicotineTxt));
		assertEquals(app.getString(R.string.cigarette2puffs) + 20 + app.getString(R.string.puffs_setting), text(R.id.cigaretteTxt));
		assertEquals("350", text(R.id.myplansTxt));
		assertEquals("8", text(R.id.mycigarettepriceTxt));
		assertEquals(6, bar(R.id.seekBar1).getProgress());
		// The puff bar runs one below the count: 20 puffs sit at progress 19, and progress 9 shows
		// 10.
		assertEquals(19, bar(R.id.seekBar2).getProgress());
		assertEquals("6hr", label());

		bar(R.id.seekBar1).setProgress(18);
		assertEquals("Nicotine  18mg/ml", text(R.id.nicotineTxt));
		assertEquals("18", label());
		bar(R.id.seekBar2).setProgress(9);
		assertEquals(app.getString(R.string.cigarette2puffs) + 10 + app.getString(R.string.puffs_setting), text(R.id.cigaretteTxt));
		assertEquals("10", label());
		// A LinkedHashMap keeps insertion order, so 118 comes last and leaves the sleep bar at one
		// day, which Done stores as 83.
		Map<Integer, String> scale = new LinkedHashMap<>();
		scale.put(0, "1min");
		scale.put(58, "59min");
		scale.put(59, "1hr");
		scale.put(117, "23hr");
		scale.put(176, "10day");
		scale.put(177, "Never");
		scale.put(118, "1day");
		for (Map.Entry<Integer, String> step : scale.entrySet()) {
			bar(R.id.seekBar3).setProgress(step.getKey());
			assertEquals(step.getValue(), label());
		}

		EditText plans = (EditText) panel.findViewById(R.id.myplansTxt);
		EditText price = (EditText) panel.findViewById(R.id.mycigarettepriceTxt);
		// Typed values are clamped in the field itself: plans go no lower than 1, and price stays
		// between 1 and 100.
		plans.setText("0");
		assertEquals("1", text(R.id.myplansTxt));
		plans.setText("1500");
		price.setText("250");
		assertEquals("100", text(R.id.mycigarettepriceTxt));
		price.setText("0");
		assertEquals("1", text(R.id.mycigarettepriceTxt));
		price.setText("");

		// Done stores the puff bar plus one, the nicotine bar, the plans and the sleep byte.
		done().performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(10, prefs.getInt(app.getString(R.string.pref_key_puff2cig), 0));
		assertEquals(18, prefs.getInt(app.getString(R.string.pref_key_nicotine), 0));
		assertEquals(1500, prefs.getInt(app.getString(R.string.pref_key_myplans), 0));
		assertEquals(8, prefs.getInt(app.getString(R.string.pref_key_mycigaretteprice), 0)); // the empty field kept it
		assertEquals(83, prefs.getInt(app.getString(R.string.pref_key_sleep_mode), 0)); // the device's byte for a day
		assertTrue(panel.isFinishing());
	}

	@Test
	public void sleepByteFromDoneReadsBackToTheSameLabelAndByte() {
		Map<Integer, Integer> ends = new LinkedHashMap<>();
		// Each step goes through Done, back through fixSleepMode and through Done again. Many
		// steps share one label and byte, so the check compares label and byte, not progress.
		for (int p = 0; p <= 177; p++) {
			bar(R.id.seekBar3).setProgress(p);
			String shown = label();
			done().performClick();
			byte sent = app.mSysData.sleepTime;
			// Done writes the same byte to sleepTime and to position 13 of data.
			assertEquals(sent, app.mSysData.data[13]);
			bar(R.id.seekBar3).setProgress(panel.fixSleepMode(sent));
			assertEquals("progress " + p, shown, label());
			done().performClick();
			assertEquals("progress " + p, sent, app.mSysData.sleepTime);
			if (p == 0 || p == 58 || p == 59 || p == 117 || p == 118 || p == 176 || p == 177)
				ends.put(p, (int) sent);
		}
		// Minutes map to themselves (1 to 59), hours to 59 plus the hour (60 to 82), and days to
		// 82 plus the day (83 to 92). Never maps to the byte 0xFF, read back as -1.
		assertEquals("{0=1, 58=59, 59=60, 117=82, 118=83, 176=92, 177=-1}", ends.toString());
	}
}
