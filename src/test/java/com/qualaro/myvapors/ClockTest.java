/*
 * Fills the store with 250 records and opens ClockActivity. It checks that the list shows the
 * newest puffs first by date and time rather than file order, holds 50, 200 or 300 rows by its
 * buttons, and reloads when ACTION_GOT_DATA is broadcast. It reuses ChartRulesTest's rec and
 * store, so the records follow the same packing.
 */
package com.qualaro.myvapors;

import static com.qualaro.myvapors.ChartRulesTest.rec;
import static com.qualaro.myvapors.ChartRulesTest.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The Time screen: the last puffs, newest first. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {

	/**
	 * Renders a fresh row view and joins its four fields: day label, time, seconds from tenths,
	 * and watts.
	 */
	static String row(ListView list, int position) {
		View view = list.getAdapter().getView(position, null, list);
		StringBuilder out = new StringBuilder();
		for (int id : new int[] { R.id.clocklist_item_1, R.id.clocklist_item_2, R.id.clocklist_item_3, R.id.clocklist_item_4 })
			out.append(((TextView) view.findViewById(id)).getText()).append(' ');
		return out.toString().trim();
	}

	@Test
	public void lastPuffsNewestFirstSwitchedByTheButtonsAndReloadedOnNewData() throws Exception {
		GlobalContext app = (GlobalContext) RuntimeEnvironment.getApplication();
		app.mDeviceAddressConnected = ChartRulesTest.ADDRESS;
		Calendar today = Calendar.getInstance(), yesterday = Calendar.getInstance(), before = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		before.add(Calendar.DATE, -2);
		Calendar older = Calendar.getInstance();
		older.add(Calendar.DATE, -3);
		// Stores 247 records three days back, minute by minute from 00:00, the last at 04:06. Row
		// 49 is the 47th of them counting back from the newest, index 200, which is 03:20.
		for (int i = 0; i < 247; i++)
			store(app, rec(older, i / 60, i % 60, 10));
		byte[] late = rec(yesterday, 8, 5, 12);
		late[5] = 15; // 4.2 V on 1.5 ohm: 11.76 W
		late[6] = 42;
		store(app, rec(today, 12, 34, 35), rec(before, 23, 59, 10), late);

		ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
		ListView list = (ListView) clock.findViewById(R.id.listView1);
		assertEquals(50, list.getAdapter().getCount());
		assertEquals("Today 12:34 3.5 8.0", row(list, 0));
		// The late record is stored last but lists second, behind today's.
		assertEquals("Yesterday 08:05 1.2 11.8", row(list, 1));
		assertEquals(String.format("%02d/%02d 23:59 1.0 8.0", before.get(Calendar.MONTH) + 1, before.get(Calendar.DAY_OF_MONTH)),
				row(list, 2));
		assertEquals(String.format("%02d/%02d 03:20 1.0 8.0", older.get(Calendar.MONTH) + 1, older.get(Calendar.DAY_OF_MONTH)),
				row(list, 49));

		clock.findViewById(R.id.last200PuffsBtn).performClick();
		assertEquals(200, list.getAdapter().getCount());
		clock.findViewById(R.id.last300PuffsBtn).performClick();
		// Only 250 records exist, so the 300 cap shows all of them.
		assertEquals(250, list.getAdapter().getCount());

		store(app, rec(today, 23, 0, 20));
		app.sendBroadcast(new Intent(GlobalContext.ACTION_GOT_DATA));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast reloads the list: 251 rows, with the new 23:00 record on top.
		assertEquals(251, list.getAdapter().getCount());
		assertEquals("Today 23:00 2.0 8.0", row(list, 0));
		assertEquals("Today 12:34 3.5 8.0", row(list, 1));

		clock.findViewById(R.id.last50PuffsBtn).performClick();
		assertEquals(50, list.getAdapter().getCount());
	}
}
