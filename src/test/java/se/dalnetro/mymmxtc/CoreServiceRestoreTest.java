/*
 * Rebuilds the state of a process the system restarted: preferences already hold a valid login,
 * Wi-Fi is the active network, and CoreService is created with no activity running. After a
 * connectivity broadcast, the test expects Core to be in the background and the service to reach
 * online with the engine registered.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;

/**
 * The system recreates CoreService in a new process (memory wiped): it restores the saved login
 * in the background.
 */
public class CoreServiceRestoreTest extends AppTest {

	@Test
	public void serviceInNewProcessLogsInInTheBackground() throws Exception {
		// These saved keys stand for what an earlier process left behind; nothing in this test
		// goes through the login screen.
		savePreferences("validLogin", "true", "domain", server().getDomain(), "username", "alice", "password", "alice-secret");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		Application app = RuntimeEnvironment.getApplication();
		// The shadowed ConnectivityManager reports this connected Wi-Fi network to anything that
		// asks after the broadcast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

		// Only the service is built, so no screen is in the foreground; the assertion below relies
		// on that.
		CoreService service = Robolectric.buildService(CoreService.class).create().get();
		// The broadcast is sent only after create(), so the service already exists when the
		// connectivity change arrives.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Core.getInstance().isBackground());
		waitFor("online", () -> service.getStatus() == CoreService.Status.online);
		assertEquals(LinphoneCore.RegistrationState.RegistrationOk, FarEnd.getRegistrationState());
	}
}
