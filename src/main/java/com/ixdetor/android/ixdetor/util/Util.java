package com.ixdetor.android.ixdetor.util;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.ixdetor.android.ixdetor.R;

/**
 * Small helpers: the device id sent at registration, a status notification, and the file path
 * behind a content or file Uri.
 */
public class Util {

	private static final int NOTIFICATION_ID = 7001;

	/** The device's Android id. */
	public static String getId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** Posts (or replaces) the app's status notification with the message. */
	public static void postNotification(Context context, String message) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setWhen(System.currentTimeMillis());
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/** The path of a file Uri, or the "_data" column of a content Uri; null otherwise. */
	public static String getPath(Context context, Uri uri) {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
				}
			} catch (Exception e) {
				// no path for this Uri
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}
}
