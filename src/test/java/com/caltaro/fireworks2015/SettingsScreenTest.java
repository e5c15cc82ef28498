/*
 * Checks that MainActivity's settings screen shows the saved FireworksSettings and writes edits
 * back when paused. It covers the checkboxes, the inverted interval seek bar, the paired colour
 * boxes, the exclusive firework-type boxes and the colour swatch set through the picker dialog.
 * Each test builds the activity, clicks views or calls listeners directly, then pauses and reads
 * the saved settings back.
 */
package com.caltaro.fireworks2015;

import static com.caltaro.fireworks2015.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.chiralcode.colorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/**
	 * Used to build FireworksSettings with its resource defaults.
	 */
	private final Resources resources = app().getResources();

	private static CheckBox box(MainActivity activity, int id) {
		return activity.findViewById(id);
	}

	private static int swatchColor(MainActivity activity) {
		// Reads the fill of the button's GradientDrawable background; the cast fails if the
		// background is any other drawable.
		return ((GradientDrawable) activity.findViewById(R.id.colorpicker_button).getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void showsTheSavedSettingsAndSavesEditsOnPause() {
		FireworksSettings settings = new FireworksSettings(resources);
		settings.sound = false;
		settings.randomColor = false;
		settings.star = false;
		settings.color = 0xFF00FF00;
		// 1650 is the middle of 300..3000, so the bar shows 100 - 1350 * 100 / 2700 = 50.
		settings.fireworksInterval = 300 + 2700 / 2;
		saveSettings(settings);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertFalse(box(activity, R.id.sound_enable).isChecked());
		assertFalse(box(activity, R.id.random_color_checkbox).isChecked());
		assertTrue(box(activity, R.id.one_color_checkbox).isChecked());
		assertFalse(box(activity, R.id.fireworks_type_star_checkbox).isChecked());
		// autoRun is not set above, so its checked state comes from the settings' default.
		assertTrue(box(activity, R.id.auto_run_checkbox).isChecked());
		assertEquals(50, ((SeekBar) activity.findViewById(R.id.bubbles_count_seekBar)).getProgress());
		assertEquals(0xFF00FF00, swatchColor(activity));

		// Each click toggles its box: sound off to on, auto run on to off, random off to on.
		box(activity, R.id.sound_enable).performClick();
		box(activity, R.id.auto_run_checkbox).performClick();
		box(activity, R.id.random_color_checkbox).performClick();
		controller.pause();
		FireworksSettings after = savedSettings();
		assertTrue(after.sound);
		assertFalse(after.autoRun);
		assertTrue(after.randomColor);
		assertFalse(after.star);
	}

	@Test
	public void theIntervalBarIsInvertedAndClamped() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SeekBar bar = activity.findViewById(R.id.bubbles_count_seekBar);
		// resource default 1200: 100 - 900 * 100 / 2700
		assertEquals(67, bar.getProgress());
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// The bar is inverted, so full progress gives the shortest interval, 300.
		listener.onProgressChanged(bar, 100, true);
		// Calling onPause directly saves without moving the controller's lifecycle.
		activity.onPause();
		assertEquals(300, savedSettings().fireworksInterval);
		listener.onProgressChanged(bar, 0, true);
		// A change with fromUser false must be ignored, so the saved interval stays at the 3000
		// from progress 0.
		listener.onProgressChanged(bar, 40, false);
		activity.onPause();
		assertEquals(3000, savedSettings().fireworksInterval);

		FireworksSettings settings = savedSettings();
		// Unclamped, the formula gives 100 - 99700 * 100 / 2700 = -3592 and 100 - (-300 * 100 /
		// 2700) = 111; the bar must show 0 and 100.
		for (int[] intervalAndProgress : new int[][]{{100000, 0}, {0, 100}}) {
			settings.fireworksInterval = intervalAndProgress[0];
			saveSettings(settings);
			MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(intervalAndProgress[1], ((SeekBar) again.findViewById(R.id.bubbles_count_seekBar)).getProgress());
		}
	}

	@Test
	public void colourBoxesStayOppositeAndTheLastFireworkTypeStaysChecked() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// One-colour and random stay opposite: each click on one box flips the other.
		box(activity, R.id.one_color_checkbox).performClick();
		assertFalse(box(activity, R.id.random_color_checkbox).isChecked());
		box(activity, R.id.one_color_checkbox).performClick();
		assertTrue(box(activity, R.id.random_color_checkbox).isChecked());
		box(activity, R.id.random_color_checkbox).performClick();
		assertTrue(box(activity, R.id.one_color_checkbox).isChecked());

		int[] types = {R.id.fireworks_type_circle_checkbox, R.id.fireworks_type_sphere_checkbox,
				R.id.fireworks_type_star_checkbox, R.id.fireworks_type_multiexplosion_checkbox};
		// Clicking the four types in turn leaves only the last one, multi-explosion, checked.
		for (int type : types) box(activity, type).performClick();
		assertFalse(box(activity, types[0]).isChecked());
		assertFalse(box(activity, types[2]).isChecked());
		assertTrue(box(activity, types[3]).isChecked());
		controller.pause();
		assertTrue(savedSettings().multi);
	}

	/**
	 * Layout gives the picker a 240 px width, so each of its 12 columns is 20 px square. A single
	 * ACTION_DOWN picks the cell under (x, y): (90, 50) lands in column 4, row 2, and (10, 10) in
	 * column 0, row 0.
	 */
	private static int touch(ColorPicker picker, float x, float y) {
		picker.layout(0, 0, 240, 120);
		long now = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		return picker.getColor();
	}

	@Test
	public void thePickedColourPaintsTheSwatchOnOkAndCancelChangesNothing() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		int start = swatchColor(activity);
		activity.findViewById(R.id.colorpicker_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the picker itself.
		ColorPicker picker = (ColorPicker) shadowOf(dialog).getView();
		// The picker opens on the swatch's current colour.
		assertEquals(start, picker.getColor());
		int picked = touch(picker, 90, 50);
		assertNotEquals(start, picked);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The swatch is repainted only once queued main-thread work has run.
		ShadowLooper.idleMainLooper();
		assertEquals(picked, swatchColor(activity));

		// The dialog and picker from the first opening are reused below, which assumes the
		// activity shows the same dialog again.
		activity.findViewById(R.id.colorpicker_button).performClick();
		assertEquals(picked, picker.getColor());
		assertNotEquals(picked, touch(picker, 10, 10));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Cancel leaves the swatch on the colour chosen with OK.
		assertEquals(picked, swatchColor(activity));
		controller.pause();
		assertEquals(picked, savedSettings().color);
	}
}
