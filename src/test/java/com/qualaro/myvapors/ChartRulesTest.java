/*
 * Checks GlobalContext's chart, latest-record, total and location rules on hand-built files. store
 * appends packed 8-byte records to .dat and one 16-byte location per record to .loc, under the
 * connected address that setUp fixes. The tests then call setChartData, getLatestRecord,
 * getTotalRecordPuffs and setLoc. Each location's latitude is its record's index, so a list of
 * latitudes names the records a method took.
 */
package com.qualaro.myvapors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

/** The rules under the Record, Map and home screens: chart buckets, ranges, dates and locations. */
@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest {
	static final String ADDRESS = "00:11:22:33:44:55";
	GlobalContext app;

	@Before
	public void setUp() {
		app = (GlobalContext) RuntimeEnvironment.getApplication();
		app.mDeviceAddressConnected = ADDRESS;
	}

	/** A record as the device packs it: two-digit year, day bit 4 in bit 7 of byte 0. */
	static byte[] rec(int year, int month, int day, int hour, int min, int tenths) {
		// For 2031-12-31, byte 0 is 31 | 1 << 7 = 159 and byte 1 is 12 << 4 | 15 = 207. Bytes 5
		// and 6 read as 2.0 ohm and 4.0 V on the Time screen, and the last byte is the weight in
		// tenths of a second.
		return new byte[] { (byte) (year % 100 | (day >> 4) << 7), (byte) (month << 4 | day & 15), (byte) hour, (byte) min,
				0, 20, 40, (byte) tenths };
	}

	static byte[] rec(Calendar c, int hour, int min, int tenths) {
		return rec(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), hour, min, tenths);
	}

	/** Appends records to DAT/<address>.dat and, with each, its place (lat = its number) to .loc. */
	static void store(GlobalContext app, byte[]... records) throws Exception {
		File dir = new File(app.getRootPath(), GlobalContext.dataFolder);
		File dat = new File(dir, app.mDeviceAddressConnected + ".dat");
		// Counts the records already stored, at 8 bytes each, so numbering carries on across
		// calls: after six records the next is 6.
		int n = (int) (dat.length() / 8);
		try (FileOutputStream out = new FileOutputStream(dat, true);
				FileOutputStream loc = new FileOutputStream(new File(dir, app.mDeviceAddressConnected + ".loc"), true)) {
			for (byte[] r : records) {
				out.write(r);
				// Two big-endian doubles: latitude as the record index, longitude 0.
				loc.write(ByteBuffer.allocate(16).putDouble(n++).putDouble(0).array());
			}
		}
	}

	/**
	 * Entry i takes the i-th year-month-day triple and the rest stay default. Entry 0's range
	 * holds the number of triples, at least 1, so range(31, 12, 29, 31, 12, 30, 31, 12, 31) gives
	 * 3.
	 */
	static GlobalContext.DateRange[] range(int... ymd) {
		GlobalContext.DateRange[] r = new GlobalContext.DateRange[31];
		for (int i = 0; i < r.length; i++) {
			r[i] = new GlobalContext.DateRange();
			if (3 * i < ymd.length) {
				r[i].year = (byte) ymd[3 * i];
				r[i].month = (byte) ymd[3 * i + 1];
				r[i].day = (byte) ymd[3 * i + 2];
			}
		}
		r[0].range = (byte) Math.max(1, ymd.length / 3);
		return r;
	}

	@Test
	public void chartModesBucketOnlyTheirRange() throws Exception {
		// Indices 0 to 5: 2031-12-31 23h weighing 25, 2031-01-01, 2030-12-31 23h, 2032-01-01,
		// 2030-12-31 5h, 2031-12-30 23h.
		store(app, rec(2031, 12, 31, 23, 0, 25), rec(2031, 1, 1, 0, 0, 10), rec(2030, 12, 31, 23, 0, 10),
				rec(2032, 1, 1, 0, 0, 10), rec(2030, 12, 31, 5, 0, 10), rec(2031, 12, 30, 23, 0, 10));
		double[] chart = new double[31];
		// hours of one day: the same hour a day or a year away stays out; weights are tenths of seconds
		GlobalContext.ChartInfo info = app.setChartData(GlobalContext.SCATTER_CHART_PUFFS_HOUR, range(31, 12, 31), chart, 24,
				(byte) 1, true);
		// Only record 0 lands in bucket 23. Record 2 is a year earlier and record 5 a day earlier,
		// so 25 tenths give 2.5.
		assertEquals(2.5, chart[23], 0);
		assertEquals(2.5, info.avg, 0);
		assertEquals(1, info.count, 0);
		// months of a year, by their own index in every year (December 2031 is month 384 since 2000, past a byte)
		for (int year : new int[] { 30, 31 }) {
			Arrays.fill(chart, 0);
			info = app.setChartData(GlobalContext.SCATTER_CHART_PUFFS_MONTH, range(year, 1, 1, year, 12, 31), chart, 12,
					(byte) 0, true);
			double[] months = new double[31];
			// Months count records: in 2031 record 1 makes January 1, and records 0 and 5 make
			// December 2. In 2030, records 2 and 4 make December 2.
			months[0] = year == 31 ? 1 : 0;
			months[11] = 2;
			assertArrayEquals("20" + year, months, chart, 0);
			assertEquals(2, info.maxPuff, 0);
		}
		// days of a week or month: each bucket its own date, both ends in, the day after out
		Arrays.fill(chart, 0);
		info = app.setChartData(GlobalContext.SCATTER_CHART_PUFFS_DAY, range(31, 12, 29, 31, 12, 30, 31, 12, 31), chart, 3,
				(byte) 0, true);
		// The 29th is empty, the 30th takes record 5 and the 31st record 0; record 3 falls on the
		// day after.
		assertArrayEquals(new double[] { 0, 1, 1 }, Arrays.copyOf(chart, 3), 0);
		assertEquals(2, info.avg, 0);
	}

	@Test
	public void latestRecordPrefersTheDayAskedForThenTheLatestBefore() throws Exception {
		GlobalContext.Date asked = new GlobalContext.Date((byte) 25, (byte) 3, (byte) 16);
		store(app, rec(2025, 3, 17, 8, 0, 10));
		assertNull(app.getLatestRecord(asked, true));
		store(app, rec(2025, 3, 9, 8, 0, 10), rec(2024, 12, 31, 8, 0, 10), rec(2025, 3, 14, 8, 0, 10),
				rec(2025, 2, 28, 8, 0, 10));
		// 14 March beats 28 February, which was stored later, so the choice goes by date and not
		// file order; the 17th stays out.
		GlobalContext.Date got = app.getLatestRecord(asked, true);
		assertEquals("25-3-14", got.year + "-" + got.month + "-" + got.day);
		// a record of that day wins, even when older records were stored after it
		store(app, rec(2025, 3, 16, 8, 0, 10), rec(2025, 3, 1, 8, 0, 10));
		got = app.getLatestRecord(asked, true);
		assertEquals("25-3-16", got.year + "-" + got.month + "-" + got.day);
	}

	@Test
	public void totalsAndPlacesTakeTheSameRecordsOfEachPeriod() throws Exception {
		// numbered by place; the Monday 2025-03-10 to Sunday 03-16 week, in March 2025
		store(app, rec(2025, 3, 9, 8, 0, 10), rec(2025, 3, 10, 0, 0, 10), rec(2024, 3, 12, 8, 0, 10),
				rec(2025, 3, 12, 8, 0, 10), rec(2025, 3, 12, 9, 0, 10), rec(2025, 3, 17, 8, 0, 10),
				rec(2025, 4, 12, 8, 0, 10), rec(2025, 3, 16, 23, 0, 10), rec(2026, 1, 1, 8, 0, 10));
		// Indices: 0 Sunday 03-09, 1 Monday 03-10 00:00, 2 a year earlier, 3 and 4 on 03-12, 5
		// Monday 03-17, 6 April, 7 Sunday 03-16 23:00, 8 in 2026. The week's ends may come in
		// either order.
		Object[][] cases = { // mode, range for the total, range for the places, records taken
				{ GlobalContext.SCATTER_CHART_PUFFS_DAY, range(25, 3, 12), range(25, 3, 12), new int[] { 3, 4 } },
				{ GlobalContext.SCATTER_CHART_PUFFS_WEEK, range(25, 3, 10, 25, 3, 16), range(25, 3, 16, 25, 3, 10),
						new int[] { 1, 3, 4, 7 } },
				{ GlobalContext.SCATTER_CHART_PUFFS_MONTH, range(25, 3, 0), range(25, 3, 0), new int[] { 0, 1, 3, 4, 5, 7 } },
				{ GlobalContext.SCATTER_CHART_PUFFS_YEAR, range(25, 0, 0), range(25, 0, 0), new int[] { 0, 1, 3, 4, 5, 6, 7 } },
				{ GlobalContext.AVERAGE, range(25, 0, 0), range(25, 0, 0), new int[0] } };
		for (Object[] c : cases) {
			byte mode = (Byte) c[0];
			int[] taken = (int[]) c[3];
			// Each record weighs 10 tenths, so the total equals the count taken.
			assertEquals("mode " + mode, taken.length, app.getTotalRecordPuffs(mode, (GlobalContext.DateRange[]) c[1], true));
			app.setLoc(mode, (GlobalContext.DateRange[]) c[2], true);
			double[] places = new double[app.mLatLng.size()];
			for (int i = 0; i < places.length; i++)
				places[i] = app.mLatLng.get(i).latitude;
			assertArrayEquals("mode " + mode, Arrays.stream(taken).asDoubleStream().toArray(), places, 0);
		}
	}
}
