/*
 * Process-wide application state: the static instance and application context that classes such as
 * Preferences read, plus the currently shown Activity. init runs its setup once per lifecycle. It
 * installs a crash handler, creates and initializes a Core, optionally starts CoreService, and
 * then loads Preferences, core settings and CallHistory in that order. If a Core already exists or
 * Core reports it has exited, init instead stops the service and ends the process. exit shuts down
 * Core and the services and also ends with System.exit, with the static initCalled and exitCalled
 * flags guarding both paths against repeated calls.
 */
package se.dalnetro.mymmxtc.base;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import se.dalnetro.mymmxtc.R;

public class myMMXtcApplication extends Application {

	private static myMMXtcApplication instance;
	/**
	 * Cleared by reinit so that re-running init does not start CoreService again.
	 */
	private boolean createService = true;
	private Activity activity = null;
	private NetworkManager networkListener = null;
	/**
	 * Set only in init, so getContext returns null before init runs and Preferences.load or save
	 * then fail inside their catch blocks.
	 */
	private static Context context;

	private static boolean isExiting = false;

	private Core core;

	private static boolean initCalled = false;
	public static boolean exitCalled = false;
	public static boolean canExit = true;

	/**
	 * Starts false and can only be switched on by setLegacyServer; nothing here resets it.
	 */
	private static boolean LEGACY_SERVER = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here as well as in init so getInstance works before init is called.
		instance = this;
	}

	public void init() {
		if (initCalled) {
			Log.d("myMMXtc", "application init already called");
			return;
		}

		isExiting = false;

		context = getApplicationContext();

		// Replaces the default handler for every thread; when a Core exists the stack trace is
		// logged and core.onCrash is called, and otherwise nothing is done with the throwable.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				if (core != null) {
					final Writer result = new StringWriter();
					final PrintWriter printWriter = new PrintWriter(result);
					throwable.printStackTrace(printWriter);
					Log.d("myMMXtc", result.toString());
					core.onCrash();
				}
			}
		});
		instance = this;

		// If the package lookup fails the version stays empty and the core still starts.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("myMMXtc", "Falied to get version name from manifest", e);
		}

		Log.d("myMMXtc", "myMMXtcApplication starting core = " + core + ", Core.isExited()=" + Core.isExited() + ", initCalled=" + initCalled);

		// core is a per-instance field while initCalled is static; once exit has called
		// Core.setExited this test fails, so the else branch ends the process rather than building
		// a second Core.
		if (core == null && !Core.isExited() && !initCalled) {
			core = new Core();
			core.init(context);
			core.setVersion(version);

			if (createService) {
				// start Core service
				try {
					startService(new Intent().setClass(this, CoreService.class));
				} catch (Exception e) {
					Log.w("myMMXtc", "Caught exception starting service: " + e.getMessage());
				}
			}

			// The loads come after context is set above, because Preferences.load opens its file
			// through getContext.
			setTheme(R.style.AppTheme);
			Preferences.load();
			core.getSettings().load();
			CallHistory.load();

			// Set only on the success path; reinit clears it to allow this setup again.
			initCalled = true;
		} else {
			if (networkListener != null)
				unregisterReceiver(networkListener);
			if (CoreService.getInstance() != null) {
				CoreService.getInstance().clearStatusIcon();
				CoreService.getInstance().stopSelf();
			}
			System.exit(0);

		}
	}

	/**
	 * Clears the guard and turns off the service start, then runs init; whether that builds a new
	 * Core or ends the process depends on the same test on core and Core.isExited.
	 */
	public void reinit() {
		initCalled = false;
		createService = false;
		init();
	}

	public Activity getCurrentActivity() {
		return activity;
	}

	public void setCurrentActivity(Activity activity) {
		this.activity = activity;
		if (activity != null)
			Log.d("myMMXtc", "--- Entered activity " + activity.getLocalClassName());
	}

	public static myMMXtcApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	public static boolean isExiting() {
		return isExiting;
	}

	public void exit() {
		// Guarded by the static exitCalled so a second exit call only logs.
		if (!exitCalled) {
			isExiting = true;
			canExit = false;
			Log.d("myMMXtc", "--- Application exiting");

			// The current activity, if there is one, is finished.
			if (activity != null && !activity.isFinishing()) {
				Log.d("myMMXtc", "--- Application finishing current activity");
				this.activity.finish();
			}

			// Takes the core from Core.getInstance, not from this object's field.
			Core core = Core.getInstance();
			if (core != null) {
				core.close();
				if (core.getLinphoneManager() != null) {
					core.getLinphoneManager().stop();
				}
			}

			// Core.setExited is recorded before the services are stopped, so any init reached
			// afterwards takes its exit branch instead of creating a Core.
			exitCalled = true;
			initCalled = false;
			Core.setExited();

			Log.d("myMMXtc", "--- Stopping GcmHandler");
			stopService(new Intent(this, GcmHandler.class));

			Log.d("myMMXtc", "--- Stopping GcmService");
			stopService(new Intent(this, GcmService.class));

			if (CoreService.getInstance() != null) {
				Log.d("myMMXtc", "--- Stopping CoreService");
				CoreService.getInstance().clearStatusIcon();
				CoreService.getInstance().stopSelf();
			}

			Log.d("myMMXtc", "--- exit(0)");
			System.exit(0);

		} else
			Log.d("myMMXtc", "--- Application already exiting");

	}

	/**
	 * Requests only the permissions not yet granted, all with request code 0; for example, with
	 * the camera granted and the mic not, just RECORD_AUDIO is asked for, and with both granted no
	 * request is made.
	 */
	public static void checkPermissions(Activity activity) {
		Log.d("myMMXtc", "---- checkPermissions");
		List<String> permissions = new ArrayList<String>();
		if (!PermissionManager.isPermitted(activity, Manifest.permission.CAMERA)) {
			Log.d("myMMXtc", "---- Ask permissions for camera");
			permissions.add(Manifest.permission.CAMERA);
		}

		if (!PermissionManager.isPermitted(activity, Manifest.permission.RECORD_AUDIO)) {
			Log.d("myMMXtc", "---- Ask permissions for mic");
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}

		for (String s : permissions) {
			Log.d("myMMXtc", "requesting permission: " + s);
		}

		if (permissions.size() > 0) {
			PermissionManager.request(activity, 0, permissions.toArray(new String[permissions.size()]));
		}
	}

	public static boolean isLegacyServer() {
		return LEGACY_SERVER;
	}

	public static void setLegacyServer() {
		LEGACY_SERVER = true;
	}

}
