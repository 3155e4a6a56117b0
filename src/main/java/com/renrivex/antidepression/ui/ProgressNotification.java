/*
 * Posts an ongoing notification with an indeterminate progress bar as soon as an instance is
 * built, and removes it again on dismiss. Tapping it opens MainActivity.
 */
package com.renrivex.antidepression.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.renrivex.antidepression.MainActivity;
import com.renrivex.antidepression.R;

public class ProgressNotification {

	/**
	 * Every instance posts and cancels under this one id, so a new instance replaces the shown
	 * notification and any instance's dismiss removes it.
	 */
	private static final int NOTIFICATION_ID = 10234;

	private NotificationManager notificationManager;

	public ProgressNotification(Context context) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

		// setProgress(0, 0, true) asks for an indeterminate bar, so no max or current value is
		// ever updated.
		Notification notification = new NotificationCompat.Builder(context)
				.setTicker(context.getString(R.string.notification_ticker))
				.setContentTitle(context.getString(R.string.notification_ticker))
				.setContentText(context.getString(R.string.notification_text))
				.setProgress(0, 0, true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(pIntent).build();

		// Posting happens in the constructor, so building the object is what shows it.
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	public void dismiss() {
		notificationManager.cancel(NOTIFICATION_ID);
	}

}
