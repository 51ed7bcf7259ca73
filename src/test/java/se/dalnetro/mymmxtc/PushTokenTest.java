package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import se.dalnetro.mymmxtc.base.Core;

/**
 * The push token: at the server while logged in, deleted at close.
 */
public class PushTokenTest extends AppTest {

	@Test
	public void tokenRegisteredAtLoginAndDeletedAtClose() throws Exception {
		logIn("alice", "alice-secret");
		waitFor("token at the server", () -> server.getNotificationToken("alice") != null);
		assertEquals(Core.getInstance().getGcmToken(), server.getNotificationToken("alice"));

		// What exit does first.
		Core.getInstance().close();
		waitFor("token deleted", () -> server.getNotificationToken("alice") == null);
	}
}
