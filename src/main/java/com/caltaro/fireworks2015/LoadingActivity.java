/*
 * Runs a loading screen that cycles loading text and shows one rotating tip while it tries to load
 * a MoPub interstitial, then shows either that interstitial or a local house ad image before
 * opening MainActivity. Timer tasks (minimum wait, maximum wait, fallback) and the ad listener
 * callbacks race to decide what is shown, sharing the resumed, awaitingAd and backUpShown flags.
 * Timer tasks run on timer threads, so every UI change is posted with runOnUiThread and skipped
 * while the activity is paused. onPause and onResume send the user straight to MainActivity if
 * they leave before any ad appears.
 */
package com.caltaro.fireworks2015;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.caltaro.fireworks2015.gdpr.GDPRCheckActivity;
import com.caltaro.fireworks2015.houseads.HouseAds_InterstitialActivity;
import com.caltaro.fireworks2015.promo.AdUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {

    /**
     * Stays null when ads are disabled, so every use outside the ad callbacks checks it first.
     */
    private MoPubInterstitial interstitial;
    private AdUtils adUtils;
    private boolean resumed;
    /**
     * Set when the activity is paused while still waiting for an ad; the next onResume then skips
     * straight to MainActivity.
     */
    private boolean returnToMain;
    /**
     * Index shared by backUpPackages, backUpPackagesSamsung, the drawable name suffix and
     * bannerPositionRatios, so those must line up entry for entry.
     */
    private int backUpIndex;
    private View backUpView;
    private long startTime;

    int dotsChangeTime;
    String[] loadingTexts;
    String[] tips;
    String[] backUpPackages;
    String[] backUpPackagesSamsung;
    private TextView loadingText;
    private TextView tipText;
    private Resources resources;

    Timer maxWaitTimer;
    Timer minWaitTimer;
    Timer fallbackTimer;
    Timer dotsTimer;

    boolean backUpShown;
    /**
     * True until an interstitial or backup ad is shown; onPause reads it to tell leaving during
     * loading apart from being covered by an ad.
     */
    boolean awaitingAd = true;
    int maxDisplayTime;
    int minDisplayTime;
    private boolean noAds;
    boolean isTablet = false;
    /**
     * Set when the interstitial should load but the SDK was not yet initialized; the
     * initialization listener then performs the load.
     */
    boolean interstitialWanted = false;

    /**
     * Cached left, top, width and height of the backup ad view; Integer.MIN_VALUE marks them as
     * not yet measured.
     */
    private int[] backUpBounds = new int[]{Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE,
            Integer.MIN_VALUE};

    private void goToMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        // Clearing the task removes this loading screen from the back stack, so back from
        // MainActivity does not return here.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainIntent);
    }

    /**
     * Returns the stored tip index and advances it for the next launch.
     */
    public static final int rotateTip(Context context, int maxTips) {
        // The tip counter is stored across launches, so each launch shows the next tip.
        SharedPreferences shared = context.getSharedPreferences("fireworks2018.shared.name", Context.MODE_PRIVATE);
        int counter = shared.getInt("fireworks2018.tip.counter", 0);
        // Wraps to 0 after the last tip, e.g. maxTips 3: 0 gives 1, 1 gives 2, 2 gives 0.
        int next = (counter + 1 <= maxTips - 1) ? counter + 1 : 0;
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt("fireworks2018.tip.counter", next);
        // commit writes synchronously, so the advanced counter is stored before the caller uses
        // the returned one.
        editor.commit();
        return counter;
    }

    private void scheduleBackUpFallback(long timerDuration) {
        if (fallbackTimer == null) {
            fallbackTimer = new Timer();
        } else {
            fallbackTimer.cancel();
        }
        // The task runs once, after timerDuration milliseconds, on the timer's own thread.
        fallbackTimer.schedule(new BackUpFallbackTask(), timerDuration);
    }

    private void positionCloseButton(ImageView ad, ImageView button, Rect bounds) {
        int backUpAdLeft = ad.getLeft();
        int backUpAdTop = ad.getTop();
        // Falls back to the cached size when the view has no bitmap yet, so an unmeasured view
        // leaves the bounds unchanged and the block below is skipped.
        int adWidth = backUpBounds[2];
        int adHeight = backUpBounds[3];
        if (((ad.getDrawable() != null) &&
                (((BitmapDrawable) ad.getDrawable()).getBitmap() != null))) {
            adWidth = ad.getWidth();
            adHeight = ad.getHeight();

        }

        // Recomputes only when the measured size changed; the MIN_VALUE start values make the
        // first measured call always recompute.
        if (!((backUpBounds[2] == adWidth) &&
                (backUpBounds[3] == adHeight))) {
            backUpBounds[0] = backUpAdLeft;
            backUpBounds[1] = backUpAdTop;
            backUpBounds[2] = adWidth;
            backUpBounds[3] = adHeight;

            // Ratios of view size to the source image size from getImageBounds; the smaller ratio
            // is the scale the fitted image uses.
            float widthRatio = (float)backUpBounds[2] / (float)bounds.width();
            float heightRatio = (float)backUpBounds[3] / (float)bounds.height();

            int paddingX = 0;
            int paddingY = 0;
            float scaledW = adWidth;
            float scaledH = adHeight;

            // The image is letterboxed inside the view; padding is half the unused space on the
            // constrained axis. Example: view 1000x1000, image 500x250, widthRatio 2 > heightRatio
            // 4 is false, so width fills: scaledH = 2*250 = 500 and paddingY = 250.
            if (widthRatio < heightRatio) {
                scaledH = widthRatio*bounds.height();
                paddingY = (int) ((backUpBounds[3] - scaledH) / 2f);
            } else if (widthRatio > heightRatio) {
                scaledW = heightRatio* bounds.width();
                paddingX = (int) ((backUpBounds[2] - scaledW) / 2f);
            }

            RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) button.getLayoutParams();
            // Centres the button on a point given as fractions of the scaled image, e.g. x
            // fraction 0.9 with the example above gives 100 + left + 360 minus half the button
            // width.
            lp.leftMargin = paddingX + backUpBounds[0] +
                    (int) (scaledW *
                            HouseAds_InterstitialActivity.bannerPositionRatios[backUpIndex][0])
                    - lp.width / 2;

            lp.topMargin = paddingY + backUpBounds[1] +
                    (int) (scaledH *
                            HouseAds_InterstitialActivity
                                    .bannerPositionRatios[backUpIndex][1])
                    - lp.height / 2;

            // Keeps the button inside its parent; the check against 0 runs last, so a button wider
            // than the parent is pinned to the left edge.
            if (lp.leftMargin + lp.width > ((View) button.getParent()).getWidth()) {
                lp.leftMargin = ((View) button.getParent()).getWidth() - lp.width;
            }
            if (lp.leftMargin < 0) {
                lp.leftMargin = 0;
            }

            if (lp.topMargin + lp.height > ((View) button.getParent()).getHeight()) {
                lp.topMargin = ((View) button.getParent()).getHeight() - lp.height;
            }
            if (lp.topMargin < 0) {
                lp.topMargin = 0;
            }

            button.setLayoutParams(lp);
        }
    }

    private void initMoPub() {
        interstitialWanted = false;
        // Initialization only starts when the SDK is not yet up; otherwise onCreate loads the
        // interstitial directly.
        if ((!MoPub.isSdkInitialized())) {
            MoPub.initializeSdk(this, new SdkConfiguration.Builder(
                            getString(R.string.mopub_interstitial_phone_id))
                            .build(),
                    new SdkInitializationListener() {
                        @Override
                        public void onInitializationFinished() {
                            // Clearing the flag before loading ensures the listener loads at most
                            // once per request.
                            if (interstitialWanted) {
                                interstitialWanted = false;
                                interstitial.load();
                            }
                        }
                    });
        }
    }

    private void showBackUpAd() {
        // backUpShown makes this run only once, whichever timer or callback calls it first.
        if (!backUpShown) {
            // A ready interstitial is preferred over the house ad even at this late point.
            if ((interstitial != null) && (interstitial.isReady())) {
                showInterstitial();
            } else {
                backUpShown = true;

                backUpIndex = BackupAdStore.getBackupAdIndex(this);
                // Allows at most length-1 skips, so if every app is installed the loop still ends
                // on a valid index.
                int failSafe = backUpPackages.length - 1;
                //Skip backup ads for apps that are already installed
                while ((AdUtils.isAppInstalled(backUpPackages[backUpIndex], this)) &&
                        (failSafe > 0)) {
                    failSafe--;
                    backUpIndex++;
                    // Wraps around, e.g. with 4 packages and stored index 3 installed, the next
                    // candidate is 0.
                    if (backUpIndex > (backUpPackages.length-1)) {
                        backUpIndex = 0;
                    }
                }

                ImageView im = (ImageView)backUpView.findViewById(R.id.iv_backup_ad);
                // Drawable names are the configured prefix followed by the chosen index.
                int resourceId = resources.getIdentifier(
                        resources.getString(R.string.loadingScreen_backupad_res_prefix) + backUpIndex,
                        "drawable", getPackageName());
                im.setImageResource(resourceId);

                int newNextIndex = backUpIndex + 1;
                if (newNextIndex > backUpPackages.length - 1) {
                    newNextIndex =  0;
                }
                // Stores the index after the one shown so the next launch starts with a different
                // house ad.
                BackupAdStore.setBackupAdIndex(this, newNextIndex);

                positionCloseButton(im, (ImageView) findViewById(R.id.image_closebutton),
                        AdUtils.getImageBounds(this, resourceId));
                backUpView.setVisibility(View.VISIBLE);
            }
            awaitingAd = false;
        }
    }

    private void showInterstitial() {
        interstitial.show();
        awaitingAd = false;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while loading; only the backup ad screen lets it leave to MainActivity.
        if (backUpShown) {
            goToMain();
        }
    }

    public void onClickBackUpAd(View v) {
        // Uses the same index into both package arrays, so the Samsung array must be at least as
        // long as backUpPackages.
        adUtils.openStore(this, backUpPackages[backUpIndex], backUpPackagesSamsung[backUpIndex]);
    }

    public void onClickExitBackUpAd(View v) {
        goToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // Called before the interstitial exists; its listener only touches the interstitial once
        // onCreate has set interstitialWanted.
        initMoPub();
        resources = getResources();
        adUtils = AdUtils.getInstance(this);
        // Chooses which MoPub ad unit id to request below.
        isTablet = MainActivity.getScreenWidth(this) >= 600;
        if ((!AdUtils.isAdEnabled(this)) ||
                (GDPRCheckActivity.getConsentAnswer(this) == 1)) {
            //No ads when ads are disabled or the consent answer is 1.
            noAds =  true;
        }
        if (!noAds) {
            interstitial = new MoPubInterstitial(this,
                    resources.getString(isTablet ? R.string.mopub_interstitial_tablet_id :
                            R.string.mopub_interstitial_phone_id));
            interstitial.setInterstitialAdListener(this);
            // API 17 is the only level where a failing load is caught.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (MoPub.isSdkInitialized()) {
                    //On API 17 a failing load disables ads instead of crashing.
                    try {
                        interstitial.load();
                    } catch (Throwable t) {
                        noAds =  true;
                    }
                } else {
                    interstitialWanted = true;
                }
            } else if (MoPub.isSdkInitialized()) {
                interstitial.load();
            } else {
                interstitialWanted = true;
            }
        }
        backUpView = findViewById(R.id.view_backUp);
        loadingTexts = resources.getStringArray(R.array.loading_txt);
        tips = resources.getStringArray(R.array.loading_tips);
        backUpPackages = resources.getStringArray(R.array.loading_backupad_packages);
        backUpPackagesSamsung =
                resources.getStringArray(R.array.loading_backupad_packages_samsung);
        dotsChangeTime = resources.getInteger(R.integer.loadingScreen_DotsChangeTimeInMs);
        maxDisplayTime = resources.getInteger(R.integer.loadingScreen_MaxTimeToDiplayLoading);
        minDisplayTime = resources.getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading);

        loadingText = (TextView) findViewById(R.id.txt_loading);
        tipText = (TextView) findViewById(R.id.txt_tip);
        // rotateTip returns a value in 0..tips.length-1 while the stored counter stays below
        // tips.length.
        tipText.setText(tips[rotateTip(this, tips.length)]);

        // startTime is set only on the ads path, which is the only path whose ad callbacks use it.
        if (noAds) {
            //Without ads, show the backup ad after the minimum display time.
            scheduleBackUpFallback(minDisplayTime);
        } else {
            //Show the backup ad if no interstitial arrives within the maximum display time.
            maxWaitTimer = new Timer();
            maxWaitTimer.schedule(new MaxWaitTask(), maxDisplayTime);

            startTime = System.currentTimeMillis();
        }
        awaitingAd = true;
    }

    @Override
    protected void onDestroy() {
        // dotsTimer is not cancelled here because onStop already cancels it.
        if (maxWaitTimer != null) {
            maxWaitTimer.cancel();
        }
        if (fallbackTimer != null) {
            fallbackTimer.cancel();
        }
        if (minWaitTimer != null) {
            minWaitTimer.cancel();
        }
        if (interstitial != null) {
            interstitial.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial ad) {
        //Ad is clicked
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial ad) {
        //Interstitial dismissed by user
        goToMain();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial ad,
                                     MoPubErrorCode errorCode) {
        // Stops the maximum-wait task so it cannot show the backup ad a second time.
        if (maxWaitTimer != null) {
            maxWaitTimer.cancel();
        }
        long timePassed = System.currentTimeMillis() - startTime;
        // Enforces the minimum display time, e.g. minimum 3000 ms and a failure after 1200 ms
        // schedules the fallback 1800 ms later.
        if (timePassed < minDisplayTime) {
            scheduleBackUpFallback(minDisplayTime - timePassed);
        } else {
            // If paused nothing is shown; onPause has already set returnToMain so the user goes to
            // MainActivity on return.
            if (resumed) {
                showBackUpAd();
            }
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial ad) {
        //Ad loaded successfully
        if (!backUpShown) {
            if ((interstitial.isReady())) {
                if (maxWaitTimer != null) {
                    maxWaitTimer.cancel();
                }

                long timePassed = System.currentTimeMillis() - startTime;
                // A ready ad that arrives early waits until the minimum display time has passed.
                if (timePassed < minDisplayTime) {
                    minWaitTimer = new Timer();
                    minWaitTimer.schedule(new InterstitialDelayTask(),
                            minDisplayTime - timePassed);
                } else if (resumed) {
                    showInterstitial();
                }
            } else {
                //Loaded but not ready: handle as a failure
                onInterstitialFailed(ad, MoPubErrorCode.UNSPECIFIED);
            }
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial ad) {
        //Ad is visible on the screen

    }

    @Override
    protected void onPause() {
        resumed = false;
        // showInterstitial and showBackUpAd clear awaitingAd before the ad covers this screen, so
        // only a pause during loading sets returnToMain.
        if (awaitingAd) {
            returnToMain = true;
            awaitingAd = false;
        }
        super.onPause();
        MoPub.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);

        resumed = true;
        if (returnToMain) {
            goToMain();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A cancelled Timer cannot take new tasks, so a fresh one is made on every start to pair
        // with the cancel in onStop.
        dotsTimer = new Timer();
        // First change comes after one interval, then repeats every dotsChangeTime milliseconds.
        dotsTimer.schedule(new LoadingTextTask(), dotsChangeTime, dotsChangeTime);
    }

    @Override
    protected void onStop() {
        if (dotsTimer != null) {
            dotsTimer.cancel();
        }
        super.onStop();
        MoPub.onStop(this);
    }

    /**
     * Runs after the minimum time when ads are off or the ad failed early, and does nothing if the
     * activity is paused.
     */
    class BackUpFallbackTask extends TimerTask {
        public void run() {
            if (resumed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showBackUpAd();
                    }});
            }
        }
    }

    class InterstitialDelayTask extends TimerTask {
        public void run() {
            if (resumed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Readiness is checked again when the delay ends, falling back to the
                        // house ad if the interstitial is no longer ready.
                        if ((interstitial != null) && (interstitial.isReady())) {
                            showInterstitial();
                        } else {
                            showBackUpAd();
                        }
                    }});
            }
        }
    }

    class LoadingTextTask extends TimerTask {

        /**
         * Starts at -1 so the first tick shows entry 0.
         */
        private int currentTextIndex = -1;

        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The index changes on the UI thread, so only that thread reads or writes it.
                    currentTextIndex++;
                    if (currentTextIndex > loadingTexts.length - 1) {
                        currentTextIndex = 0;
                    }
                    loadingText.setText(loadingTexts[currentTextIndex]);
                }
            });
        }
    }

    /**
     * Shows the backup ad when no interstitial has arrived within maxDisplayTime; the load and
     * fail callbacks cancel it first.
     */
    class MaxWaitTask extends TimerTask {
        public void run() {
            if (resumed) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showBackUpAd();
                    }});
            }
        }
    }
}
