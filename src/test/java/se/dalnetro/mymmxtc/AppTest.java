package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.activity.SplashScreenActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;
import se.dalnetro.mymmxtc.base.LinphoneManager;
import se.dalnetro.mymmxtc.base.Serializer;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;
import userserver.UserServer;

/**
 * Runs the app from its launcher under Robolectric, against the user server and the far end of
 * stubs/. Each test class runs in a JVM of its own (the app keeps its state in statics).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static UserServer server;

	/** The screens the test has run, oldest first. */
	protected static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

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
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		ActivityController<T> controller = Robolectric.buildActivity(screen, found[0]).setup();
		screens.add(controller);
		return controller.get();
	}

	/** The launcher with no saved login: the login screen. */
	protected static LoginActivity start() {
		launch();
		return next(LoginActivity.class);
	}

	/** Creates the service the app asked the system to start. */
	protected static CoreService startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(intent);
		assertEquals(CoreService.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1).get();
	}

	/** Writes the Preferences file (key, value, ...) as a former run of the app left it. */
	protected static void savePreferences(String... keyValues) throws IOException {
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("myMMXtcPreferences", Context.MODE_PRIVATE)) {
			out.write(ByteBuffer.allocate(4).putInt(keyValues.length / 2).array());
			for (String s : keyValues) {
				byte[] bytes = Serializer.toBytes(s);
				out.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
				out.write(bytes);
			}
		}
	}

	/** Starts the launcher on a Wi-Fi network. */
	protected static void launch() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The device's connectivity: a Wi-Fi network.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(wifi).setExtraInfo("\"office\"");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// As on a device, the app's receiver hears of the network before the splash can log in.
		myMMXtcApplication.getInstance().init();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		screens.add(Robolectric.buildActivity(SplashScreenActivity.class).setup());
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

	/** Calls the address from the main menu's dialer: the in-call screen while it rings. */
	protected static InCallActivity dial(MainMenuActivity menu, String address) {
		text(menu, R.id.edit_dialer_address).setText(address);
		menu.findViewById(R.id.btn_dialer_call).performClick();
		return next(InCallActivity.class);
	}

	/**
	 * Dials the address and has the far end answer with the media and headers given. The screen is
	 * rebuilt when the call connects and again when its streams run: the last in-call screen.
	 */
	protected static InCallActivity connect(MainMenuActivity menu, String address, boolean audio, boolean video, boolean text, String... headers) throws Exception {
		dial(menu, address);
		FarEnd.answer(audio, video, text, headers);
		LinphoneCore engine = engine();
		waitFor("streams running", () -> engine.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
		// A few engine ticks for the app to take it in.
		long end = System.currentTimeMillis() + 300;
		waitFor("the app's rebuild", () -> System.currentTimeMillis() > end);
		Intent intent, last = null;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(InCallActivity.class.getName())) {
				last = intent;
			}
		}
		assertNotNull(last);
		ActivityController<InCallActivity> controller = Robolectric.buildActivity(InCallActivity.class, last).setup();
		screens.add(controller);
		return controller.get();
	}

	/** The engine the app runs. */
	protected static LinphoneCore engine() throws Exception {
		Field field = LinphoneManager.class.getDeclaredField("mLc");
		field.setAccessible(true);
		return (LinphoneCore) field.get(Core.getInstance().getLinphoneManager());
	}

	/** The drawable resource the image view shows. */
	protected static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	protected static TextView text(Activity screen, int id) {
		TextView view = (TextView) screen.findViewById(id);
		assertNotNull(view);
		return view;
	}
}
