package se.dalnetro.mymmxtc.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

/**
 * Common base of the app's screens. Starts the application on create, registers the screen's
 * listener with Core while resumed, and tells Core and CoreService when the last started screen
 * stops (background) and when one starts again (foreground).
 */
public class BaseActivity extends Activity {

	/** Screens between onStart and onStop, over the whole app. */
	private static int startedScreens = 0;

	/** Set by subclasses in onCreate; registered with Core between onResume and onPause. */
	protected CoreEventListener listener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		myMMXtcApplication.getInstance().init();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only a return from the background counts; the app's first screen finds Core in the
		// foreground already.
		if (startedScreens++ == 0 && getCore().isBackground()) {
			Log.d("myMMXtc", "--- App enters foreground");
			getCore().setIsBackground(false);
			CoreService coreService = CoreService.getInstance();
			if (coreService != null) {
				coreService.leaveBackground();
			}
			getCore().getConnectionManager().onEnterForeground();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		myMMXtcApplication.getInstance().setCurrentActivity(this);
		if (listener != null) {
			getCore().addEventListener(listener);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (listener != null) {
			getCore().removeEventListener(listener);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A screen recreated for a configuration change starts again at once, so it does not
		// send the app to the background.
		if (--startedScreens == 0 && !isChangingConfigurations()) {
			Log.d("myMMXtc", "--- App enters background");
			getCore().setIsBackground(true);
			CoreService coreService = CoreService.getInstance();
			if (coreService != null) {
				coreService.enterBackground();
			}
		}
	}

	public Core getCore() {
		return Core.getInstance();
	}

	/**
	 * Requests the device's orientation (landscape on tablets, portrait on phones). Returns true
	 * only when the request changed and the screen is in the other orientation, so it will be
	 * recreated.
	 */
	protected boolean applyDeviceSpecificOrientation() {
		int requested = getRequestedOrientation();
		getCore().updateActivityOrientation(this);
		if (getRequestedOrientation() == requested) {
			return false;
		}
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		return getCore().isTablet() != landscape;
	}
}
