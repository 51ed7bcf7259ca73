package se.dalnetro.mymmxtc.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push message service; myMMXtcApplication.exit() stops it.
 */
public class GcmHandler extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
