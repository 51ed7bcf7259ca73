/*
 * Logs in and dials repeatedly. Each of four far-end refusals must close the screen and add one
 * unanswered outgoing entry to the history. A call to the media-mail address adds no entry, and a
 * connected call is logged answered with the address as dialed. Last, removing the app's task
 * through a fresh CoreService must end an ongoing call at the far end.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.linphone.core.FarEnd;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;

import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreService;

public class OutgoingCallTest extends AppTest {

	@Test
	public void dialedCallIsRefusedOrAnsweredAndLogged() throws Exception {
		MainMenuActivity menu = logIn("alice", "alice-secret");
		List<CallLogItem> history = Core.getInstance().getCallHistoryList();
		// Each refusal goes through the same dial, check and log assertions in the loop below.
		Runnable[] refusals = {FarEnd::decline, FarEnd::busy, FarEnd::notFound, FarEnd::noAnswer};
		for (Runnable refusal : refusals) {
			// The size before dialing, so that exactly one new entry is required per refused call.
			int logged = history.size();
			InCallActivity ringing = dial(menu, "5678");
			// The dialed number becomes a SIP address with "sip:" in front and a domain after it.
			assertTrue(FarEnd.getCalledAddress().startsWith("sip:5678@"));
			assertTrue(FarEnd.getCallParams().getAudioEnabled());
			assertTrue(FarEnd.getCallParams().getVideoEnabled());
			refusal.run();
			waitFor("screen closed", ringing::isFinishing);
			waitFor("call released", () -> Core.getInstance().isCallNull());
			// The new entry is at index 0, outgoing and unanswered whichever refusal ended the
			// call.
			assertEquals(logged + 1, history.size());
			assertEquals(CallLogItem.DIRECTION_OUTGOING, history.get(0).getDirection());
			assertFalse(history.get(0).isAnswered());
		}

		// Calls to the media-mail admin are not logged.
		int logged = history.size();
		InCallActivity mediaMail = dial(menu, "sip:mediamail_MN_7@localhost");
		FarEnd.hangUp();
		waitFor("screen closed", mediaMail::isFinishing);
		waitFor("call released", () -> Core.getInstance().isCallNull());
		// The history size is unchanged, so no entry was written for this address.
		assertEquals(logged, history.size());

		InCallActivity inCall = connect(menu, "1234", true, true, true);
		assertFalse(inCall.isFinishing());
		inCall.findViewById(R.id.btn_incall_hangup).performClick();
		assertTrue(inCall.isFinishing());
		assertTrue(Core.getInstance().isCallNull());
		// The entry keeps the address as it was dialed, without a scheme or domain.
		assertEquals("1234", history.get(0).getSipAddress());
		assertTrue(history.get(0).isAnswered());

		// A dialed call is a call for the whole app: swiping the app away ends it.
		LinphoneCore engine = engine();
		// Waits until the engine has dropped the hung-up call, so the getCurrentCall below returns
		// the new call.
		waitFor("hung-up call released", () -> engine.getCurrentCall() == null);
		connect(menu, "1234", true, false, false);
		LinphoneCall call = engine.getCurrentCall();
		// A newly built CoreService receives onTaskRemoved with a null intent, as if the app had
		// been swiped away.
		Robolectric.buildService(CoreService.class).create().get().onTaskRemoved(null);
		// The far end sees the call released, which shows the removal ended it.
		waitFor("call ended at the far end", () -> call.getState() == LinphoneCall.State.CallReleased);
	}
}
