/*
 * Holds the user's fireworks options, starting from resource defaults. It copies them into a
 * Bundle for passing between activities and into SharedPreferences for persistence. Both forms
 * carry a version mark of 1. Each load method checks that mark first; on a mismatch it returns
 * false and leaves every field unchanged. The key names in the save and load methods must stay in
 * step.
 */
package com.caltaro.fireworks2015;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;

public class FireworksSettings
{
	public boolean randomColor = true;
	public int color;
	public int fireworksInterval;
	public boolean sound;
	public boolean autoRun;
	public boolean circle;
	public boolean sphere;
	public boolean star;
	public boolean multi;
	/**
	 * enabledFlag and customName are written neither to the bundle nor to the preferences, so they
	 * keep their initial values across a reload.
	 */
	public boolean enabledFlag = true;
	public String customName = null;
	public boolean rated;

	/**
	 * The color and interval defaults come from resources. A failed load keeps these values.
	 */
	public FireworksSettings(Resources resources)
	{		
		color = resources.getColor(R.color.fireworks_defaultcolor);
		fireworksInterval = resources.getInteger(R.integer.fireworks_interval_default);
		sound = true;
		autoRun = true;
		circle=true;
		sphere=true;
		star=true;
		multi=true;
		rated = false;
	}

	public Bundle toBundle()
	{
		Bundle bundle = new Bundle();
		// The mark is a byte here but an int in saveToEditor; each loader reads it with the
		// matching type.
		bundle.putByte("fireworks.bundleVersion", (byte)0x1);
		bundle.putBoolean("fireworks.randomColor", randomColor);
		bundle.putInt("fireworks.color", color);
		bundle.putInt("fireworks.fireworksInterval", fireworksInterval);
		bundle.putBoolean("fireworks.issound", sound);
		bundle.putBoolean("fireworks.autorun", autoRun);
		bundle.putBoolean("fireworks.circle", circle);
		bundle.putBoolean("fireworks.sphere", sphere);
		bundle.putBoolean("fireworks.star", star);
		bundle.putBoolean("fireworks.multi", multi);
		bundle.putBoolean("fireworks.rated", rated);
		return bundle;
	}

	public void saveToEditor(SharedPreferences.Editor editor)
	{
		editor.putInt("fireworks.bundleVersion", 0x1);
		editor.putBoolean("fireworks.randomColor", randomColor);
		editor.putInt("fireworks.color", color);
		editor.putInt("fireworks.fireworksInterval", fireworksInterval);
		editor.putBoolean("fireworks.issound", sound);
		editor.putBoolean("fireworks.autorun", autoRun);
		editor.putBoolean("fireworks.circle", circle);
		editor.putBoolean("fireworks.sphere", sphere);
		editor.putBoolean("fireworks.star", star);
		editor.putBoolean("fireworks.multi", multi);
		editor.putBoolean("fireworks.rated", rated);
		// commit() blocks until the write finishes; its success result is not checked.
		editor.commit();
		DebugLog.logDebug("Storage commit");
	}

	public boolean loadFromPreferences(SharedPreferences settings, Resources resources)
	{
		// Preferences that were never saved return the default 0, so loading fails and the
		// constructor defaults remain.
		if (settings.getInt("fireworks.bundleVersion", 0x0) != 0x1)
		{
			return false;
		}
		randomColor = settings.getBoolean("fireworks.randomColor", true);
		color = settings.getInt("fireworks.color", 0x0);
		fireworksInterval = settings.getInt("fireworks.fireworksInterval", 0);
		sound = settings.getBoolean("fireworks.issound", true);
		autoRun = settings.getBoolean("fireworks.autorun", true);
		circle = settings.getBoolean("fireworks.circle", true);
		sphere = settings.getBoolean("fireworks.sphere", true);
		star = settings.getBoolean("fireworks.star", true);
		multi = settings.getBoolean("fireworks.multi", true);
		rated = settings.getBoolean("fireworks.rated", false);
		return true;
	}

	public boolean loadFromBundle(Bundle settings)
	{
		// getByte returns 0 for a missing key, so a bundle without the mark is rejected.
		if (settings.getByte("fireworks.bundleVersion") != 0x1)
		{
			return false;
		}
		// Bundle getters fall back to false or 0 when a key is absent.
		randomColor = settings.getBoolean("fireworks.randomColor");
		color = settings.getInt("fireworks.color");
		fireworksInterval = settings.getInt("fireworks.fireworksInterval");
		sound = settings.getBoolean("fireworks.issound");
		autoRun = settings.getBoolean("fireworks.autorun");
		circle = settings.getBoolean("fireworks.circle");
		sphere = settings.getBoolean("fireworks.sphere");
		star = settings.getBoolean("fireworks.star");
		multi = settings.getBoolean("fireworks.multi");
		rated = settings.getBoolean("fireworks.rated");
		return true;
	}
}
