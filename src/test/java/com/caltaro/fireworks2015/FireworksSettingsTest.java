/*
 * Checks that FireworksSettings comes back unchanged through both of its stores: the Bundle form
 * that the show receives as Intent extras, and the preferences editor. Both loaders must refuse
 * data that lacks version 1 and leave the fields untouched.
 */
package com.caltaro.fireworks2015;

import static com.caltaro.fireworks2015.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FireworksSettingsTest {

	private static FireworksSettings fresh() {
		return new FireworksSettings(app().getResources());
	}

	private static String values(FireworksSettings s) {
		// Joins every compared field into one string, so a single assertEquals shows all the
		// mismatches at once.
		return s.randomColor + " " + s.color + " " + s.fireworksInterval + " " + s.sound + " " + s.autoRun + " "
				+ s.circle + " " + s.sphere + " " + s.star + " " + s.multi + " " + s.rated;
	}

	@Test
	public void theSameValuesComeBackThroughExtrasAndThroughThePreferencesFile() {
		FireworksSettings original = fresh();
		original.randomColor = false;
		original.color = 0xFF123456;
		original.fireworksInterval = 777;
		original.sound = false;
		original.autoRun = false;
		original.circle = false;
		original.multi = false;
		original.rated = true;

		FireworksSettings fromExtras = fresh();
		// toBundle must write the version key itself, or this load would be refused.
		assertTrue(fromExtras.loadFromBundle(original.toBundle()));
		assertEquals(values(original), values(fromExtras));

		SharedPreferences prefs = prefs("Wallpaper.shared");
		original.saveToEditor(prefs.edit());
		FireworksSettings fromFile = fresh();
		assertTrue(fromFile.loadFromPreferences(prefs, app().getResources()));
		assertEquals(values(original), values(fromFile));
	}

	@Test
	public void eachLoaderRefusesDataWithoutVersionOne() {
		FireworksSettings settings = fresh();
		String defaults = values(settings);
		Bundle bundle = new Bundle();
		bundle.putBoolean("fireworks.autorun", false);
		assertFalse(settings.loadFromBundle(bundle));
		// A version byte of 2 is refused as well, so only version 1 loads.
		bundle.putByte("fireworks.bundleVersion", (byte) 2);
		assertFalse(settings.loadFromBundle(bundle));

		SharedPreferences prefs = prefs("Wallpaper.shared");
		prefs.edit().putBoolean("fireworks.autorun", false).commit();
		// The key written here is not a version key, so this load is refused too.
		assertFalse(settings.loadFromPreferences(prefs, app().getResources()));
		// The refused loads must leave every field as fresh() set it.
		assertEquals(defaults, values(settings));
	}
}
