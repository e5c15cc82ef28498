/*
 * One promoted app: its id, shown view and installed flag, with its icon the drawable apps_<id>.
 */
package com.caltaro.fireworks2015.promo;

import android.content.Context;

public class PromoItem {
	int index, viewId;
	boolean installed;

	public PromoItem (int index)
	{
		this.index = index;
	}
	public int getIconResId (Context context)
	{
		return context.getResources().getIdentifier("apps_" + index, "drawable", context.getPackageName());
	}
}
