package com.qualaro.myvapors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.qualaro.myvapors.device.Vaporizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {

	/**
	 * Down time and event time are the same instant, and the event enters through
	 * dispatchTouchEvent as one from the window would.
	 */
	static void touch(CirclarSlider slider, int action, double x, double y) {
		long now = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (float) x, (float) y, 0));
	}

	/** The point at progress 0..100 on the middle of the ring: the arc starts at the bottom and runs clockwise. */
	static double[] at(CirclarSlider slider, int progress) {
		Context c = slider.getContext();
		int top = c.getResources().getDimensionPixelSize(R.dimen.circlar_seekbar_margin_top);
		int bar = c.getResources().getDimensionPixelSize(R.dimen.circlar_seekbar_bar_width);
		// d is the ring's diameter: the smaller of the width and the height below the top margin.
		// r is half of d less the bar width, which puts the point on the middle of the bar. At 0,
		// sin is 0 and cos is 1, so the point lies straight below the centre. At 25, a is pi/2, so
		// the point lies r to the left of the centre.
		double d = Math.min(slider.getWidth(), slider.getHeight() - top);
		double r = (d - bar) / 2, a = progress * 2 * Math.PI / 100;
		return new double[] { slider.getWidth() / 2.0 - r * Math.sin(a), top + d / 2 + r * Math.cos(a) };
	}

	@Test
	public void dragSetsPowerAndVoltageAndReleaseWritesThemToTheDevice() {
		// The host's part: the phone, and the sounds known.
		GlobalContext app = Host.phone();
		// Gives ShadowMediaPlayer media info for both raw sounds; MediaInfo(100, 0) is a 100 ms
		// sound with no preparation delay.
		for (int raw : new int[] { R.raw.tock, R.raw.ding })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://com.qualaro.myvapors/" + raw)),
					new ShadowMediaPlayer.MediaInfo(100, 0));

		// 1.5 Ω gives a power range of 6..10 W; the device is set to 8.0 W at 3.5 V.
		Vaporizer device = new Vaporizer("myVapors", "00:11:22:33:44:55", -60);
		// Bytes 10, 11 and 12 hold tenths: 35 is 3.5 V, 80 is 8.0 W and 15 is 1.5 Ω.
		device.sysData = new byte[] { 0, 0, 0, 0, 0, 0, 4, 0, 50, 0, 35, 80, 15, 20, 1, 2, 0x39, 0x30, 0, 0 };
		device.battery = 90;
		device.install();
		app.mDeviceAddress = device.address;
		app.startConnection(app, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		myVaporsActivity home = Robolectric.setupActivity(myVaporsActivity.class);
		// Flushes work posted during setup, so the power label already shows the device's 8.0 W.
		shadowOf(Looper.getMainLooper()).idle();
		CirclarSlider slider = (CirclarSlider) home.findViewById(R.id.seekBar);
		TextView power = (TextView) home.findViewById(R.id.powerTxt);
		TextView voltage = (TextView) home.findViewById(R.id.voltageTxt);
		assertEquals("8.0W", power.getText().toString());

		// Down at the bottom (0: 6.0 W), drag a quarter turn clockwise to the left (25: 7.0 W, sqrt(7.0 * 1.5) = 3.2 V).
		double[] p = at(slider, 0);
		// A down on the ring moves the progress to the touched point at once, so the label already
		// shows the bottom's 6.0 W.
		touch(slider, MotionEvent.ACTION_DOWN, p[0], p[1]);
		assertEquals("6.0W", power.getText().toString());
		p = at(slider, 25);
		touch(slider, MotionEvent.ACTION_MOVE, p[0], p[1]);
		assertEquals("7.0W", power.getText().toString());
		assertEquals("3.2V", voltage.getText().toString());
		touch(slider, MotionEvent.ACTION_UP, p[0], p[1]);
		shadowOf(Looper.getMainLooper()).idle();

		// Only bytes 10 and 11 change: 32 for 3.2 V and 70 for 7.0 W.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 4, 0, 50, 0, 32, 70, 15, 20, 1, 2, 0x39, 0x30, 0, 0 }, device.sysData);
	}

	@Test
	public void onlyATouchOnTheRingMovesTheSliderAndOnlyAChangeIsReported() {
		CirclarSlider slider = new CirclarSlider(RuntimeEnvironment.getApplication(), null);
		// A slider made in code has no size until it is laid out; 240 by 240 gives at() a ring to
		// aim at.
		slider.layout(0, 0, 240, 240);
		final List<String> calls = new ArrayList<String>();
		slider.setSeekBarChangeListener(new CirclarSlider.OnSeekChangeListener() {
			public void onProgressChange(CirclarSlider view, int newVal) {
				calls.add("change " + newVal);
			}
			public void onTouchUp() {
				calls.add("up");
			}
		});

		// setProgress reports no change: the list holds only the drag's value.
		slider.setProgress(40);
		// The midpoint of the points at 0 and 50 (bottom and top) is the ring's centre. A touch
		// there moves nothing and, as the single "up" shows, reports no touch-up.
		double[] centre = { (at(slider, 0)[0] + at(slider, 50)[0]) / 2, (at(slider, 0)[1] + at(slider, 50)[1]) / 2 };
		touch(slider, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
		touch(slider, MotionEvent.ACTION_UP, centre[0], centre[1]);
		double[] p = at(slider, 40);
		// A down on the current value 40 reports nothing, since the value does not change.
		touch(slider, MotionEvent.ACTION_DOWN, p[0], p[1]);
		p = at(slider, 70);
		touch(slider, MotionEvent.ACTION_MOVE, p[0], p[1]);
		// A second move to the same point repeats 70 and is not reported again.
		touch(slider, MotionEvent.ACTION_MOVE, p[0], p[1]);
		touch(slider, MotionEvent.ACTION_UP, p[0], p[1]);
		assertEquals(List.of("change 70", "up"), calls);
	}
}
