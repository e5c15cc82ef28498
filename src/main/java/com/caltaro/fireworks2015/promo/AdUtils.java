package com.caltaro.fireworks2015.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import com.caltaro.fireworks2015.R;

/**
 * Store pages, installed apps, ad image sizes and the ads switch, for the ad screens and the promo
 * strip. Store pages open in the store that BitmapUtils.getStoreName() names.
 */
public class AdUtils {

	private static AdUtils instance;

	public static AdUtils getInstance(Context context) {
		if (instance == null) instance = new AdUtils();
		return instance;
	}

	/**
	 * Opens the store page of primaryPackage; alternatePackage is the same app's id in the other
	 * store, which this store does not list.
	 */
	public void openStore(Activity activity, String primaryPackage, String alternatePackage) {
		openPage(activity, "market://details?id=" + primaryPackage,
				"https://play.google.com/store/apps/details?id=" + primaryPackage);
	}

	/**
	 * Opens the publisher's page.
	 */
	public void openStore(Activity activity, String publisher) {
		openPage(activity, "market://search?q=pub:" + publisher,
				"https://play.google.com/store/search?q=pub:" + publisher);
	}

	// The web page is the fallback when no store app takes the market link.
	private static void openPage(Activity activity, String marketUrl, String webUrl) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
		}
	}

	public static boolean isAppInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Size of the drawable's bitmap, read without decoding its pixels.
	 */
	public static Rect getImageBounds(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId, options);
		return new Rect(0, 0, options.outWidth, options.outHeight);
	}

	public static int getSmallestWidthDp(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}

	public static boolean isAdEnabled(Context context) {
		return context.getResources().getBoolean(R.bool.ads_enabled);
	}
}
