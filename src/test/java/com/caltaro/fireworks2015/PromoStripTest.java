/*
 * Checks the more-apps strip on MainActivity. Its eleven slots are filled in order with promos
 * whose apps are not installed, and a click opens the app's store page. The strip scrolls by
 * itself. The first slot comes from a rotation index, which moves on once the time stored in
 * "fireworks.shared.name" is more than two minutes old. Past the end the index goes back to 0.
 */
package com.caltaro.fireworks2015;

import static com.caltaro.fireworks2015.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.caltaro.fireworks2015.promo.PromoRotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PromoStripTest {
	private static final int[] SLOTS = {R.id.iv_othergames1, R.id.iv_othergames2, R.id.iv_othergames3,
			R.id.iv_othergames4, R.id.iv_othergames5, R.id.iv_othergames6, R.id.iv_othergames7,
			R.id.iv_othergames8, R.id.iv_othergames9, R.id.iv_othergames10, R.id.iv_othergames11};

	/** The promo ids in the order the strip shows them. */
	private static int[] shown(MainActivity activity) {
		int[] ids = new int[SLOTS.length];
		for (int i = 0; i < SLOTS.length; i++) {
			ImageView slot = activity.findViewById(SLOTS[i]);
			assertEquals(View.VISIBLE, slot.getVisibility());
			String name = activity.getResources().getResourceEntryName(shownDrawable(slot));
			ids[i] = Integer.parseInt(name.substring("apps_".length()));
		}
		return ids;
	}

	@Test
	public void showsUninstalledAppsInOrderOpensTheirPageAndScrollsByItself() {
		// These three installs remove their promos, so later ones move up into the strip.
		install("com.caltaro.fakecall");
		install("com.samsung.thermometer");
		install("com.sam.cartooncamera");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertArrayEquals(new int[]{402, 1, 401, 408, 404, 201, 405, 403, 410, 413, 414}, shown(activity));

		activity.findViewById(R.id.iv_othergames2).performClick();
		// The second slot opens this package's store page.
		assertEquals(storePage("com.just4fun.snakeonscreen"), nextStarted(activity).getDataString());

		View strip = activity.findViewById(R.id.horizontalScroll_moreapps);
		// idleFor moves the looper's clock on 5 s, running the delayed scroll steps without a real
		// wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(strip.getScrollX() > 0);
	}

	@Test
	public void afterTwoMinutesTheStartMovesOnAndPastTheEndRestartsAtZero() {
		// 121 seconds ago, just past the two minutes.
		long longAgo = System.currentTimeMillis() - 121000;
		prefs("fireworks.shared.name").edit().putLong("fireworks.othergamesrotationtime", longAgo).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// From the default start the index moves to 10, so the strip starts at 412.
		assertEquals(10, PromoRotation.getRotationIndex(activity));
		assertEquals(412, shown(activity)[0]);

		// Stamping the old time again makes it move once more, from 10 past the end back to 0.
		prefs("fireworks.shared.name").edit().putLong("fireworks.othergamesrotationtime", longAgo).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(0, PromoRotation.getRotationIndex(activity));
		assertEquals(402, shown(activity)[0]);
	}
}
