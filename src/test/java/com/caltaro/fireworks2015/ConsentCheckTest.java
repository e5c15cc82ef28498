/*
 * Drives GDPRCheckActivity through its country check and consent dialog, with a shadowed
 * TelephonyManager supplying the phone type and the network and SIM countries. Each test sets
 * these, launches the activity and runs the main looper. It then checks the stored answer (0
 * agreed, 1 declined, 2 not required) and whether MoPub's personal information manager allows
 * collection. It also checks that LoadingActivity is started next. A stored 0 or 1 skips the
 * dialog, while a stored 2 is asked again inside the EU.
 */
package com.caltaro.fireworks2015;

import static com.caltaro.fireworks2015.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.caltaro.fireworks2015.gdpr.ConsentDialog;
import com.caltaro.fireworks2015.gdpr.GDPRCheckActivity;
import com.mopub.common.MoPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ConsentCheckTest {

	private static void phone(int type, String network, String sim) {
		ShadowTelephonyManager phone = shadowOf(app().getSystemService(TelephonyManager.class));
		phone.setPhoneType(type);
		phone.setNetworkCountryIso(network);
		phone.setSimCountryIso(sim);
	}

	private static GDPRCheckActivity launch() {
		// setup runs create, start and resume; idling then runs what the activity posted, such as
		// showing the dialog or starting LoadingActivity.
		GDPRCheckActivity activity = Robolectric.buildActivity(GDPRCheckActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static void assertLoadingStarted(GDPRCheckActivity activity) {
		assertEquals(LoadingActivity.class.getName(), startedClass(activity));
	}

	@Test
	public void inTheEuTheDialogAsksAndAgreeStoresZeroThenLoads() {
		// Upper-case network country with an American SIM; on a GSM phone the network country
		// decides, so this counts as in the EU.
		phone(TelephonyManager.PHONE_TYPE_GSM, "DE", "us");
		GDPRCheckActivity activity = launch();
		ConsentDialog dialog = (ConsentDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_btn_ok).performClick();
		// The answer is stored as soon as OK is clicked.
		assertEquals(0, GDPRCheckActivity.getConsentAnswer(activity));
		assertTrue(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
		assertTrue(GDPRCheckActivity.isGdprCountry(activity));
		assertLoadingStarted(activity);
	}

	@Test
	public void disagreeStoresOne() {
		phone(TelephonyManager.PHONE_TYPE_GSM, "fr", "");
		GDPRCheckActivity activity = launch();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
		assertEquals(1, GDPRCheckActivity.getConsentAnswer(activity));
		assertFalse(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
		assertLoadingStarted(activity);
	}

	@Test
	public void outsideTheEuItStoresTwoAndRotatesTheLoadingTexts() throws Exception {
		// The German SIM is ignored on a GSM phone, so the "us" network keeps the dialog away.
		phone(TelephonyManager.PHONE_TYPE_GSM, "us", "de");
		GDPRCheckActivity activity = Robolectric.buildActivity(GDPRCheckActivity.class).setup().get();
		// Not launch(): here the outcome comes from a timer, so the test waits 600 ms of real time
		// before idling.
		waitAndIdle(600);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, GDPRCheckActivity.getConsentAnswer(activity));
		assertLoadingStarted(activity);
		// The first text must still be shown, and after another 500 ms it must have moved on.
		String[] texts = activity.getResources().getStringArray(R.array.loading_txt);
		TextView text = activity.findViewById(R.id.txt_loading_gdpr);
		assertEquals(texts[0], text.getText().toString());
		waitAndIdle(500);
		assertNotEquals(texts[0], text.getText().toString());
	}

	@Test
	public void aStoredAnswerGoesStraightOnButANotRequiredOneAsksAgainInTheEu() {
		phone(TelephonyManager.PHONE_TYPE_GSM, "it", "");
		// Answers 0 and 1 are each taken as final, so neither shows the dialog and both are kept
		// unchanged.
		for (int answer : new int[]{0, 1}) {
			setConsentAnswer(answer);
			GDPRCheckActivity activity = launch();
			assertNull(ShadowDialog.getLatestDialog());
			assertEquals(answer, GDPRCheckActivity.getConsentAnswer(activity));
			assertLoadingStarted(activity);
		}
		setConsentAnswer(2);
		launch();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void gsmPhonesTakeTheNetworkCountryAndCdmaPhonesTheSim() {
		phone(TelephonyManager.PHONE_TYPE_GSM, "AT", "us");
		// The network country comes back lower-cased.
		assertEquals("at", GDPRCheckActivity.getSimOrNetworkCountry(app()));
		phone(TelephonyManager.PHONE_TYPE_GSM, "", "at");
		// An empty network country on GSM gives null even with a SIM country; there is no
		// fallback.
		assertNull(GDPRCheckActivity.getSimOrNetworkCountry(app()));
		phone(TelephonyManager.PHONE_TYPE_CDMA, "us", "BE");
		// A CDMA phone takes the SIM country instead, also lower-cased.
		assertEquals("be", GDPRCheckActivity.getSimOrNetworkCountry(app()));
	}

	@Test
	public void backDoesNothingWhileTheCheckRuns() {
		phone(TelephonyManager.PHONE_TYPE_GSM, "de", "");
		GDPRCheckActivity activity = launch();
		// Back while the dialog is up must neither finish the activity nor dismiss the dialog.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
