/*
 * Robolectric tests of the statistics screen over records stored with ChartRulesTest's helpers.
 * Every test starts from the same stored data and a freshly built StatisticActivity. The first
 * test switches between day, month, week and year and between puffs and time, and steps with the
 * arrows. It reads the title, list rows, average and axis labels through the small helpers. The
 * second opens each period's picker from the title, presses a button by its label, and checks the
 * resulting date.
 */
package com.qualaro.myvapors;

import static com.qualaro.myvapors.ChartRulesTest.rec;
import static com.qualaro.myvapors.ChartRulesTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** The Record screen on stored records whose latest day is Monday 2025-03-31. */
@RunWith(RobolectricTestRunner.class)
public class StatisticTest {
	GlobalContext app;
	StatisticActivity stat;

	@Before
	public void setUp() throws Exception {
		app = (GlobalContext) RuntimeEnvironment.getApplication();
		app.mDeviceAddressConnected = ChartRulesTest.ADDRESS;
		// One record on 2024-12-31, 35 on 2025-01-15, one on 2025-02-28, one each on March 23, 24
		// and 30, and three on March 31. The year 2025 thus holds 35, 1 and 6, 42 in all.
		store(app, rec(2024, 12, 31, 8, 0, 10));
		for (int i = 0; i < 35; i++)
			store(app, rec(2025, 1, 15, 10, 0, 10));
		store(app, rec(2025, 2, 28, 8, 0, 10), rec(2025, 3, 23, 8, 0, 10), rec(2025, 3, 24, 8, 0, 10),
				rec(2025, 3, 30, 8, 0, 10), rec(2025, 3, 31, 9, 10, 20), rec(2025, 3, 31, 9, 40, 30),
				rec(2025, 3, 31, 21, 5, 40));
		// The screen opens on the latest day, 31-03-2025, counting puffs.
		stat = Robolectric.buildActivity(StatisticActivity.class).setup().get();
	}

	String text(int id) {
		return ((TextView) stat.findViewById(id)).getText().toString();
	}

