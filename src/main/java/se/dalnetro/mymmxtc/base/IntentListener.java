package se.dalnetro.mymmxtc.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the keep-alive alarm that ConnectionManager sets (extra "keepAlive").
 */
public class IntentListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("keepAlive", false)) {
			keepAlive();
		}
	}

	/**
	 * Refreshes the SIP registration when registered and registers otherwise, as ConnectionManager's
	 * re-register timer does in the foreground. Does nothing without a logged-in Core.
	 */
	static void keepAlive() {
		Core core = Core.getInstance();
		if (core == null || core.getLinphoneManager() == null || core.getConnectionManager().isLoggedOut()) {
			Log.d("myMMXtc", "--- keepAlive: not logged in");
			return;
		}
		Log.d("myMMXtc", "--- keepAlive, isRegistered=" + core.getLinphoneManager().isSipRegistered());
		if (core.getLinphoneManager().isSipRegistered()) {
			core.getLinphoneManager().refreshRegisters();
		} else {
			core.getLinphoneManager().register(Core.SIP_REGISTRATION_INTERVAL);
		}
	}
}
