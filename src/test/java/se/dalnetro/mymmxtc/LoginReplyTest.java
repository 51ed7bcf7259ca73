package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;

/**
 * A login answer without service contacts, with the media proxy on at the server, in a plain build
 * (no media proxy build configuration).
 */
public class LoginReplyTest extends AppTest {

	@Test
	public void answerWithoutServiceContactsLogsInAndKeepsTheServersMediaProxy() throws Exception {
		MainMenuActivity menu = logIn("bob", "bob-secret");
		assertFalse(menu.isFinishing());
		assertTrue(Core.getInstance().getSettings().getUseMediaProxy());
	}
}
