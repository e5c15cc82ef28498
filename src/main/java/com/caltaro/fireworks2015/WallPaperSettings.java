/*
 * Reuses the main settings screen for wallpaper settings. It sets wallpaperMode before the
 * parent's onCreate, then hides the start button and top bar.
 */
package com.caltaro.fireworks2015;

import android.os.Bundle;
import android.view.View;

public class WallPaperSettings extends MainActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		wallpaperMode = true;
		super.onCreate(savedInstanceState);		
		
		findViewById(R.id.button_start).setVisibility(View.GONE);
		findViewById(R.id.top_bar).setVisibility(View.GONE); 		
	}
}
