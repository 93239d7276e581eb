package com.qualaro.myvapors;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualaro.myvapors.device.Vaporizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app as its host does: mvn -q test -Dtest=Start. Launches the manifest's
 * MAIN/LAUNCHER activity, prints what its screen shows and the activity it started next, then
 * that one, with the device stand-in in range.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = Host.phone();
		new Vaporizer("Vaporizer", "00:11:22:33:44:55", -60).install();

		// Resolving through the package manager takes the launcher activity from the manifest
		// rather than from a named class.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		Class<?> next = Class.forName(launcher.activityInfo.name);
		while (next != null) {
			Activity activity = Robolectric.buildActivity(next.asSubclass(Activity.class), new Intent(app, next)).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			System.out.println("== " + next.getName());
			print(activity.getWindow().getDecorView());
			Intent started = shadowOf(activity).getNextStartedActivity();
			next = started == null ? null : Class.forName(started.getComponent().getClassName());
			System.out.println("started next: " + (next == null ? "nothing" : next.getName()));
		}
	}

	/**
	 * Depth first: an invisible view hides its whole subtree. A text view prints its id's entry
	 * name, or - when it has no id.
	 */
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println((view.getId() == View.NO_ID ? "-" : view.getResources().getResourceEntryName(view.getId()))
					+ ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