	/** Rows as "value label" from first to last. */
	String rows() {
		ListView list = (ListView) stat.findViewById(R.id.listView1);
		StringBuilder out = new StringBuilder();
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			// Each row is built from the adapter with no view to reuse, so rows off screen are
			// read too. The value is trimmed; the label is kept as it is.
			View row = list.getAdapter().getView(p, null, list);
			out.append(((TextView) row.findViewById(R.id.statisticlist_item_1)).getText().toString().trim()).append(' ')
					.append(((TextView) row.findViewById(R.id.statisticlist_item_3)).getText()).append(',');
		}
		return out.toString();
	}

	void click(int id) {
		stat.findViewById(id).performClick();
	}

	void arrow(int side) {
		((ViewGroup) stat.findViewById(R.id.xTitle).getParent()).getChildAt(side).performClick();
	}

	/** The title of a week or month: from and to as the resources spell them. */
	String span(String from, String to) {
		return app.getString(R.string.from) + from + " " + app.getString(R.string.to) + " " + to;
	}

	String avgAndAxis() {
		// Average value and label, the second average text, then axis labels 0, 1 and 5 and the
		// unit. Label i is (i + 1) steps, so "5 10 30" means steps of 5 and a top of 30.
		return text(R.id.avg_item_1) + text(R.id.avg_item_3) + "|" + text(R.id.avg_item_4) + "|" + text(R.id.xlabel0) + " "
				+ text(R.id.xlabel1) + " " + text(R.id.xlabel5) + " " + text(R.id.xUnitTitle);
	}

	@Test
	public void chartsOfEachPeriodByPuffsOrTimeMovedByTheArrows() {
		StringBuilder day = new StringBuilder(), week = new StringBuilder(), month = new StringBuilder();
		for (int h = 0; h < 24; h++)
			day.append(h == 9 ? 2 : h == 21 ? 1 : 0).append(String.format(" %02d:00,", h));
		assertEquals("31-03-2025", text(R.id.xTitle));
		assertEquals(day.toString(), rows());
		assertEquals(" 0 Avg|Avg/month|5 10 30 Puffs", avgAndAxis());
		click(R.id.byTimeBtn);
		assertTrue(rows().startsWith("0.0 00:00,"));
		// By time, 09:00 sums the last arguments of the two 09:xx records, 20 and 30, to 5.0, and
		// 21:00 shows 40 as 4.0.
		assertTrue(rows().contains(",5.0 09:00,") && rows().contains(",4.0 21:00,"));
		assertEquals(" 0.4 Avg|Avg/month|5 10 30 Seconds", avgAndAxis());
		click(R.id.byPuffsBtn);
		arrow(0);
		assertEquals("30-03-2025", text(R.id.xTitle));
		assertTrue(rows().contains(",1 08:00,"));
		arrow(2);
		assertEquals("31-03-2025", text(R.id.xTitle));

		click(R.id.monthBtn);
		assertEquals(span("01-03-2025", "31-03-2025"), text(R.id.xTitle));
		for (int d = 1; d <= 31; d++)
			month.append(d == 31 ? 3 : d == 23 || d == 24 || d == 30 ? 1 : 0).append(' ')
					.append(String.format(app.getString(R.string.record_month), d)).append(',');
		assertEquals(month.toString(), rows());
		arrow(0); // from the 31st to a month of 28 days
		assertEquals(span("01-02-2025", "28-02-2025"), text(R.id.xTitle));
		// February's last row holds the record of the 28th.
		assertTrue(rows().endsWith(",1 " + String.format(app.getString(R.string.record_month), 28) + ","));
		arrow(2);
		assertEquals(span("01-03-2025", "31-03-2025"), text(R.id.xTitle));

		click(R.id.weekBtn);
		// Weeks run Monday to Sunday. This is the week of the 28th, not of the 31st: going back
		// through February left the day at 28, as the day view shows in the next test.
		assertEquals(span("24-03-2025", "30-03-2025"), text(R.id.xTitle));
		String[] names = app.getResources().getStringArray(R.array.week_arrays);
		for (int d = 0; d < 7; d++)
			week.append(d == 0 || d == 6 ? 1 : 0).append(' ').append(names[d]).append(',');
		assertEquals(week.toString(), rows());
		assertEquals(" 0 Avg||5 10 30 Puffs", avgAndAxis());
		arrow(2);
		assertEquals(span("31-03-2025", "06-04-2025"), text(R.id.xTitle));
		// Monday the 31st holds its three records.
		assertTrue(rows().startsWith("3 " + names[0] + ",0 "));
		arrow(0);
		arrow(0);
		assertEquals(span("17-03-2025", "23-03-2025"), text(R.id.xTitle));
		assertTrue(rows().endsWith(",1 " + names[6] + ","));

		click(R.id.yearBtn);
		assertEquals("2025", text(R.id.xTitle));
		assertEquals("35 Jan,1 Feb,6 Mar,0 Apr,0 May,0 Jun,0 Jul,0 Aug,0 Sep,0 Oct,0 Nov,0 Dec,", rows());
		// the axis rounds 35 up to 36 in steps of 6; the average 42/12 rounds to 4
		assertEquals(" 4 Avg||6 12 36 Puffs", avgAndAxis());
		int barWidth = (int) app.getResources().getDimension(R.dimen.record_chart_max_bar_width);
		// The average bar uses the unrounded 3.5 against the axis top of 36.
		assertEquals((int) (barWidth * 3.5 / 36), stat.findViewById(R.id.avg_item_2).getLayoutParams().width);
		arrow(0);
		assertEquals("2024", text(R.id.xTitle));
		// 2024 holds only its December 31st record.
		assertTrue(rows().endsWith(",1 Dec,"));
		arrow(2);
		assertEquals("2025", text(R.id.xTitle));
	}

	/** Touches the picker's button that shows label, as a finger would. */
	void pick(Class<? extends Dialog> picker, String label) {
		click(R.id.xTitle);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(picker, dialog.getClass());
		// Picker buttons have ids item01 to item52. Ids are built with Locale.ENGLISH, so the
		// names keep ASCII digits under any default locale, which the Arabic check below relies
		// on.
		for (int i = 1; i <= 52; i++) {
			View v = dialog.findViewById(app.getResources().getIdentifier(String.format(Locale.ENGLISH, "item%02d", i), "id", app.getPackageName()));
			if (v instanceof Button && label.equals(((Button) v).getText().toString())) {
				// A down and an up, rather than performClick, reach the button as a finger would;
				// idling then runs what the pick posted.
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
				v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// No button showed the label.
		fail(label);
	}

	@Test
	public void titleOpensThePickerOfItsPeriodAndThePickChangesTheDate() {
		click(R.id.monthBtn);
		pick(MonthPicker.class, "Feb");
		// Picking February from the 31st shows the whole month; the day view then shows the 28th,
		// the day brought within the shorter month.
		assertEquals(span("01-02-2025", "28-02-2025"), text(R.id.xTitle));
		click(R.id.dayBtn);
		assertEquals("28-02-2025", text(R.id.xTitle));
		pick(DayPicker.class, "5");
		assertEquals("05-02-2025", text(R.id.xTitle));
		click(R.id.weekBtn);
		pick(WeekPicker.class, "2"); // week 1 holds January 1st (a Wednesday)
		// Week 1 runs from 30-12-2024 to 05-01-2025, so week 2 starts on Monday 06-01.
		assertEquals(span("06-01-2025", "12-01-2025"), text(R.id.xTitle));
		click(R.id.yearBtn);
		pick(YearPicker.class, "2024");
		assertEquals("2024", text(R.id.xTitle));
		// The year pick changes the chart as well as the title.
		assertTrue(rows().endsWith(",1 Dec,"));

		// a locale with digits of its own still finds the buttons by name
		click(R.id.monthBtn);
		Locale locale = Locale.getDefault();
		// Under Arabic, String.format uses that locale's own digits, so only the English-built ids
		// keep the buttons findable.
		Locale.setDefault(new Locale("ar"));
		try {
			pick(MonthPicker.class, "Mar");
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(3, stat.mDate.month);

		// day 0 stands for the first: the grid still holds all 31 days of March 2025
		DayPicker days = new DayPicker(stat, 0, new GlobalContext.Date((byte) 25, (byte) 3, (byte) 0));
		// Day d sits in item d + mOffset, so item 31 + mOffset must read 31.
		View last = days.findViewById(app.getResources().getIdentifier(String.format(Locale.ENGLISH, "item%02d", 31 + days.mOffset), "id", app.getPackageName()));
		assertEquals("31", ((Button) last).getText().toString());
	}
}
