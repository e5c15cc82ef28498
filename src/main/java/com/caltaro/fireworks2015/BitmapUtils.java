/*
 * Decodes a drawable resource at exactly the requested size in two steps: first it subsamples
 * while decoding to save memory, then it stretches the result with filtering. It also supplies the
 * store name used in dialog text.
 */
package com.caltaro.fireworks2015;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

  public static final String getStoreName() {
    return "Google Play";
  }
  
	/**
	 * Picks the subsample factor from the shorter side's ratio. For example, a 1000x500 image with
	 * a 250x250 request gives round(500/250) = 2.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) inSampleSize = Math.round((float) height / (float) reqHeight);
			else inSampleSize = Math.round((float) width / (float) reqWidth);
		}
		return inSampleSize;
	}
		
	private static Bitmap decodeSampledBitmap(Resources res, int resId,int reqWidth, int reqHeight) { 

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass only fills outWidth and outHeight and allocates no pixels, so the factor can
		// be computed before the real decode.
		options.inJustDecodeBounds = true; 
		BitmapFactory.decodeResource(res, resId, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap decodeScaledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
		Bitmap bitmap = decodeSampledBitmap(res, resId, reqWidth, reqHeight);
		// The scale ignores aspect ratio; the output is always reqWidth x reqHeight.
		return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
	}

}
