/*
 * Plays the wallpaper host around FireworksWallpaperService's engine, with a HostSurfaceHolder as
 * the surface. Frames that the render thread draws therefore land in a bitmap the test can read.
 * Settings are saved to "Wallpaper.shared" before the engine is shown, which is where
 * WallPaperSettings keeps them. After each test the engine is hidden and its surface destroyed, so
 * its render thread does not run on into the next test.
 */
package com.caltaro.fireworks2015;

import static com.caltaro.fireworks2015.AppTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperTest {
	private static final int WIDTH = 200, HEIGHT = 320;
	private final HostSurfaceHolder holder = new HostSurfaceHolder(WIDTH, HEIGHT);
	private FireworksWallpaperService.FireworksEngine engine;

	/** Plays the wallpaper host: creates the engine, gives it a surface and shows it. */
	private FireworksSurfaceView showWallpaper() {
		// setupService creates the service; its onCreateEngine gives the engine under test.
		engine = (FireworksWallpaperService.FireworksEngine)
				Robolectric.setupService(FireworksWallpaperService.class).onCreateEngine();
		// Same order as the host: create, surface created, surface sized, then visible, which
		// loads the saved settings and starts drawing.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		return engine.fireworksView;
	}

	@After
	public void destroySurface() {
		// Every test calls showWallpaper, so engine is set here.
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
	}

	@Test
	public void drawsTheSavedFireworksOverTheBackgroundAndATouchLaunchesARocket() throws Exception {
		FireworksSettings settings = new FireworksSettings(app().getResources());
		settings.autoRun = false;
		settings.randomColor = false;
		settings.color = 0xFFFF0000;
		saveSettings(settings);
		FireworksSurfaceView view = showWallpaper();
		// Real time for the render thread to post some frames.
		Thread.sleep(300);
		assertTrue(holder.frames > 0);
		// The corner pixel must show the background colour, so the background is drawn under the
		// fireworks.
		assertEquals(Color.rgb(8, 12, 40), holder.bitmap.getPixel(0, 0));
		assertFalse(played(view, R.raw.fireup));

		engine.onTouchEvent(touchUp());
		assertTrue(played(view, R.raw.fireup));
		Thread.sleep(2000);
		// Hidden before the pixels are read, so the render thread stops writing to the bitmap.
		engine.onVisibilityChanged(false);
		int frames = holder.frames;
		int red = 0;
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int pixel = holder.bitmap.getPixel(x, y);
				// Counts strongly red pixels from the bursts in the saved red colour.
				if (Color.red(pixel) > 120 && Color.green(pixel) < 80) red++;
			}
		}
		assertTrue(red > 20);
		Thread.sleep(100);
		// No frame after hiding shows that the render thread really stopped.
		assertEquals(frames, holder.frames);
	}

	@Test
	public void wallPaperSettingsHasNoStartOrTopBarAndTheWallpaperTakesUpItsChanges() {
		FireworksSurfaceView view = showWallpaper();
		assertTrue(view.soundEnabled);
		engine.onVisibilityChanged(false);

		ActivityController<WallPaperSettings> controller = Robolectric.buildActivity(WallPaperSettings.class).setup();
		WallPaperSettings settings = controller.get();
		assertEquals(View.GONE, settings.findViewById(R.id.button_start).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.top_bar).getVisibility());
		// Toggles sound and auto run, away from their values when the wallpaper was first shown.
		settings.findViewById(R.id.sound_enable).performClick();
		settings.findViewById(R.id.auto_run_checkbox).performClick();
		// The test relies on the pause leaving the changes in the preferences file before the
		// wallpaper reads them.
		controller.pause();

		// Showing again reloads the file, so the view picks up the changes.
		engine.onVisibilityChanged(true);
		assertFalse(view.soundEnabled);
		// The touch is taken, yet with sound now off no launch sound plays.
		assertTrue(view.onTouchEvent(touchUp()));
		assertFalse(played(view, R.raw.fireup));
	}
}
