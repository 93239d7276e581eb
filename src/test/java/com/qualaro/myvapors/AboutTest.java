/*
 * Robolectric tests of the About screen's version check and upgrade download, run against an
 * UpdateServer built with a published version string and package bytes. launch builds the
 * activity, waits for the background check thread, and drains the main looper so that the UI
 * changes the thread posted are visible before anything is asserted. The first test covers newer,
 * equal and malformed published versions. The second follows an upgrade through DownloadManager to
 * the completion broadcast.
 */
package com.qualaro.myvapors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualaro.myvapors.server.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	private static final String VERSION_NAME = "1.0"; // the manifest's versionName
	private static final String APK_ADDRESS = "http://www.vendor.example/download/app/myVapors.apk";

	private UpdateServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.close();
	}

	/** Starts the stand-in publishing {@code published}, opens the About screen and waits for its version check. */
	private AboutActivity launch(String published) throws Exception {
		// Each launch replaces the server, so one test can check several published versions in
		// turn.
		if (server != null)
			server.close();
		server = new UpdateServer(published, "not a signed package".getBytes(StandardCharsets.US_ASCII));
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// the check runs on a plain Thread (AboutActivity's anonymous subclass) and posts to the UI thread
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Matches any thread whose class is declared inside AboutActivity. join gives it up to
			// 10 s, and a thread still running fails the test instead of racing the asserts.
			if (t.getClass().getEnclosingClass() == AboutActivity.class) {
				t.join(10000);
				assertFalse("version check still running", t.isAlive());
			}
		}
		// The check posts its result to the main looper, and idling runs those posts.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String text(AboutActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static DownloadManager downloads(AboutActivity a) {
		return (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Test
	public void versionCheckComparesThePublishedVersionWithTheInstalledOne() throws Exception {
		AboutActivity a = launch("1.1");
		assertEquals(a.getString(R.string.version) + VERSION_NAME, text(a, R.id.topTxt1));
		// 1.1 is greater than the installed 1.0, so the new-version text and image are shown.
		assertEquals(a.getString(R.string.newversionavailable), text(a, R.id.newVersionTxt));
		assertEquals(View.VISIBLE, a.findViewById(R.id.newVersionImg).getVisibility());

		a = launch(VERSION_NAME);
		assertEquals(a.getString(R.string.latestversion), text(a, R.id.newVersionTxt));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.newVersionImg).getVisibility());
		// nothing newer: upgrade downloads nothing
		a.upgradeBtnClicked(null);
		// No DownloadManager request means the button did nothing.
		assertEquals(0, shadowOf(downloads(a)).getRequestCount());

		// a reply that is not a plain number ends the check without killing the app
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on the check thread would reach the default handler. Collecting them
		// here turns a crash into a failed assert, and the finally block restores the old handler
		// for later tests.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			launch("1.2.3");
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void upgradeDownloadsToAFreeNameAndOpensNoInstallerForAnUnsignedPackage() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "download");
		assertTrue(folder.mkdirs() || folder.isDirectory());
		// A file already named myVapors.apk forces the download to take the next free name,
		// myVapors(1).apk.
		assertTrue(new File(folder, "myVapors.apk").createNewFile());
		AboutActivity a = launch("1.1");

		a.upgradeBtnClicked(null);
		DownloadManager mgr = downloads(a);
		Cursor c = mgr.query(new DownloadManager.Query());
		assertTrue(c.moveToFirst());
		long id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
		// Exactly one download was enqueued.
		assertFalse(c.moveToNext());
		c.close();
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(mgr).getRequest(id));
		assertEquals(APK_ADDRESS, request.getUri().toString());
		File dest = new File(request.getDestination().getPath());
		assertEquals(new File(folder, "myVapors(1).apk").getCanonicalPath(), dest.getCanonicalPath());
		// Enqueueing alone writes nothing at the destination.
		assertFalse(dest.exists());

		// the host's part: DownloadManager fetches the address into the destination, then broadcasts
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			Files.copy(in, dest.toPath());
		}
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();

		// The bytes fetched are not a signed package, so no installer activity is started and the
		// mismatch is logged with the destination path.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(ShadowLog.getLogsForTag("com.qualaro.myvapors").stream()
				.anyMatch(l -> l.msg.equals("downloaded package signature does not match: " + dest.getPath())));
	}
}
