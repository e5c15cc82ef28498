/*
 * Settings screen for the fireworks. onCreate loads FireworksSettings from "Wallpaper.shared"
 * preferences into checkboxes, a seek bar and a color picker. Each widget handler writes straight
 * back into that single settings object, which is saved on pause and when the user accepts the
 * rating prompt. Start passes the settings as a bundle to FireworksActivity. On return, a loaded
 * interstitial is shown, and the next onResume may show the rating prompt. While resumed, a
 * Handler loop scrolls the promo strip back and forth.
 */
package com.caltaro.fireworks2015;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chiralcode.colorpicker.ColorPicker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.caltaro.fireworks2015.gdpr.GDPRCheckActivity;
import com.caltaro.fireworks2015.houseads.HouseAdInterstitial;
import com.caltaro.fireworks2015.promo.AdUtils;
import com.caltaro.fireworks2015.promo.PromoRotation;

/**
 * Serves as the button listener for the color picker dialog and receives the interstitial
 * callbacks.
 */
public class MainActivity extends Activity implements DialogInterface.OnClickListener, HouseAdInterstitial.InterstitialListener {
	private HorizontalScrollView moreAppsScrollView;
	private SeekBar intervalSeekBar;
	private CheckBox randomColorCheckBox;
	private CheckBox oneColorCheckBox;
	private CheckBox soundCheckBox;
	private CheckBox autoRunCheckBox;

	private CheckBox circleCheckBox, sphereCheckBox, starCheckBox, multiExplosionCheckBox;

	private ImageView colorPickerButton;
	
	private Dialog colorPickerDialog;
	private ColorPicker colorPicker;
	private Resources resources;
	/**
	 * Shared by every handler. It is created once in onCreate and persisted in onPause.
	 */
	private FireworksSettings settings;

	private HouseAdInterstitial interstitialAd;

	/**
	 * WallPaperSettings sets this to true before calling onCreate.
	 */
	public boolean wallpaperMode = false;

	AdUtils storeLauncher;

