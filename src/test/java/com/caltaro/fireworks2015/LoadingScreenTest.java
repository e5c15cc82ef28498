/*
 * Covers LoadingActivity. First it shows a tip. After the configured minimum time it shows the
 * backup ad of the next app that is not installed. Clicking the ad opens its store page. The close
 * button and Back both lead to MainActivity. Tips advance through rotateTip, which keeps its
 * position between calls.
 */
package com.caltaro.fireworks2015;

import static com.caltaro.fireworks2015.AppTestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest {
	private final String[] packages = app().getResources().getStringArray(R.array.loading_backupad_packages);
	/**
	 * Minimum time in milliseconds that the loading screen waits before the backup ad.
	 */
	private final int minTime = app().getResources().getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading);

	private LoadingActivity waitForBackUpAd(LoadingActivity activity) throws Exception {
		// 500 ms of slack on top of the minimum, then the posted work is run.
		waitAndIdle(minTime + 500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.view_backUp).getVisibility());
		return activity;
	}

	@Test
	public void showsATipThenTheBackupAdOnWhichTheButtonsLead() throws Exception {
		setConsentAnswer(2);
		LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		String[] tips = activity.getResources().getStringArray(R.array.loading_tips);
		assertEquals(tips[0], ((TextView) activity.findViewById(R.id.txt_tip)).getText().toString());
		// Back during the wait starts nothing, and the ad stays hidden.
		activity.onBackPressed();
		assertNull(nextStarted(activity));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.view_backUp).getVisibility());

		waitForBackUpAd(activity);
		ImageView ad = activity.findViewById(R.id.iv_backup_ad);
		assertEquals(drawable("backup_ad_0"), shownDrawable(ad));
		assertEquals(1, BackupAdStore.getBackupAdIndex(activity));

		assertCloseButtonOnTheAd(activity, 0);
		View button = activity.findViewById(R.id.image_closebutton);

		ad.performClick();
		assertEquals(storePage(packages[0]), nextStarted(activity).getDataString());
		button.performClick();
		assertEquals(MainActivity.class.getName(), startedClass(activity));
		// Back once the ad shows also goes to MainActivity.
		activity.onBackPressed();
		assertEquals(MainActivity.class.getName(), startedClass(activity));
	}

	@Test
	public void declinedConsentStillShowsTheBackupAdSkippingInstalledAppsAndWrapping() throws Exception {
		setConsentAnswer(1);
		// Last and first apps installed: the pick from the last index skips it, wraps, skips 0,
		// shows ad 1 and stores 2.
		BackupAdStore.setBackupAdIndex(app(), packages.length - 1);
		install(packages[packages.length - 1]);
		install(packages[0]);
		LoadingActivity activity = waitForBackUpAd(Robolectric.buildActivity(LoadingActivity.class).setup().get());
		assertEquals(drawable("backup_ad_1"), shownDrawable(activity.findViewById(R.id.iv_backup_ad)));
		assertEquals(2, BackupAdStore.getBackupAdIndex(activity));
	}

	@Test
	public void leavingWhileWaitingOpensTheSettingsScreenOnReturn() {
		setConsentAnswer(2);
		ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
		// Leaving and coming back while waiting starts MainActivity instead of the ad.
		controller.pause().resume();
		assertEquals(MainActivity.class.getName(), startedClass(controller.get()));
	}

	@Test
	public void theTipAdvancesOnEachLaunchAndWraps() {
		int[] shown = new int[5];
		// With 4 tips the shown index runs 0, 1, 2, 3 and wraps to 0.
		for (int i = 0; i < shown.length; i++) shown[i] = LoadingActivity.rotateTip(app(), 4);
		assertArrayEquals(new int[]{0, 1, 2, 3, 0}, shown);
		// The position carries over between calls: after the loop it is 1, which comes back once
		// even for a count of 1, and then wraps to 0.
		assertEquals(1, LoadingActivity.rotateTip(app(), 1));
		assertEquals(0, LoadingActivity.rotateTip(app(), 1));
	}
}
