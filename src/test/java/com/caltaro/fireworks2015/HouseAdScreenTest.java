/*
 * Tests the house interstitial. HouseAdInterstitial loads, then shows by starting
 * HouseAds_InterstitialActivity. That activity picks the next backup ad whose app is not
 * installed. The listener set on the interstitial hears loaded, shown, clicked and dismissed, in
 * that order. A second test checks that a destroyed MainActivity's interstitial ignores the local
 * broadcast that carries these events.
 */
package com.caltaro.fireworks2015;

import static com.caltaro.fireworks2015.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.caltaro.fireworks2015.houseads.HouseAdInterstitial;
import com.caltaro.fireworks2015.houseads.HouseAds_InterstitialActivity;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HouseAdScreenTest {
	/**
	 * Listener callbacks, in the order they arrive.
	 */
	private final List<String> events = new ArrayList<>();

	private final HouseAdInterstitial.InterstitialListener recorder = new HouseAdInterstitial.InterstitialListener() {
		public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) { events.add("failed"); }
		public void onInterstitialShown(MoPubInterstitial interstitial) { events.add("shown"); }
		public void onInterstitialClicked(MoPubInterstitial interstitial) { events.add("clicked"); }
		public void onInterstitialLoaded(MoPubInterstitial interstitial) { events.add("loaded"); }
		public void onInterstitialDismissed(MoPubInterstitial interstitial) { events.add("dismissed"); }
	};

	@Test
	public void showsTheNextAdNotInstalledAndReportsShownClickedAndDismissed() {
		String[] packages = app().getResources().getStringArray(R.array.loading_backupad_packages);
		// Consent declined, yet the house ad still loads and shows.
		setConsentAnswer(1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		HouseAdInterstitial interstitial = new HouseAdInterstitial(main, "unit");
		interstitial.setInterstitialListener(recorder);
		interstitial.load();
		assertTrue(interstitial.isReady());
		interstitial.show();
		// The Intent that show() started, used below to build the ad screen by hand.
		Intent intent = nextStarted(main);

		// Pointing at the last ad, whose app is installed, makes the pick skip it and wrap to ad
		// 0; the index stored after it becomes 1.
		BackupAdStore.setBackupAdIndex(main, packages.length - 1);
		install(packages[packages.length - 1]);
		HouseAds_InterstitialActivity house = Robolectric.buildActivity(HouseAds_InterstitialActivity.class, intent).setup().get();
		assertEquals(drawable("backup_ad_0"), shownDrawable(house.findViewById(R.id.iv_backup_ad)));
		assertEquals(1, BackupAdStore.getBackupAdIndex(main));
		assertCloseButtonOnTheAd(house, 0);

		house.findViewById(R.id.iv_backup_ad).performClick();
		// Clicking the ad opens ad 0's store page.
		assertEquals(storePage(packages[0]), nextStarted(house).getDataString());
		house.findViewById(R.id.image_closebutton).performClick();
		assertTrue(house.isFinishing());
		// Lets the posted broadcasts reach the listener before the events are compared.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("loaded", "shown", "clicked", "dismissed"), events);
	}

	@Test
	public void aDestroyedSettingsScreenNoLongerHearsTheHouseAd() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The field is private, so it is reached by reflection.
		Field interstitialAd = MainActivity.class.getDeclaredField("interstitialAd");
		interstitialAd.setAccessible(true);
		((HouseAdInterstitial) interstitialAd.get(controller.get())).setInterstitialListener(recorder);
		controller.pause().stop().destroy();
		// Sends a message on the channel the interstitial listens on; after destroy nothing should
		// record it.
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("Broadcast_interstitial_listener").putExtra("msg", 2));
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(), events);
	}
}
