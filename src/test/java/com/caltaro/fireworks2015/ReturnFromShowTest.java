/*
 * Checks what MainActivity does when the user comes back from the fireworks show. It taps Start,
 * hands a cancelled result back for the show's intent and resumes, then inspects the rating dialog
 * and whichever ad activity was started. A plain pause and resume shows no prompt. After the
 * negative button, the prompt returns only once lastPromptTime is more than a minute old. After
 * Rate, it never returns.
 */
package com.caltaro.fireworks2015;

import static com.caltaro.fireworks2015.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.caltaro.fireworks2015.houseads.HouseAds_InterstitialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ReturnFromShowTest {
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	/**
	 * The consent answer is stored before setup so MainActivity reads it while starting; the
	 * controller is kept so the tests can drive pause and resume.
	 */
	private void open(int consentAnswer) {
		setConsentAnswer(consentAnswer);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	/** Start, then Back from the show: the result comes before the settings screen resumes. */
	private AlertDialog startAndReturn() {
		main.findViewById(R.id.button_start).performClick();
		// The intent Start launched is handed back so receiveResult can match it to its request.
		Intent show = nextStarted(main);
		controller.pause();
		shadowOf(main).receiveResult(show, Activity.RESULT_CANCELED, null);
		controller.resume();
		ShadowLooper.idleMainLooper();
		// This is the latest dialog ever created. When no new prompt appears, it is the earlier,
		// dismissed one, so callers check isShowing rather than null.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void withConsentDeclinedTheHouseAdShowsAndRateOpensTheStorePageOnce() {
		open(1);
		AlertDialog rating = startAndReturn();
		assertEquals(HouseAds_InterstitialActivity.class.getName(), startedClass(main));
		assertTrue(rating.isShowing());
		assertEquals(main.getString(R.string.rate_title), shadowOf(rating).getTitle().toString());

		rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(storePage("com.caltaro.fireworks2015"), nextStarted(main).getDataString());
		assertTrue(savedSettings().rated);
		assertFalse(startAndReturn().isShowing());
	}

	@Test
	public void laterAsksAgainOnlyAfterAMinuteAndANetworkAdThatIsNotReadyShowsNothing() throws Exception {
		open(0);
		controller.pause().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AlertDialog rating = startAndReturn();
		// The network ad never becomes ready, so nothing is started after the show.
		assertNull(nextStarted(main));
		assertTrue(rating.isShowing());
		rating.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(startAndReturn().isShowing());

		// Setting the private lastPromptTime 61000 ms back, just past a minute, avoids waiting in
		// real time.
		Field lastPromptTime = MainActivity.class.getDeclaredField("lastPromptTime");
		lastPromptTime.setAccessible(true);
		lastPromptTime.setLong(main, System.currentTimeMillis() - 61000);
		assertTrue(startAndReturn().isShowing());
	}
}
