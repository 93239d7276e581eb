/*
 * Opens the myDialog menu from MapActivity's controlPanelBtn and picks an item. The screen items
 * must start their activity and finish the map screen, while the licence item shows an alert with
 * the Play services notice and leaves the map open. pick waits out the dialog's delayed dismiss so
 * the item's action has run before the checks.
 */
package com.qualaro.myvapors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/** Opens the menu from the map screen's menu button and picks an item. */
	private static void pick(Activity activity, int item) {
		activity.findViewById(R.id.controlPanelBtn).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof myDialog);
		menu.findViewById(item).performClick();
		// myDialog dismisses 250 ms after the click, and its onStop acts then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		// Parallel arrays: each item and the screen it must start.
		int[] items = { R.id.setting_item, R.id.map_item, R.id.time_item, R.id.record_item };
		Class<?>[] screens = { ControlPanelActivity.class, MapActivity.class, ClockActivity.class,
				StatisticActivity.class };
		for (int i = 0; i < items.length; i++) {
			// A fresh map screen per item, so the next started activity and the finishing belong
			// to that pick.
			Activity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
			pick(activity, items[i]);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void licenceShowsPlayServicesNotice() {
		Activity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		String notice = "Open source licences of Google Play services";
		// The notice stream is registered under the Play services notice resource, and the alert's
		// message must equal it, so the text comes from there.
		shadowOf(activity.getContentResolver()).registerInputStream(
				Uri.parse("android.resource://com.google.android.gms/raw/oss_notice"),
				new ByteArrayInputStream(notice.getBytes(StandardCharsets.UTF_8)));

		pick(activity, R.id.licence_item);
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(licence.isShowing());
		assertEquals(activity.getString(R.string.googleplaytext), shadowOf(licence).getTitle().toString());
		assertEquals(notice, shadowOf(licence).getMessage().toString());
		// The licence item starts nothing and keeps the map screen open.
		assertTrue(shadowOf(activity).getNextStartedActivity() == null && !activity.isFinishing());
	}
}
