/*
 * Saves a login with a password the user server rejects and launches, expecting the app to land on
 * the login screen. The test waits for the message label to fill before comparing it with the
 * wrong username or password text.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.dalnetro.mymmxtc.activity.LoginActivity;

/**
 * The launcher with a saved login the server no longer accepts.
 */
public class AutoLoginRefusedTest extends AppTest {

	@Test
	public void refusedSavedLoginOpensLoginScreenWithTheError() throws Exception {
		savePreferences("validLogin", "true", "domain", server().getDomain(), "username", "alice", "password", "changed");
		launch();
		LoginActivity login = next(LoginActivity.class);
		waitFor("error message", () -> text(login, R.id.label_login_message).getText().length() > 0);
		assertEquals(login.getString(R.string.message_login_wrong_username_or_password), text(login, R.id.label_login_message).getText().toString());
	}
}
