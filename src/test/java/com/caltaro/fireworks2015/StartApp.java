/*
 * Walks the app's launch path screen by screen, from the consent check through the loading screen
 * and its backup ad to the settings screen and the show, and ends with the live wallpaper engine.
 * follow() reads the intent each activity started and builds that activity, so every step depends
 * on the previous one starting the next. The show and the wallpaper have no real surface. The
 * show's frames are driven by hand and laid over a picture of its window. The wallpaper engine is
 * taken through its callbacks and left to run for three seconds of real time.
 */
package com.caltaro.fireworks2015;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.caltaro.fireworks2015.gdpr.GDPRCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this machine, where Robolectric is the host: launches GDPRCheckActivity as
 * Android would, follows each activity that the app starts, and writes a PNG of each screen to
 * target/screens/. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	/**
	 * A relative path, resolved against the working directory.
	 */
	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		SCREENS.mkdirs();
		// The same launcher intent the home screen sends.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity consent = Robolectric.buildActivity(GDPRCheckActivity.class, launch).setup().get();
		AppTestSupport.waitAndIdle(600);
		shoot(consent, "1-consent-check");

		Activity loading = follow(consent);
		AppTestSupport.waitAndIdle(600);
		shoot(loading, "2-loading");
		// Waits the loading screen's minimum display time from resources, so the next picture is
		// taken after it.
		AppTestSupport.waitAndIdle(getInteger(loading, R.integer.loadingScreen_MinTimeToDiplayLoading));
		shoot(loading, "3-loading-backup-ad");
		// Closing the backup ad leads on to MainActivity.
		loading.findViewById(R.id.image_closebutton).performClick();

		MainActivity main = (MainActivity) follow(loading);
		shoot(main, "4-settings");
		main.findViewById(R.id.button_start).performClick();

		FireworksActivity show = (FireworksActivity) follow(main);
		FireworksSurfaceView view = (FireworksSurfaceView) show.findViewById(R.id.fireworks_view);
		Bitmap sky = picture(show);
		// With no real surface to size the view, it is given the window picture's size directly.
		view.surfaceChanged(view.getHolder(), 0, sky.getWidth(), sky.getHeight());
		Bitmap fireworks = Bitmap.createBitmap(sky.getWidth(), sky.getHeight(), Bitmap.Config.ARGB_8888);
		// 120 frames 25 ms apart, about three seconds, are all drawn into one bitmap. What it
		// holds after the last frame is laid over the window picture.
		for (int i = 0; i < 120; i++) {
			Thread.sleep(25);
			view.updateFrame();
			view.draw(new Canvas(fireworks));
		}
		System.out.println("Screen: " + show.getClass().getSimpleName());
		new Canvas(sky).drawBitmap(fireworks, 0, 0, null);
		write(sky, "5-fireworks-show");

		FireworksWallpaperService service = Robolectric.setupService(FireworksWallpaperService.class);
		FireworksWallpaperService.FireworksEngine engine =
				(FireworksWallpaperService.FireworksEngine) service.onCreateEngine();
		HostSurfaceHolder holder = new HostSurfaceHolder(sky.getWidth(), sky.getHeight());
		// The engine callbacks run in Android's order: create, surface created, surface changed,
		// then visible.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, 0, sky.getWidth(), sky.getHeight());
		engine.onVisibilityChanged(true);
		Thread.sleep(3000);
		// Making the engine invisible before reading the holder's frame count and bitmap; the
		// surface is destroyed last.
		engine.onVisibilityChanged(false);
		System.out.println("Screen: live wallpaper, " + holder.frames + " frames");
		write(holder.bitmap, "6-live-wallpaper");
		engine.onSurfaceDestroyed(holder);
	}

	private static int getInteger(Activity activity, int id) {
		return activity.getResources().getInteger(id);
	}

	private static Activity follow(Activity from) throws Exception {
		Intent next = AppTestSupport.nextStarted(from);
		// Loads the started component's class by name. asSubclass throws if it is not an Activity,
		// and a missing intent fails here too.
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, next).setup().get();
		// Runs work the new activity posted while starting up.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static Bitmap picture(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// createBitmap throws if the decor view has zero width or height, that is, if it was never
		// laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static void shoot(Activity activity, String name) throws Exception {
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		write(picture(activity), name);
	}

	private static void write(Bitmap bitmap, String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
			// PNG is lossless, so Android ignores the quality value.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
