/*
 * Checks that launching the app with no saved login gets past the splash and opens the login
 * screen, with the domain field shown and the login button disabled.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import se.dalnetro.mymmxtc.activity.LoginActivity;
import se.dalnetro.mymmxtc.base.Core;

public class StartTest extends AppTest {

	@Test
	public void launcherWithNoSavedLoginOpensLogin() {
		LoginActivity login = start();
		assertTrue(Core.getInstance().isPastSplash());
		assertEquals(View.VISIBLE, login.findViewById(R.id.edit_login_domain).getVisibility());
		assertFalse(login.findViewById(R.id.btn_login_login).isEnabled());
	}
}