	/**
	 * Returns the default display's width in pixels through Display.getSize, or 0 when no
	 * WindowManager is returned.
	 */
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size;
		Display display = wm.getDefaultDisplay();
		if (wm != null) {
			size = new Point();
			display.getSize(size);
			return size.x;
		} else {
			return 0;
		}
	}

	/**
	 * True when all four firework type boxes are unchecked; each type handler re-checks its own box
	 * so at least one type stays on.
	 */
	private boolean noFireworkTypeChecked() {
		return (


				!circleCheckBox.isChecked() &&
				!starCheckBox.isChecked() &&
				!sphereCheckBox.isChecked() &&
				!multiExplosionCheckBox .isChecked() 
				);
	}
	
    /**
     * Time in milliseconds of the last rating prompt. Its initial 0 lets the first qualifying
     * resume prompt.
     */
    private long lastPromptTime;

    /**
     * Keeps the two color-mode boxes opposite each other so they behave like a radio pair.
     */
    private void updateColorModeCheckBoxes() {
        randomColorCheckBox.setChecked(settings.randomColor);
        oneColorCheckBox.setChecked(!settings.randomColor);
    }

	/**
	 * Holds a value only while scrolling is active; stopScrolling sets it back to null.
	 */
	private Handler handler;

	private Runnable scrollRunnable;



	/**
	 * Direction of the promo scroll. It is flipped whenever a step leaves the position unchanged.
	 */
	private boolean scrollForward = true;

	/**
	 * Milliseconds between one-pixel scroll steps.
	 */
	private int scrollDelay = 40;

	public void startScrolling() 
	{
		handler = new Handler();

		// Speed up scrolling on large screens
		int scrollSpeedFactor = (MainActivity.getScreenWidth(this) - 480) / 20;
		// Wider screens scroll faster, with 30 ms as the floor. A width of 720 gives
		// 50-(240/20)=38, 1080 gives max(30,20)=30, and 320 gives 50-(-8)=58.
		scrollDelay = Math.max(30, 50 - scrollSpeedFactor);


		scrollRunnable = new Runnable() {

			// Starts at -1 so the first tick is never mistaken for having reached an end.
			int lastScrollX = -1;

			@Override
			public void run() {
				try
				{
					if(null != moreAppsScrollView)
					{
						if(scrollForward)
						{
							moreAppsScrollView.scrollBy(1, 0);
						}
						else
						{
							moreAppsScrollView.scrollBy(-1, 0);
						}

						// If the scroll did not move, the view is at an edge, so the next tick
						// goes the other way.
						if(lastScrollX == moreAppsScrollView.getScrollX())
						{
							scrollForward = !scrollForward;
						}

						lastScrollX = moreAppsScrollView.getScrollX();		

						// Each tick reposts itself, so the loop continues until removeCallbacks
						// runs. If the view is null, nothing is reposted and the loop ends.
						handler.postDelayed(this, scrollDelay);				
					}
				}
				catch (Exception e) 
				{
					// Any exception ends the loop.
					handler.removeCallbacks(this);
				}
			}
		};
		// The first step comes 4 seconds after resume.
		handler.postDelayed(scrollRunnable, 4000);
	}

	/**
	 * Does nothing if scrolling was never started. Clearing the handler makes the next
	 * startScrolling build a fresh one.
	 */
	public void stopScrolling() 
	{
		if(null != handler)
		{
			handler.removeCallbacks(scrollRunnable);
			handler = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 4346 is the request code used by onClickStart. The interstitial is loaded only on Jelly
		// Bean and newer, so it is shown only there.
		if (requestCode == 4346 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if(interstitialAd.isReady()) interstitialAd.show();
		}
	}

	public void onCheckboxAutoRun(View view) {
		settings.autoRun = this.autoRunCheckBox.isChecked();
	}


	public void onCheckboxClickFireWorksCircle(View view) {
		// Each handler re-checks the box if it was the last one on, then stores the box's state,
		// so the last type stays on in the settings as well as on screen.
		if (noFireworkTypeChecked()){circleCheckBox.setChecked(true);}			
		settings.circle = this.circleCheckBox.isChecked();
	}
	public void onCheckboxClickFireWorksMultiexplosion(View view) {
		if (noFireworkTypeChecked()){multiExplosionCheckBox.setChecked(true);}			
		settings.multi = this.multiExplosionCheckBox.isChecked();
	}
	public void onCheckboxClickFireWorksSphere(View view) {
		if (noFireworkTypeChecked()){sphereCheckBox.setChecked(true);}			
		settings.sphere = this.sphereCheckBox.isChecked();
	}
	public void onCheckboxClickFireWorksStar(View view) {
		if (noFireworkTypeChecked()){starCheckBox.setChecked(true);}			
		settings.star = this.starCheckBox.isChecked();
	}
	
	
	
	/**
	 * Checking one-color turns random off and unchecking it turns random on. Both boxes are then
	 * resynced.
	 */
	public void onCheckboxClickOneColor(View view) {
		settings.randomColor = ! oneColorCheckBox.isChecked();
		updateColorModeCheckBoxes();    
	}

	public void onCheckboxClickRandomColor(View view) {
		settings.randomColor = this.randomColorCheckBox.isChecked();
		updateColorModeCheckBoxes();    
	}

	public void onCheckboxSoundClick(View view) {
		settings.sound = this.soundCheckBox.isChecked();
	}

	/**
	 * This handles both buttons of the color dialog; only the positive button stores the picked
	 * color and repaints the swatch.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			settings.color = colorPicker.getColor();
			GradientDrawable swatch = (GradientDrawable) colorPickerButton.getBackground();
			if (swatch != null) swatch.setColor(settings.color);
		}
	}
	/**
	 * True from a Start tap until the next onResume, where it allows the rating prompt.
	 */
	boolean startPending = false;
	/**
	 * onResume restores the button's label.
	 */
	public void onClickStart(View view) {
		((Button)findViewById(R.id.button_start)).setText(R.string.button_loading);

		startPending = true;
		Intent firework = new Intent(this, FireworksActivity.class);
		firework.putExtras(settings.toBundle());

		startActivityForResult(firework, 4346);
	}

	public void onClick_info(View view) {
		// Dialog ids: 0 is rate, 1 is more apps, 2 is info, and 3 is info plus a consent-reset
		// button for GDPR countries.
		showDialog(GDPRCheckActivity.isGdprCountry(this)?3:2);
	}

	public void onClick_moreapps(View view) {
		showDialog(1);
	}

	public void onClick_rateit(View view) {
		showDialog(0);
	}

	

	public void onClick_share(View view)
	{
		try
		{
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");			
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
			// The text ends with a store link built from this app's package name.
			String shareText = "\n"+getResources().getString(R.string.share_msg)+"\n" +
					"https://play.google.com/store/apps/details?id=" + getPackageName()+
			"\n\n";

			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			// Failures such as having no app to share with are swallowed, and nothing is shown.
			startActivity(Intent.createChooser(sharingIntent, "Share with:"));
		}

		catch (Exception e)
		{		
		}
	}

	public void onColorPickerButtonClick(View view) {
		colorPicker.setColor(settings.color);
		colorPickerDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resources = getResources();
		setContentView(R.layout.activity_main);
		// Devices whose smallest width is 600dp or more count as tablets and get the tablet ad
		// unit id.
		boolean isTablet = AdUtils.getSmallestWidthDp(this) >= 600;
		interstitialAd = new HouseAdInterstitial(this, resources.getString(
				isTablet ? R.string.mopub_interstitial_tablet_id : R.string.mopub_interstitial_phone_id));
		interstitialAd.setInterstitialListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			interstitialAd.load();
		}
		storeLauncher = AdUtils.getInstance(this); 
		intervalSeekBar = (SeekBar) findViewById(R.id.bubbles_count_seekBar);
		randomColorCheckBox = (CheckBox) findViewById(R.id.random_color_checkbox);
		soundCheckBox = (CheckBox) findViewById(R.id.sound_enable);
		autoRunCheckBox = (CheckBox) findViewById(R.id.auto_run_checkbox);
		oneColorCheckBox = (CheckBox) findViewById(R.id.one_color_checkbox);
		colorPickerButton = (ImageView) findViewById(R.id.colorpicker_button);
	
		circleCheckBox = (CheckBox) findViewById(R.id.fireworks_type_circle_checkbox);
		sphereCheckBox = (CheckBox) findViewById(R.id.fireworks_type_sphere_checkbox);
		starCheckBox = (CheckBox) findViewById(R.id.fireworks_type_star_checkbox);
		multiExplosionCheckBox = (CheckBox) findViewById(R.id.fireworks_type_multiexplosion_checkbox);
		
		
		
		
		colorPicker = new ColorPicker(this);
		if (settings == null) settings = new FireworksSettings(resources);
		// If nothing was saved yet, the load fails and the constructor defaults are shown.
		settings.loadFromPreferences(getSharedPreferences("Wallpaper.shared", Context.MODE_PRIVATE), resources);


		// Maps the interval inversely onto the bar and clamps it to [0, max]. For example, with
		// max 100, base 500 and range 1000, an interval of 750 gives 100-250*100/1000 = 75.
		int max = intervalSeekBar.getMax();
		int progress = max - (settings.fireworksInterval - 
				resources.getInteger(R.integer.fireworks_interval_base)) * max / 
				resources.getInteger(R.integer.fireworks_interval_range);
		if (progress < 0) progress = 0;
		else if (progress > max) progress = max;

		intervalSeekBar.setProgress(progress);
		intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ignores programmatic changes such as setProgress above.
				if (!fromUser) return;
				// This is the inverse of the mapping above: progress 75 gives 500+(25*1000/100) =
				// 750. Integer division truncates, so a round trip can drift slightly.
				settings.fireworksInterval = resources.getInteger(R.integer.fireworks_interval_base) + 
						(intervalSeekBar.getMax() - progress) * resources.getInteger(R.integer.fireworks_interval_range) / intervalSeekBar.getMax();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		updateColorModeCheckBoxes();
		GradientDrawable swatch = (GradientDrawable) colorPickerButton.getBackground();
		if (swatch != null) swatch.setColor(settings.color);

		soundCheckBox.setChecked(settings.sound);
		autoRunCheckBox.setChecked(settings.autoRun);

		circleCheckBox.setChecked(settings.circle);
		multiExplosionCheckBox.setChecked(settings.multi);
		sphereCheckBox.setChecked(settings.sphere);
		starCheckBox.setChecked(settings.star);
		

		// Passing this as the listener sends both buttons to onClick(DialogInterface, int).
		colorPickerDialog = new AlertDialog.Builder(this).setTitle(R.string.settings_colorpickerdialog_title)
				.setView(colorPicker)
				.setPositiveButton(R.string.settings_colorpickerdialog_button_positive, this)
				.setNegativeButton(R.string.settings_colorpickerdialog_button_negative, this)
				.create();
	
		
		moreAppsScrollView = (HorizontalScrollView) (this.findViewById(R.id.horizontalScroll_moreapps));
		// Eleven promo image views are passed to PromoRotation.
		int[] promoImageIds = new int[] {R.id.iv_othergames1,R.id.iv_othergames2,R.id.iv_othergames3,
				R.id.iv_othergames4, R.id.iv_othergames5,R.id.iv_othergames6,
				R.id.iv_othergames7,  R.id.iv_othergames8, R.id.iv_othergames9, 
				R.id.iv_othergames10, R.id.iv_othergames11};
				PromoRotation.init(this, promoImageIds);
				
	}
	
	
	

	@Override
	protected Dialog onCreateDialog(final int id){
		switch (id) {
		case 0:
			LayoutInflater factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.rate_layout, null);
			String msg = String.format(getString(R.string.rate_msg),
					BitmapUtils.getStoreName());

			((TextView)(view.findViewById(R.id.msg_text))).setText(msg);

			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.rate_title)
			.setIcon(R.mipmap.ic_launcher_round)
			.setCancelable(false) // Don't let the user cancel the dialog by
			// pressing the back key on the keyboard
			.setView(view);
				dialog.setPositiveButton(R.string.rate_ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Saved immediately so the rated flag persists even before onPause.
						settings.rated = true;

						SharedPreferences prefs = getSharedPreferences("Wallpaper.shared", Context.MODE_PRIVATE);
						settings.saveToEditor(prefs.edit());
						
			            storeLauncher.openStore(MainActivity.this, PromoRotation.getPrimaryPackage(411), PromoRotation.getAlternatePackage(411));
					}
				});

				dialog.setNegativeButton(R.string.rate_cancel, null);
			return dialog.create();
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.otherapps_title);
			builder.setIcon(R.drawable.icon_moreapps_thumb);
			String msg1 = String.format(getString(R.string.otherapps_msg),
					BitmapUtils.getStoreName());
			builder.setMessage(msg1);
			builder.setCancelable(false);
			builder.setPositiveButton(String.format(
					getString(R.string.otherapps_yes), BitmapUtils.getStoreName()),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) 
				{
	                storeLauncher.openStore(MainActivity.this, "Just4Fun");
				}});
			builder.setNegativeButton(R.string.otherapps_no, null);
			return builder.create();
		case 2:
			builder=new AlertDialog.Builder(this);
			builder.setTitle(R.string.info_title)
			.setIcon(R.drawable.icon_info_thumb)
			.setMessage(R.string.info_msg)
			.setPositiveButton(R.string.ok, null);
			return builder.create();
		case 3:
			builder=new AlertDialog.Builder(this);
			builder.setTitle(R.string.info_title)
			.setIcon(R.drawable.icon_info_thumb)
			.setMessage(R.string.info_msg)
			.setPositiveButton(R.string.ok, null)
			.setNegativeButton(R.string.advertisements_consent, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					// After resetting consent, the app restarts from its launch activity and this
					// screen is finished.
					GDPRCheckActivity.resetConsent(MainActivity.this);
					Intent launchIntent = getBaseContext().getPackageManager()
							.getLaunchIntentForPackage( getBaseContext().getPackageName() );
							launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							finish();
							startActivity(launchIntent);

				}
			});
			return builder.create();
		}
		return null;
	}

	@Override 
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
	}

	@Override 
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		// Loads the next ad so one is ready after the next fireworks run.
		interstitialAd.load();
	}
	@Override 
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
	}
	@Override 
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
	}
	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		interstitialAd.destroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the scroll loop while the screen is hidden, then persists the current settings.
		stopScrolling();

		SharedPreferences prefs = getSharedPreferences("Wallpaper.shared", Context.MODE_PRIVATE);
		settings.saveToEditor(prefs.edit());

		
	}

	@Override
	public void onResume() {
		super.onResume();
		PromoRotation.showPromos(MainActivity.this);
		startScrolling();
		((Button)findViewById(R.id.button_start)).setText(R.string.start);

		// Prompts only on the first resume after a Start, only while unrated, and at most once per
		// 60 seconds. For example, a second Start 30 seconds after a prompt does not trigger
		// another prompt.
		if (startPending && !settings.rated && 
		    System.currentTimeMillis() - lastPromptTime > 60000) {
		    lastPromptTime = System.currentTimeMillis();
            showDialog(0);
		}
		// Cleared so that resumes not caused by returning from Start never prompt.
		startPending = false;
	}


}
