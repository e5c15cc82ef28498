/*
 * Helpers the Robolectric tests share, each a thin static wrapper over the app's context or a
 * Robolectric shadow. Settings go through the "Wallpaper.shared" preferences file, which is also
 * where the wallpaper reads them. Consent answers go to the consent preferences file. Installs go
 * to the shadow package manager, so the app's installed-app checks see them. Started activities
 * are read from the activity's shadow, after the main looper has run its queue.
 */
package com.caltaro.fireworks2015;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.caltaro.fireworks2015.houseads.HouseAds_InterstitialActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: the app's context and preferences, installed apps, started activities.
 */
public class AppTestSupport {
	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs(String name) {
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The settings as the settings screen saved them. */
	public static FireworksSettings savedSettings() {
		FireworksSettings settings = new FireworksSettings(app().getResources());
		// loadFromPreferences returns false when the file holds nothing it accepts, so a test that
		// expected a save fails here instead of quietly comparing defaults.
		if (!settings.loadFromPreferences(prefs("Wallpaper.shared"), app().getResources())) throw new AssertionError("nothing saved");
		return settings;
	}

	public static void saveSettings(FireworksSettings settings) {
		settings.saveToEditor(prefs("Wallpaper.shared").edit());
	}

	public static boolean played(FireworksSurfaceView view, int sound) {
		// Needs the view's soundPool to be a shadowed SoundPool; tells whether that raw resource's
		// sound was played on it.
		return shadowOf(view.soundPool).wasResourcePlayed(sound);
	}

	public static MotionEvent touchUp() {
		// An ACTION_UP at (100, 100) with both times 0; obtain gives a fresh event on each call.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0);
	}

	public static void setConsentAnswer(int answer) {
		// commit writes before returning, so an activity built right after this reads the answer.
		prefs("shared_gdpr_info_fireworks").edit().putInt("shared_gdpr_info.consentAnswer", answer).commit();
	}

	public static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** Waits real time for the app's timers, then runs what they handed to the main thread. */
	public static void waitAndIdle(long millis) throws InterruptedException {
		// The app's timers run on real time, so only a real sleep lets them fire; idling
		// afterwards runs the work they posted to the main thread.
		Thread.sleep(millis);
		ShadowLooper.idleMainLooper();
	}

	/** The activity most recently started, or null. */
	public static Intent nextStarted(Activity activity) {
		// Idle first so that clicks and posts still queued have started their activities;
		// getNextStartedActivity also takes the intent off the queue, so each call yields the next
		// one.
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	public static String startedClass(Activity activity) {
		Intent intent = nextStarted(activity);
		return intent == null ? null : intent.getComponent().getClassName();
	}

	public static String storePage(String packageName) {
		// The same market link that AdUtils tries before its web fallback.
		return "market://details?id=" + packageName;
	}

	public static int drawable(String name) {
		// Looks a drawable up by name; getIdentifier gives 0 when there is none.
		return app().getResources().getIdentifier(name, "drawable", app().getPackageName());
	}

	public static int shownDrawable(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The close button is centred on the point that the ad's ratios give within the drawn 240x400 image. */
	public static void assertCloseButtonOnTheAd(Activity activity, int adIndex) {
		ImageView ad = activity.findViewById(R.id.iv_backup_ad);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.findViewById(R.id.image_closebutton).getLayoutParams();
		// The 240x400 image fits inside the view keeping its shape, and the spare room is split
		// evenly: a 480x600 view gives scale min(2, 1.5) = 1.5, a 360x600 image and a left offset
		// of (480 - 360) / 2 = 60.
		float scale = Math.min(ad.getWidth() / 240f, ad.getHeight() / 400f);
		float[] ratio = HouseAds_InterstitialActivity.bannerPositionRatios[adIndex];
		// Expected centre is the offset plus the ratio times the scaled size, compared with margin
		// plus half the button's size, within 2 pixels.
		assertEquals((ad.getWidth() - 240 * scale) / 2 + ratio[0] * 240 * scale, lp.leftMargin + lp.width / 2f, 2);
		assertEquals((ad.getHeight() - 400 * scale) / 2 + ratio[1] * 400 * scale, lp.topMargin + lp.height / 2f, 2);
	}
}
