/*
 * Has the far end call in and covers three outcomes. An answered call opens the in-call screen and
 * is logged as incoming and answered. A declined call from a known contact shows the contact's
 * name. A call left ringing past the ringing timeout closes on its own.
 */
package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.linphone.core.FarEnd;

import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.IncomingCallActivity;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.Core;

public class IncomingCallTest extends AppTest {

	@Test
	public void answerOpensTheInCallScreenAndDeclineEndsTheCall() throws Exception {
		logIn("alice", "alice-secret");
		// The caller sends its own display name here, so the ringing screen shows that name rather
		// than a contact lookup.
		FarEnd.callIn("Reception", "sip:100@localhost", true, true, true);
		IncomingCallActivity ringing = next(IncomingCallActivity.class);
		assertEquals("Reception", text(ringing, R.id.label_incomingcall_from).getText().toString());
		// The watch's notification.
		NotificationManager notifications = (NotificationManager) ringing.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification with id 1 carries the caller's name as its text.
		assertEquals("Reception", shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		ringing.findViewById(R.id.btn_incomingcall_answer).performClick();
		assertTrue(ringing.isFinishing());
		InCallActivity inCall = next(InCallActivity.class);
		// The call was offered with audio and video, and the answer accepts both.
		assertTrue(FarEnd.getAnswerParams().getAudioEnabled());
		assertTrue(FarEnd.getAnswerParams().getVideoEnabled());
		FarEnd.hangUp();
		waitFor("in-call screen closed", inCall::isFinishing);
		waitFor("call released", () -> Core.getInstance().isCallNull());
		// The newest call is at index 0 of the history.
		CallLogItem logged = Core.getInstance().getCallHistoryList().get(0);
		assertEquals(CallLogItem.DIRECTION_INCOMING, logged.getDirection());
		assertTrue(logged.isAnswered());

		// A known contact's name shows when the caller sends none.
		FarEnd.callIn(null, "sip:bob@localhost", true, true, true);
		ringing = next(IncomingCallActivity.class);
		assertEquals("Bob Berg", text(ringing, R.id.label_incomingcall_from).getText().toString());
		ringing.findViewById(R.id.btn_incomingcall_decline).performClick();
		assertTrue(ringing.isFinishing());
		waitFor("call released", () -> Core.getInstance().isCallNull());

		// Unanswered past the server's ringing timeout: declined.
		Core.getInstance().setRingingTimeout(1);
		FarEnd.callIn("Reception", "sip:100@localhost", true, true, true);
		IncomingCallActivity unanswered = next(IncomingCallActivity.class);
		waitFor("declined at the timeout", unanswered::isFinishing);
		waitFor("call released", () -> Core.getInstance().isCallNull());
	}
}
