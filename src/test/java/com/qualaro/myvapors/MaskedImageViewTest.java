/*
 * Draws a MaskedImageView holding a blank 100×100 bitmap into fresh bitmaps with native graphics.
 * It checks twice that the centre pixel is opaque grey 88, 88, 88, so a second draw must paint the
 * disc just as the first did.
 */
package com.qualaro.myvapors;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaskedImageViewTest {
	@Test
	public void everyDrawShowsTheGreyDiscInsideTheRing() {
		MaskedImageView view = new MaskedImageView(RuntimeEnvironment.getApplication());
		view.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		for (int draw = 1; draw <= 2; draw++) {
			Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(out));
			assertEquals("draw " + draw, Color.argb(255, 88, 88, 88), out.getPixel(50, 50));
		}
	}
}
