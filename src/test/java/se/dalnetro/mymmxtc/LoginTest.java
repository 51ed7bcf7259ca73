/*
 * Checks both login outcomes. A correct password registers the engine, stores the login in
 * Preferences, sends the push token to the server and reaches the main menu, and the external IP
 * becomes known. A wrong password keeps the login screen and shows the wrong-credentials message.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCore;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.Preferences;

public class LoginTest extends AppTest {

	@Test
	public void rightPasswordRegistersAndOpensMainMenu() throws Exception {
		MainMenuActivity menu = logIn("alice", "alice-secret");
		assertEquals(LinphoneCore.RegistrationState.RegistrationOk, FarEnd.getRegistrationState());
		// Both the valid-login flag and the username are written to Preferences on success.
		assertTrue(Preferences.get("validLogin", false));
		assertEquals("alice", Preferences.get("username", ""));
		// The token reaches the server after login has returned, so the test waits for it before
		// comparing it with Core's token.
		waitFor("push token at the server", () -> server.getNotificationToken("alice") != null);
		assertEquals(Core.getInstance().getGcmToken(), server.getNotificationToken("alice"));
		assertFalse(menu.isFinishing());
		// The external address, from the IP lookup services (here this machine).
		waitFor("external IP", () -> "127.0.0.1".equals(Core.getInstance().getExternalIP()));
	}

	@Test
	public void wrongPasswordShowsTheErrorOnTheLoginScreen() throws Exception {
		LoginActivity login = start();
		// Same domain and user as the success case; only the password differs.
		submit(login, server().getDomain(), "alice", "wrong");
		// The wait ends at the first non-empty message; the exact string is then compared with the
		// resource.
		waitFor("error message", () -> text(login, R.id.label_login_message).getText().length() > 0);
		assertEquals(login.getString(R.string.message_login_wrong_username_or_password), text(login, R.id.label_login_message).getText().toString());
	}
}
