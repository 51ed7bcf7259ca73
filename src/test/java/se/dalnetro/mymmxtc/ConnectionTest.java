/*
 * Takes one session through every connection state, as seen in CoreService's status, its
 * notification and the main menu's banner. It logs in with the service running, drops the network,
 * brings up a second Wi-Fi network, has the far end refuse a registration refresh until the retry
 * timer succeeds, and closes Core while a retry is pending. Every step waits on the looper instead
 * of asserting at once, because the app reacts to broadcasts and engine callbacks later.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.linphone.core.FarEnd;
import org.linphone.core.Reason;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;

/**
 * The connection status: CoreService's notification and the banner on the main menu.
 */
public class ConnectionTest extends AppTest {

	/**
	 * Returns the body text of the notification posted with id 2, which the test compares with the
	 * online and offline status strings.
	 */
	static String notificationText() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(2).extras.getCharSequence("android.text").toString();
	}

	@Test
	public void onlineAfterLoginOfflineOnNetworkLossOrRefusalOnlineAgainOnTheNextNetworkOrRetry() throws Exception {
		LoginActivity login = start();
		// The service is created before the login is submitted, so the test holds it and can poll
		// its status for the whole session.
		CoreService service = startService();
		submit(login, server().getDomain(), "alice", "alice-secret");
		MainMenuActivity menu = next(MainMenuActivity.class);
		waitFor("online", () -> service.getStatus() == CoreService.Status.online);
		assertEquals(menu.getString(R.string.label_notification_status_online), notificationText());
		assertEquals(View.GONE, menu.findViewById(R.id.connectionStatusView).getVisibility());
		// The Wi-Fi network's bitrates reached the engine, with the video size they give.
		assertNotNull(engine().getPreferredVideoSize());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connectivity; the broadcast is what makes the app's
		// receiver look again.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("banner", () -> menu.findViewById(R.id.connectionStatusView).getVisibility() == View.VISIBLE);
		assertEquals(menu.getString(R.string.message_login_network_error), text(menu, R.id.connectionStatusLabel).getText().toString());
		assertEquals(CoreService.Status.offline, service.getStatus());
		assertEquals(menu.getString(R.string.label_notification_status_offline), notificationText());

		// Another network: the engine is told and registers again; the banner goes.
		NetworkInfo home = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(home).setExtraInfo("\"home\"");
		shadowOf(connectivity).setActiveNetworkInfo(home);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("online again", () -> service.getStatus() == CoreService.Status.online);
		waitFor("banner gone", () -> menu.findViewById(R.id.connectionStatusView).getVisibility() == View.GONE);
		// The stored name is the Wi-Fi extra info exactly as set, quotes included.
		assertEquals("\"home\"", Core.getInstance().getConnectionManager().getCurrentNetworkName());

		// A refused refresh: offline, and the re-register timer (5 s, then doubling) registers again.
		FarEnd.refuseRegistration(Reason.IOError);
		// While the refusal is set, the far end rejects registrations with IOError;
		// refreshRegister forces one now so the refusal is seen at once.
		Core.getInstance().refreshRegister();
		waitFor("offline", () -> service.getStatus() == CoreService.Status.offline);
		// Passing null lifts the refusal, so the next timed retry succeeds.
		FarEnd.refuseRegistration(null);
		waitFor("online after the re-register timer", () -> service.getStatus() == CoreService.Status.online);

		// Closed while the re-register timer is pending: the timer does not fire on the closed connection.
		FarEnd.refuseRegistration(Reason.IOError);
		Core.getInstance().refreshRegister();
		waitFor("offline", () -> service.getStatus() == CoreService.Status.offline);
		Throwable[] crash = new Throwable[1];
		// Unhandled exceptions from other threads, such as a timer firing after close, are
		// recorded here so that the final assertion can see them.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		Core.getInstance().close();
		// Six seconds is longer than the first 5 s retry delay, so a timer still pending would
		// have fired during this wait.
		long end = System.currentTimeMillis() + 6000;
		waitFor("the re-register timer's time", () -> System.currentTimeMillis() > end);
		assertNull(crash[0]);
	}
}
