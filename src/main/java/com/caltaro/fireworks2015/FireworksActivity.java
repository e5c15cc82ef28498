package com.caltaro.fireworks2015;

import android.app.Activity;
import android.os.Bundle;

/**
 * The fireworks show. The settings arrive as Intent extras; Back finishes it and returns to the
 * settings screen.
 */
public class FireworksActivity extends Activity {
	private FireworksSurfaceView fireworksView;
	private FireworksSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fireworks);
		fireworksView = (FireworksSurfaceView) findViewById(R.id.fireworks_view);
		settings = new FireworksSettings(getResources());
		settings.loadFromBundle(getIntent().getExtras());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the sprites and sounds that surfaceDestroyed released.
		fireworksView.applySettings(settings, true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		fireworksView.pauseSound();
	}
}
