/*
 * Taps the top bar's children by position and checks what each opens. Rate shows the rating
 * dialog. More apps shows a dialog naming Google Play whose positive button opens the publisher
 * search. Info shows the info message. Share starts a chooser wrapping a text share. A second case
 * marks the device as in a GDPR country. There, the info dialog's negative button resets consent
 * to -1, finishes MainActivity and starts GDPRCheckActivity again.
 */
package com.caltaro.fireworks2015;

import static com.caltaro.fireworks2015.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.caltaro.fireworks2015.gdpr.GDPRCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TopBarTest {
	/**
	 * Indexes into top_bar's children in layout order; reordering the layout breaks them.
	 */
	private static final int RATE = 0, MORE_APPS = 1, INFO = 2, SHARE = 3;

	/**
	 * Returns the latest dialog; for share none is created, so the caller ignores the result.
	 */
	private static AlertDialog tap(MainActivity activity, int button) {
		((ViewGroup) activity.findViewById(R.id.top_bar)).getChildAt(button).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void rateMoreAppsInfoAndShare() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(activity.getString(R.string.rate_title), shadowOf(tap(activity, RATE)).getTitle().toString());

		AlertDialog moreApps = tap(activity, MORE_APPS);
		assertTrue(shadowOf(moreApps).getMessage().toString().contains("Google Play"));
		moreApps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("market://search?q=pub:Just4Fun", nextStarted(activity).getDataString());

		AlertDialog info = tap(activity, INFO);
		assertEquals(activity.getString(R.string.info_msg), shadowOf(info).getMessage().toString());
		// Outside a GDPR country the info dialog hides its negative button.
		assertEquals(View.GONE, info.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		tap(activity, SHARE);
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent the chooser wraps carries the subject and text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains(activity.getString(R.string.share_msg)));
		assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.caltaro.fireworks2015"));
	}

	@Test
	public void inAGdprCountryInfoResetsConsentAndRestartsAtTheConsentCheck() {
		setConsentAnswer(0);
		// commit writes synchronously, so the flag is in place before MainActivity reads it.
		prefs("shared_gdpr_info_fireworks").edit().putBoolean("shared_gdpr_info.isgdprcountry", true).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog info = tap(activity, INFO);
		info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// -1 is the value consent is reset to.
		assertEquals(-1, GDPRCheckActivity.getConsentAnswer(activity));
		assertTrue(activity.isFinishing());
		assertEquals(GDPRCheckActivity.class.getName(), startedClass(activity));
	}
}
