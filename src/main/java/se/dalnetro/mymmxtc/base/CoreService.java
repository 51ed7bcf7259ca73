/*
 * Runs as a sticky background service that owns the app's ongoing connection-status notification
 * and, while the UI is in the background, a Core listener that opens the call screens for incoming
 * calls. When the system recreates it and no Core exists, onCreate hands over to onMemoryWipe,
 * which rebuilds Core from saved preferences, logs back in and attaches the listener. Other code
 * reaches the running service through the static getInstance, and setStatus ignores a status equal
 * to the last one it handled.
 */
package se.dalnetro.mymmxtc.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;

public class CoreService extends Service {

	public enum Status {
		online,
		offline,
	}

	/**
	 * Set only at the end of onCreate, so getInstance still returns null while onMemoryWipe runs.
	 */
	private static CoreService instance;

	private CoreEventListener listener;
	private NotificationManager notificationManager;
	private PendingIntent pendingIntent;
	private Status status;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("myMMXtc", "--- Service onCreate");
		// A missing Core means its in-memory state is gone, as when the system restarts this
		// sticky service in a new process, so that state must be rebuilt before anything else.
		boolean memWiped = (Core.getInstance() == null);
		if (memWiped) {
			onMemoryWipe();
		}
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Drops any notification left from an earlier run before the status is reset to offline.
		notificationManager.cancelAll();
		status = Status.offline;
		setIconClickable(memWiped);
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and, with Core gone, takes the memory-wipe path.
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.d("myMMXtc", "CoreService: onTaskRemoved");
		Core core = Core.getInstance();
		// The log reads canCall() being false as a call in progress; that call is ended before the
		// notification is cleared.
		if (core != null && !core.canCall()) {
			Log.d("myMMXtc", "CoreService: trying to terminate active call");
			core.terminateCall();
		}
		clearStatusIcon();
		super.onTaskRemoved(rootIntent);
	}

	public static CoreService getInstance() {
		return instance;
	}

	public Status getStatus() {
		return status;
	}

	public void setIconClickable(boolean clickable) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("fromCoreService", true);
		intent.putExtra("clickable", clickable);
		pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		setStatus(status);
	}

	/**
	 * Show the ongoing status notification for the given connection status
	 */
	public void setStatus(Status status) {
		if (Core.isExited()) {
			// Already logged out
			return;
		}
		// A repeat of the current status posts nothing.
		if (status == this.status) {
			return;
		}

		String title = getString(R.string.app_name);
		// Defaults describe offline, and only Status.online switches icon and text, so any other
		// value is shown as offline.
		int icon = R.drawable.status_offline_icon;
		String text = getString(R.string.label_notification_status_offline);
		this.status = status;

		if (status == Status.online) {
			icon = R.drawable.status_online_icon;
			text = getString(R.string.label_notification_status_online);
		}

		Log.d("myMMXtc", "Service setStatus=" + text);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String NOTIFICATION_CHANNEL_ID = "mymmxtc_status";
		// Android 8.0 and later need a channel before posting; creating it again with the same id
		// adds no duplicate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = "Connection status";
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
			chan.setDescription(getString(R.string.app_name));
			notificationManager.createNotificationChannel(chan);
		}
		Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
		// SINGLE_TOP with CLEAR_TOP brings back an existing MainMenuActivity instead of stacking a
		// new one.
		mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, mainMenuIntent, 0);
		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setContentIntent(resultPendingIntent)
				.setSmallIcon(icon)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setContentTitle(title)
				.setContentText(text)
				.build();
		// The fixed id 2 makes each post replace the previous status notification rather than add
		// another.
		notificationManager.notify(2, notification);
	}

	/**
	 * With no notification shown, the next status posts one again.
	 */
	public void clearStatusIcon() {
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		status = null;
	}

	/**
	 * Create a listener that will bring up MainMenuActivity and IncomingCallActivity for incoming calls 
	 */
	public void enterBackground() {
		Log.d("myMMXtc", "CoreService enterBackground hasListener " + (listener != null));
		// Built once and kept until leaveBackground, so repeated calls hand Core the same listener
		// object.
		if (listener == null) {
			listener = new CoreEventListener() {
				@Override
				public void onIncomingCall(String address) {
					Intent bring = new Intent(CoreService.this, MainMenuActivity.class);
					// NEW_TASK is needed to start an activity from a service; the main menu starts
					// first so the incoming-call screen opens on top of it.
					bring.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					bring.setAction(Intent.ACTION_MAIN);
					bring.addCategory(Intent.CATEGORY_LAUNCHER);
					CoreService.this.startActivity(bring);

					Intent intent = new Intent(CoreService.this, IncomingCallActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_MAIN);
					intent.putExtra("address", address);
					CoreService.this.startActivity(intent);
				}
			};
		}
		Core.getInstance().addEventListener(listener);
	}

	/**
	 * Remove the listener created in {@link #enterBackground}
	 */
	public void leaveBackground() {
		Log.d("myMMXtc", "CoreService leaveBackground hasListener " + (listener != null));
		if (listener != null) {
			Core.getInstance().removeEventListener(listener);
		}
		// Cleared so the next enterBackground builds a fresh listener.
		listener = null;
	}

	/**
	 * We've got a new memory of myMMXtc-state. 
	 * Put the Core in background-mode, restore the same state as for the "previous memory" and log in to the backend
	 */
	public void onMemoryWipe() {
		myMMXtcApplication.getInstance().reinit();
		Core core = Core.getInstance();

		core.setIsBackground(true);
		core.setIsPastSplash(true);
		// Only a login stored as valid is replayed; a missing domain, username or password reads
		// as an empty string.
		if (Preferences.get("validLogin", false)) {
			core.setDomain(Preferences.get("domain", ""));
			core.setUserInfo(Preferences.get("username", ""), Preferences.get("password", ""));
			core.getConnectionManager().login();
		}
		// Attaches the incoming-call listener so a call arriving with no UI open still brings up
		// the call screen.
		enterBackground();
	}
}
