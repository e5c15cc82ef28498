package com.caltaro.fireworks2015;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Live wallpaper: a FireworksSurfaceView drawing on the wallpaper's surface, with the settings
 * that WallPaperSettings saves to "Wallpaper.shared".
 */
public class FireworksWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new FireworksEngine();
	}

	class FireworksEngine extends Engine {
		FireworksSurfaceView fireworksView;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			fireworksView = new FireworksSurfaceView(FireworksWallpaperService.this);
			// The surface belongs to the engine, so its callbacks come from here.
			fireworksView.setHolder(surfaceHolder, false);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			fireworksView.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			fireworksView.setBackground(BitmapUtils.decodeScaledBitmap(getResources(),
					R.drawable.night_sky, width, height));
			fireworksView.surfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			fireworksView.surfaceDestroyed(holder);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				// Reloaded on every show, so changes made in WallPaperSettings take effect.
				FireworksSettings settings = new FireworksSettings(getResources());
				settings.loadFromPreferences(getSharedPreferences("Wallpaper.shared", Context.MODE_PRIVATE), getResources());
				fireworksView.applySettings(settings, true);
				fireworksView.surfaceCreated(fireworksView.holder);
			} else {
				fireworksView.stopRenderThread();
				fireworksView.pauseSound();
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			fireworksView.onTouchEvent(event);
		}
	}
}
