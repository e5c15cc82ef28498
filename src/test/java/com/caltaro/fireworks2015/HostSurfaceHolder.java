/*
 * Stands in for the wallpaper host's SurfaceHolder. Every lockCanvas returns a new Canvas on the
 * same Bitmap, so frames pile up on it, and every post adds one to frames. Callbacks, sizing and
 * format calls are ignored.
 */
package com.caltaro.fireworks2015;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Plays the wallpaper host's part: a valid surface whose canvas draws on a Bitmap.
 */
public class HostSurfaceHolder implements SurfaceHolder {
	public final Bitmap bitmap;
	/**
	 * Written by the render thread, read by the test thread, hence volatile.
	 */
	public volatile int frames;
	/**
	 * Reports itself valid, so the drawing code treats the surface as ready.
	 */
	private final Surface surface = new Surface() {
		@Override
		public boolean isValid() {
			return true;
		}
	};

	public HostSurfaceHolder(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
	/**
	 * The dirty rectangle is ignored; the whole bitmap is drawn on.
	 */
	@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
	@Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
	@Override public Surface getSurface() { return surface; }
	/**
	 * Size of the backing bitmap.
	 */
	@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
	@Override public boolean isCreating() { return false; }
	@Override public void addCallback(Callback callback) {}
	@Override public void removeCallback(Callback callback) {}
	@Override public void setType(int type) {}
	@Override public void setFixedSize(int width, int height) {}
	@Override public void setSizeFromLayout() {}
	@Override public void setFormat(int format) {}
	@Override public void setKeepScreenOn(boolean screenOn) {}
}
