/*
 * Logs in and waits for the server's two messages, and checks that the main menu asked for camera
 * and microphone permission. It then empties Core's message list, runs a call that the far end
 * ends, and waits for the list to hold two messages again, which can only come from a fetch after
 * the call.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.ArrayList;

import org.junit.Test;
import org.linphone.core.FarEnd;

import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.Core;

/**
 * The server's messages, fetched at login and again after each call; the main menu's first show
 * asks for the camera and the microphone.
 */
public class MessagesTest extends AppTest {

	@Test
	public void messagesFetchedAfterLoginAndAfterACall() throws Exception {
		MainMenuActivity menu = logIn("alice", "alice-secret");
		waitFor("messages at login", () -> Core.getInstance().getMessages() != null && Core.getInstance().getMessages().size() == 2);
		// Only the last permission request is checked: camera first, then microphone.
		assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO },
				shadowOf(menu).getLastRequestedPermission().requestedPermissions);

		// Empty at this point, so the later wait cannot be met by the messages fetched at login.
		Core.getInstance().setMessages(new ArrayList<>());
		// The call is offered with audio only.
		InCallActivity call = connect(menu, "sip:bob@localhost", true, false, false);
		FarEnd.hangUp();
		waitFor("call screen closed", call::isFinishing);
		waitFor("messages after the call", () -> Core.getInstance().getMessages().size() == 2);
	}
}
