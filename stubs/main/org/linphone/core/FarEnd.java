/* Stand-in for the Linphone engine: the far end of the network. A run or a test plays the other side through
 * these static calls, and reads what the app sent. What it does reaches the app at the core's next iterate(). */
package org.linphone.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FarEnd {
	/** The core the app created last, until it is destroyed. */
	static volatile LinphoneCore core;
	static volatile Reason refusal;
	static volatile String calledAddress;
	static volatile LinphoneCallParams callParams;
	static volatile LinphoneCallParams answerParams;
	static final StringBuffer dtmf = new StringBuffer();
	static final StringBuffer chars = new StringBuffer();
	static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

	private FarEnd() {
	}

	/** Forgets what the app sent and accepts registrations again. */
	public static void reset() {
		refusal = null;
		calledAddress = null;
		callParams = null;
		answerParams = null;
		dtmf.setLength(0);
		chars.setLength(0);
		messages.clear();
	}

	// Acting

	/** Calls the app: IncomingReceived from "displayName" &lt;uri&gt; (displayName may be null), offering the
	 * media given; headers are name, value pairs. Nothing happens while the app has a call. */
	public static void callIn(String displayName, String uri, boolean audio, boolean video, boolean text, String... headers) {
		LinphoneCore lc = core;
		synchronized (lc) {
			if (lc.call != null) {
				return;
			}
			LinphoneCallParams offer = params(lc, audio, video, text, headers);
			lc.call = new LinphoneCall(CallDirection.Incoming, new LinphoneAddress(displayName, uri), params(lc, audio, video, text), offer);
			lc.post(lc.call, LinphoneCall.State.IncomingReceived, "Incoming call");
		}
	}

	/** Answers the app's outgoing call with the media given (Connected "Connected", then StreamsRunning). */
	public static void answer(boolean audio, boolean video, boolean text, String... headers) {
		LinphoneCall c = outgoing();
		if (c != null) {
			core.connect(c, c.current, params(core, audio, video, text, headers));
		}
	}

	/** Declines the app's outgoing call: CallEnd with reason Declined. */
	public static void decline() {
		core.end(outgoing(), LinphoneCall.State.CallEnd, "Declined", Reason.Declined);
	}

	/** Error "Busy here". */
	public static void busy() {
		core.end(outgoing(), LinphoneCall.State.Error, "Busy here", null);
	}

	/** Error "Not Found". */
	public static void notFound() {
		core.end(outgoing(), LinphoneCall.State.Error, "Not Found", null);
	}

	/** Error "Request timeout". */
	public static void noAnswer() {
		core.end(outgoing(), LinphoneCall.State.Error, "Request timeout", null);
	}

	/** Hangs up the call, or cancels it while it rings: CallEnd "Call terminated", then CallReleased. */
	public static void hangUp() {
		core.end(core.call, LinphoneCall.State.CallEnd, "Call terminated", null);
	}

	/** Sends one real-time character: isComposingReceived, the call's room returning it from getChar(). */
	public static void sendChar(long character) {
		final LinphoneCore lc = core;
		final LinphoneChatRoom room = room(lc);
		lc.post(() -> {
			room.lastChar = character;
			lc.listener.isComposingReceived(lc, room);
		});
	}

	/** Sends a chat message (headers: name, value pairs) to the call's room: messageReceived. */
	public static void sendMessage(String text, String... headers) {
		final LinphoneCore lc = core;
		final LinphoneChatRoom room = room(lc);
		final LinphoneChatMessage message = new LinphoneChatMessage(text);
		for (int i = 0; i + 1 < headers.length; i += 2) {
			message.headers.merge(headers[i], headers[i + 1], (a, b) -> a + ", " + b);
		}
		lc.post(() -> lc.listener.messageReceived(lc, room, message));
	}

	/** Refuses every registration from now on with this reason (RegistrationFailed); null accepts again. */
	public static void refuseRegistration(Reason reason) {
		refusal = reason;
	}

	// Reading

	/** The state of the app's default account as the app last heard it. */
	public static LinphoneCore.RegistrationState getRegistrationState() {
		LinphoneCore lc = core;
		return lc == null || lc.getDefaultProxyConfig() == null ? LinphoneCore.RegistrationState.RegistrationNone : lc.getDefaultProxyConfig().state;
	}

	/** The URI the app last called, e.g. sip:1234@host. */
	public static String getCalledAddress() {
		return calledAddress;
	}

	/** The params of the app's last outgoing call, as sent. */
	public static LinphoneCallParams getCallParams() {
		return callParams;
	}

	/** The params the app last answered an incoming call with, as sent. */
	public static LinphoneCallParams getAnswerParams() {
		return answerParams;
	}

	/** The DTMF digits the app sent, in order. */
	public static String getDtmf() {
		return dtmf.toString();
	}

	/** The real-time characters the app sent, in order (a BOM is U+FEFF). */
	public static String getChars() {
		return chars.toString();
	}

	/** The texts of the chat messages the app sent, in order. */
	public static List<String> getMessages() {
		return new ArrayList<>(messages);
	}

	private static LinphoneCall outgoing() {
		LinphoneCall c = core.call;
		return c != null && c.getDirection() == CallDirection.Outgoing ? c : null;
	}

	private static LinphoneChatRoom room(LinphoneCore lc) {
		LinphoneCall c = lc.call;
		return c != null ? c.getChatRoom() : new LinphoneChatRoom();
	}

	private static LinphoneCallParams params(LinphoneCore lc, boolean audio, boolean video, boolean text, String... headers) {
		LinphoneCallParams p = new LinphoneCallParams(lc, audio, video, text);
		for (int i = 0; i + 1 < headers.length; i += 2) {
			p.addCustomHeader(headers[i], headers[i + 1]);
		}
		return p;
	}
}
