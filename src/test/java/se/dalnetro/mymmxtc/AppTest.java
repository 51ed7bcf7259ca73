package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.SplashScreenActivity;
import userserver.UserServer;

/**
 * Runs the app from its launcher under Robolectric, against the user server and the far end of
 * stubs/. Each test class runs in a JVM of its own (the app keeps its state in statics).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static UserServer server;

	protected static UserServer server() throws Exception {
		if (server == null) {
			server = UserServer.start();
		}
		return server;
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Idles the main looper until the condition holds, for at most 15 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the app starts an activity of the given class, and runs it. */
	protected static <T extends Activity> T next(final Class<T> screen) {
		final Intent[] found = new Intent[1];
		waitFor("start of " + screen.getSimpleName(), () -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent().getClassName().equals(screen.getName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return Robolectric.buildActivity(screen, found[0]).setup().get();
	}

	/** The launcher with no saved login: the login screen. */
	protected static LoginActivity start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The device's connectivity: a Wi-Fi network, announced once the app listens.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(wifi).setExtraInfo("\"office\"");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return next(LoginActivity.class);
	}

	/** Fills the login form, ticks both boxes and presses login. */
	protected static void submit(LoginActivity login, String domain, String username, String password) {
		text(login, R.id.edit_login_domain).setText(domain);
		text(login, R.id.edit_login_username).setText(username);
		text(login, R.id.edit_login_password).setText(password);
		login.findViewById(R.id.check_login_privacy_policy).performClick();
		login.findViewById(R.id.check_login_terms_of_use).performClick();
		login.findViewById(R.id.btn_login_login).performClick();
	}

	/** Starts the app and logs in as the given user of stubs/server/users.properties. */
	protected static MainMenuActivity logIn(String username, String password) throws Exception {
		submit(start(), server().getDomain(), username, password);
		return next(MainMenuActivity.class);
	}

	protected static TextView text(Activity screen, int id) {
		TextView view = (TextView) screen.findViewById(id);
		assertNotNull(view);
		return view;
	}
}
