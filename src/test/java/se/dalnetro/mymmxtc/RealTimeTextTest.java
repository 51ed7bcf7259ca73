package se.dalnetro.mymmxtc;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.linphone.core.FarEnd;

import se.dalnetro.mymmxtc.activity.InCallActivity;
import se.dalnetro.mymmxtc.activity.MainMenuActivity;
import se.dalnetro.mymmxtc.base.CallLogItem;
import se.dalnetro.mymmxtc.base.Core;

public class RealTimeTextTest extends AppTest {

	@Test
	public void textGoesOutAsT140OrSafeTextAndComesIn() throws Exception {
		MainMenuActivity menu = logIn("alice", "alice-secret");
		// T.140 negotiated: each character goes out on its own, backspace too.
		InCallActivity inCall = connect(menu, "1234", true, false, true);
		type(inCall);
		assertEquals("hi\b", FarEnd.getChars());
		FarEnd.sendChar('o');
		FarEnd.sendChar('k');
		FarEnd.sendChar('\b');
		waitFor("received text", () -> text(inCall, R.id.edit_incall_received_text).getText().toString().equals("o"));
		FarEnd.hangUp();
		waitFor("call released", () -> Core.getInstance().isCallNull());
		CallLogItem logged = Core.getInstance().getCallHistoryList().get(0);
		assertEquals("h", logged.getOutgoingText().toString());
		assertEquals("o", logged.getIncomingText().toString());
		// Typed after the hang-up, before the screen closes: nothing goes out.
		text(inCall, R.id.edit_incall_sent_text).append("x");
		assertEquals("hi\b", FarEnd.getChars());

		// No T.140, the far end offers SafeText: each character is a chat message.
		FarEnd.reset();
		InCallActivity safeText = connect(menu, "1234", true, false, false, "P-Safe-Text", "1");
		type(safeText);
		assertEquals(Arrays.asList("h", "i", "\b"), FarEnd.getMessages());
		assertEquals("", FarEnd.getChars());
		FarEnd.sendMessage("ab", "P-Safe-Text", "1");
		FarEnd.sendMessage("\b", "P-Safe-Text", "2");
		waitFor("received text", () -> text(safeText, R.id.edit_incall_received_text).getText().toString().equals("a"));
	}

	/** Types "hi" and erases the "i". */
	private static void type(InCallActivity inCall) {
		EditText sent = (EditText) text(inCall, R.id.edit_incall_sent_text);
		sent.append("h");
		sent.append("i");
		sent.getText().delete(1, 2);
	}
}
