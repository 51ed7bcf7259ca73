package se.dalnetro.mymmxtc.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The push token service; myMMXtcApplication.exit() stops it.
 */
public class GcmService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
