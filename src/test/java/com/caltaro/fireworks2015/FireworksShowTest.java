/*
 * Runs FireworksActivity under native graphics, with settings passed in as Intent extras. The test
 * steps the show itself by calling updateFrame every 25 ms, then draws one frame into a bitmap.
 * Checks rely on the shadowed SoundPool for sounds, and on pixel hue for colour. The explosion
 * sound set is indexed by type, so type i must play only the sound at index i.
 */
package com.caltaro.fireworks2015;

import static com.caltaro.fireworks2015.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FireworksShowTest {
	private static final int WIDTH = 320, HEIGHT = 480;
	/**
	 * Order matches the types circle, sphere, star, multi used in settings() and the per-type
	 * test.
	 */
	private static final int[] EXPLOSION_SOUNDS = {R.raw.explosion1, R.raw.explosion2, R.raw.explosion3, R.raw.explosion_twice};

	private static FireworksSettings settings(boolean circle, boolean sphere, boolean star, boolean multi) {
		FireworksSettings settings = new FireworksSettings(app().getResources());
		settings.circle = circle;
		settings.sphere = sphere;
		settings.star = star;
		settings.multi = multi;
		// A 300 ms interval lets several rockets launch and burst within the roughly two-second
		// runs.
		settings.fireworksInterval = 300;
		return settings;
	}

	private static FireworksSurfaceView show(Intent intent) {
		FireworksActivity show = Robolectric.buildActivity(FireworksActivity.class, intent).setup().get();
		FireworksSurfaceView view = show.findViewById(R.id.fireworks_view);
		// No real surface reports a size here, so the test gives the view its 320x480 size itself.
		view.surfaceChanged(view.getHolder(), 0, WIDTH, HEIGHT);
		return view;
	}

	private static FireworksSurfaceView show(FireworksSettings settings) {
		return show(new Intent(app(), FireworksActivity.class).putExtras(settings.toBundle()));
	}

	/** Runs the frames that the RenderThread runs in that time, and draws the last one. */
	private static Bitmap run(FireworksSurfaceView view, long millis) throws InterruptedException {
		// About millis / 25 frames; fewer if updateFrame or the sleep takes longer.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			Thread.sleep(25);
			view.updateFrame();
		}
		Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(frame));
		return frame;
	}

	@Test
	public void startShowsRocketsBurstingInTheEnabledTypesAndTheOneColour() throws Exception {
		FireworksSettings settings = settings(true, false, true, false);
		settings.randomColor = false;
		settings.color = 0xFF00FF00;
		saveSettings(settings);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button start = main.findViewById(R.id.button_start);
		start.performClick();
		// The Start button shows the loading text right after the click.
		assertEquals(main.getString(R.string.button_loading), start.getText().toString());

		// The show is built from the very Intent that Start launched, so the settings arrive as
		// the settings screen sent them.
		FireworksSurfaceView view = show(nextStarted(main));
		Bitmap frame = run(view, 2300);
		assertTrue(played(view, R.raw.fireup));
		// Only circle and star are on, so only their sounds, explosion1 or explosion3, may play.
		assertTrue(played(view, R.raw.explosion1) || played(view, R.raw.explosion3));
		assertFalse(played(view, R.raw.explosion2) || played(view, R.raw.explosion_twice));

		int coloured = 0;
		float[] hsv = new float[3];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int pixel = frame.getPixel(x, y);
				Color.colorToHSV(pixel, hsv);
				// Only clearly opaque, clearly coloured pixels count; each must have a hue near
				// 120, the green of 0xFF00FF00.
				if (Color.alpha(pixel) > 128 && hsv[1] > 0.3f) {
					assertEquals(120, hsv[0], 15);
					coloured++;
				}
			}
		}
		// More than 50 such pixels shows that a burst was really drawn.
		assertTrue(coloured > 50);
	}

	@Test
	public void eachExplosionTypePlaysItsOwnSoundEveryTime() throws Exception {
		for (int type = 0; type < 4; type++) {
			FireworksSurfaceView view = show(settings(type == 0, type == 1, type == 2, type == 3));
			run(view, 2200);
			for (int sound = 0; sound < 4; sound++) {
				// The message names the type and sound, so a failure tells which pair went wrong.
				assertEquals("type " + type + ", sound " + sound, type == sound, played(view, EXPLOSION_SOUNDS[sound]));
			}
		}
	}

	@Test
	public void withoutAutoRunATouchLaunchesARocket() throws Exception {
		FireworksSettings settings = settings(true, true, true, true);
		settings.autoRun = false;
		FireworksSurfaceView view = show(settings);
		run(view, 600);
		// With autoRun off, 600 ms passes with no launch.
		assertFalse(played(view, R.raw.fireup));
		// The touch is taken (true) and the launch sound plays at once.
		assertTrue(view.onTouchEvent(touchUp()));
		assertTrue(played(view, R.raw.fireup));

		view = show(settings(true, true, true, true));
		// With autoRun left as FireworksSettings sets it, the view refuses the touch.
		assertFalse(view.onTouchEvent(touchUp()));
	}
}
