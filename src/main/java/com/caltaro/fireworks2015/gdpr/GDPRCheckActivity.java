/*
 * Decides at launch whether a GDPR consent prompt is needed, records that decision and the consent
 * answer in the shared_gdpr_info_fireworks preferences, then hands off to LoadingActivity.
 * onCreate first guesses the country from telephony data and then initializes the MoPub SDK.
 * Whichever comes first, the SDK's initialization callback or a 5-second timer, decides the path,
 * and the SDK's gdprApplies answer overrides the guess when it is known. In a GDPR country the
 * dialog is shown only when no real answer is stored; elsewhere answer 2 is saved. Answers are 0
 * agree, 1 decline, 2 not required and -1 none.
 */
package com.caltaro.fireworks2015.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.caltaro.fireworks2015.DebugLog;
import com.caltaro.fireworks2015.LoadingActivity;
import com.caltaro.fireworks2015.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GDPRCheckActivity extends Activity implements ConsentListener {

    /**
     * Static so that the static showConsentDialog can hold it; onDestroy clears it.
     */
    private static ConsentDialog dialog;

    /**
     * Both fields are written by the timer thread as well as the main thread, and once
     * mopubTimedOut is true, onMopubReady does nothing.
     */
    boolean isGdprCountry = false, mopubTimedOut = false;
    Timer mopubTimeout, rotationTimer;
    String [] loadingTexts;
    TextView loadingText;

    class MopubTimeoutTask extends TimerTask
    {
        @Override
        public void run() {
            DebugLog.logDebug("Initializing mopub timeout... We are not checking gdpr country from mopub.");
            // Set before acting, so an SDK callback that arrives after this point returns early
            // instead of running the flow again.
            mopubTimedOut = true;
            if (isGdprCountry)
            {
                handleGdprConsent();
            }else
                skipGdprConsent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdprcheck);

        loadingTexts = getResources().getStringArray(R.array.loading_txt);
        loadingText = (TextView) findViewById(R.id.txt_loading_gdpr);

        isGdprCountry = checkGdprCountry ();
        // Saved right away so that isGdprCountry(Context) has the telephony guess even if the SDK
        // never answers.
        saveIsGdprCountry(this, isGdprCountry);
        DebugLog.logDebug("Are we are in GDPR country?=" + isGdprCountry);
        initMopub();
    }

    private void initMopub ()
    {
        if (!MoPub.isSdkInitialized())
        {
            DebugLog.logDebug("Initializing mopub...");
            MoPub.initializeSdk(this, new SdkConfiguration.Builder(getString(R.string.mopub_interstitial_phone_id))
                    .withLegitimateInterestAllowed(false).build(), new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    onMopubReady();
                }
            });
            mopubTimeout = new Timer();
            // If the SDK has not finished within 5000 ms, MopubTimeoutTask decides from the
            // telephony guess alone; it runs on the Timer's own thread, not the main thread.
            mopubTimeout.schedule(new MopubTimeoutTask(), 5000L);
        }else {
            DebugLog.logDebug("Mopub already initialized.");
            onMopubReady();
        }
    }

    private void skipGdprConsent ()
    {
        // 2: consent not required outside GDPR countries
        saveConsentAnswer(this, 2);
        continueToApp();
    }

    private void onMopubReady ()
    {
        if (mopubTimedOut)
            return;
        if (mopubTimeout != null)
            mopubTimeout.cancel();
        PersonalInfoManager mpm = MoPub.getPersonalInformationManager();
        // gdprApplies returns a Boolean, and null means the SDK does not know, so the telephony
        // guess is kept.
        if (mpm.gdprApplies() != null)
        {
            boolean mopubGdpr = mpm.gdprApplies();
            DebugLog.logDebug("Are we are in GDPR country by Mopub? " + mopubGdpr);
            isGdprCountry = mopubGdpr;
            saveIsGdprCountry(this, isGdprCountry);
        }
        if (isGdprCountry)
        {
            handleGdprConsent();
       }else {
            skipGdprConsent();
        }
    }

    private void handleGdprConsent ()
    {
        DebugLog.logDebug("We are in GDPR country for sure! Cheecking consent=" + getConsentAnswer(this));
        // For example, a user first seen outside the GDPR area has 2 stored; if a later launch
        // finds a GDPR country, 2 is treated like no answer and the dialog appears.
        int ans =  getConsentAnswer(this);
        // ask again when there is no answer yet or consent was skipped before
        if (ans != -1 &&
                ans != 2)
        {
            continueToApp();
            return;
        }
        // This can be reached from the timer thread, so the variant that posts to the UI thread
        // when needed is used; its buttons call back into onConsentAnswer.
        showConsentDialogSafely (this, this );
    }

    @Override
    public void onConsentAnswer(int answer) {
        // The answer is stored before the SDK is told and before leaving, so hasConsent sees the
        // choice on its next call.
        saveConsentAnswer(this, answer);
        PersonalInfoManager mpm = MoPub.getPersonalInformationManager();
        // Agreeing (0) grants consent in the ad SDK; declining revokes it.
        if (mpm != null && answer == 0)
            mpm.grantConsent();
        else if (mpm != null)
            mpm.revokeConsent();

        continueToApp();
    }

    // ================================================== COUNTRY DETECTION ===========================================

    private static final String[] EU_COUNTRIES = {"at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie",
            "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb"};

    private boolean checkGdprCountry ()
     {
         // The country is a lowercase two-letter ISO code or null, and null counts as outside the
         // list.
         String country = getSimOrNetworkCountry (GDPRCheckActivity.this);
         if (country != null)
         {
             // The match is exact against the lowercase list: a network code "DE" arrives as "de"
             // and matches, while "us" matches nothing and gives false.
             for (int i = 0; i < EU_COUNTRIES.length; i++)
                 if (country.compareTo(EU_COUNTRIES[i]) == 0)
                     return true;
         }
         return false;
     }

    private static void showConsentDialog (final Activity activity, final ConsentListener listener)
    {
        dialog = new ConsentDialog(activity);
        dialog.setPositiveButton(activity.getString(R.string.gdpr_dialog_button_agree), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConsentAnswer(0);
            }
        });
        dialog.setNegativeButton(activity.getString(R.string.gdpr_dialog_button_disagree), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConsentAnswer(1);

            }
        });
        dialog.setMessages(activity.getString(R.string.gdpr_consent_msg), activity.getString(R.string.gdpr_consent_decline_msg));
        DebugLog.logDebug("GDPR dialog show...");
        // If the activity is finishing, the dialog is built but not shown, so no answer arrives
        // and the listener is not called.
        if (!activity.isFinishing())
            dialog.show();

    }

    public static void showConsentDialogSafely (final Activity activity, final ConsentListener listener)
    {
        // Dialogs must be created and shown on the main thread, so from any other thread, such as
        // the timeout Timer, the work is posted with runOnUiThread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Current Thread is Main Thread.
            showConsentDialog(activity, listener);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConsentDialog(activity, listener);
                }
            });
        }
        // This log runs immediately, so when the work is posted it is written before the dialog is
        // built.
        DebugLog.logDebug("Building GDPR dialog...");
    }

    public static String getSimOrNetworkCountry(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();

            // Non-CDMA devices use only the registered network's country and CDMA devices only the
            // SIM's. In either case a value that is not exactly two characters, or any exception,
            // gives null.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // non-cdma devices
                final String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country
                    DebugLog.logDebug("User country by networkCountry=" + networkCountry.toLowerCase(Locale.US));
                    return networkCountry.toLowerCase(Locale.US);
                }
            } else { // cdma devices
                if (simCountry != null && simCountry.length() == 2) { // sim country
                    DebugLog.logDebug("User country by simCountry=" + simCountry.toLowerCase(Locale.US));
                    return simCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) { }

        return null;
    }

    public static void resetConsent (Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("shared_gdpr_info_fireworks", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // -1 is the no-answer value, so the next handleGdprConsent in a GDPR country shows the
        // dialog again; the GDPR-country flag is left as it is.
        editor.putInt("shared_gdpr_info.consentAnswer", -1);
        editor.commit();
    }

    public static boolean hasConsent (Context ctx)
     {
         int answer = getConsentAnswer(ctx);
         // Consent counts as given when the user agreed (0) or when none was needed (2); declined
         // (1) and no answer (-1) give false.
         return (answer == 0 || answer == 2);
     }

     public static boolean isGdprCountry (Context ctx)
     {
         SharedPreferences pref = ctx.getSharedPreferences("shared_gdpr_info_fireworks", Context.MODE_PRIVATE);
         // Defaults to false when nothing has been saved yet.
         return pref.getBoolean("shared_gdpr_info.isgdprcountry", false);
     }

    private void continueToApp()
    {
        DebugLog.logDebug("continuing to app...");
        Intent intent = new Intent(this, LoadingActivity.class);
        // NEW_TASK with CLEAR_TASK removes this activity and any others in the task, so back from
        // LoadingActivity cannot return to the check.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);
    }

    public static int getConsentAnswer (Context ctx)
    {
        SharedPreferences pref = ctx.getSharedPreferences("shared_gdpr_info_fireworks", Context.MODE_PRIVATE);
        DebugLog.logDebug("Getting from memory consent answer=" + ConsentAnswer.describe(pref.getInt("shared_gdpr_info.consentAnswer", -1)));
        // Returns -1 when nothing has been saved, which handleGdprConsent reads as no answer.
        return pref.getInt("shared_gdpr_info.consentAnswer", -1);
    }

    private void saveIsGdprCountry (Context ctx, boolean forGdpr)
    {
        SharedPreferences pref = ctx.getSharedPreferences("shared_gdpr_info_fireworks", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("shared_gdpr_info.isgdprcountry", forGdpr);
        ed.commit();
    }
    private void saveConsentAnswer (Context ctx, int answer)
    {
        SharedPreferences pref = ctx.getSharedPreferences("shared_gdpr_info_fireworks", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("shared_gdpr_info.consentAnswer", answer);
        ed.putLong("shared_gdpr_info.consentAnswer_time", System.currentTimeMillis());
        DebugLog.logDebug("Saving in memory consent answer=" + ConsentAnswer.describe(answer));
        // commit writes synchronously, so the value is stored before continueToApp starts the next
        // activity.
        ed.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mopubTimeout != null)
            mopubTimeout.cancel();
        mopubTimeout = null;
        // Clearing the static reference stops it from holding this activity's dialog after
        // destruction.
        dialog = null;
    }

    @Override
    public void onBackPressed() {
        // back is ignored while the consent check runs
    }

    @Override
    protected void onStart() {
        super.onStart();
        rotationTimer = new Timer();
        // Starts after 500 ms and repeats every 500 ms. A cancelled Timer cannot be rescheduled,
        // so each onStart makes a new one, which onStop cancels.
        rotationTimer.schedule(new RotatingTextTask(), 500, 500);
    }

    class RotatingTextTask extends TimerTask
    {
        private int index = -1;
        @Override
        public void run()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Incremented on the UI thread and wrapped to 0 past the end: with three texts
                    // the view shows entries 0, 1, 2, 0, 1 and so on.
                    index++;
                    if (index > loadingTexts.length - 1)
                        index = 0;
                    loadingText.setText(loadingTexts[index]);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        if (rotationTimer != null)
            rotationTimer.cancel();
        super.onStop();
    }
}
