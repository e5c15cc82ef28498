/*
 * Stores and reads back one integer under "loading.backupadindex" in the private
 * "fireworks.shared" preferences, with 0 returned when nothing has been stored yet.
 */
package com.caltaro.fireworks2015;

import android.content.Context;
import android.content.SharedPreferences;

public class BackupAdStore {
	public static int getBackupAdIndex(Context context) {
		return context.getSharedPreferences("fireworks.shared", Context.MODE_PRIVATE).getInt("loading.backupadindex", 0);
	}
	
	public static void setBackupAdIndex(Context context, int value) {
		SharedPreferences preferences = context.getSharedPreferences("fireworks.shared", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("loading.backupadindex", value);
		// commit() writes synchronously, so a getBackupAdIndex call right after this one sees the
		// new value.
		editor.commit();
	}
}
