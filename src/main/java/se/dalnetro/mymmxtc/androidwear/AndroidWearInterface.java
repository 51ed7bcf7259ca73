/*
 * Posts a high-importance notification through the system NotificationManager, using the
 * application context.
 */
package se.dalnetro.mymmxtc.androidwear;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import se.dalnetro.mymmxtc.base.myMMXtcApplication;

/**
 * Notifications that a paired watch shows too.
 */
public class AndroidWearInterface {

	private static final String CHANNEL_ID = "mymmxtc_wear";

	/**
	 * Posts a notification; a later one with the same id replaces it.
	 */
	public static void showNotification(String title, String text, int id) {
		Context context = myMMXtcApplication.getContext();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; creating a channel with an id that
		// already exists does not add a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH));
		}
		// Auto cancel removes the notification once the user taps it.
		notificationManager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.sym_call_incoming)
				.setContentTitle(title)
				.setContentText(text)
				.setAutoCancel(true)
				.build());
	}
}
