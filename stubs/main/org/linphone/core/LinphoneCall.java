/* Stand-in for the Linphone engine: one call. Its state changes when the listener hears it, in iterate(). */
package org.linphone.core;

public class LinphoneCall {
	public enum State { IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Error, CallEnd, CallReleased }

	private final CallDirection direction;
	private final LinphoneAddress remoteAddress;
	LinphoneCallParams current;
	LinphoneCallParams remote;
	volatile State state;
	Reason reason;
	/** Set once the end of the call is queued; later ends are ignored. */
	boolean ended;
	private boolean cameraEnabled = true;
	private final LinphoneChatRoom chatRoom = new LinphoneChatRoom();

	LinphoneCall(CallDirection direction, LinphoneAddress remoteAddress, LinphoneCallParams current, LinphoneCallParams remote) {
		this.direction = direction;
		this.remoteAddress = remoteAddress;
		this.current = current;
		this.remote = remote;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	/** OutgoingInit for a call just placed, null for an incoming one until IncomingReceived reaches the listener. */
	public State getState() {
		return state;
	}

	public Reason getReason() {
		return reason;
	}

	/** Local params: what this side offered, then what both agreed. */
	public LinphoneCallParams getCurrentParams() {
		return current;
	}

	/** The far end's offer or answer (no media before it answers). */
	public LinphoneCallParams getRemoteParams() {
		return remote;
	}

	public LinphoneChatRoom getChatRoom() {
		return chatRoom;
	}

	public void enableCamera(boolean enable) {
		cameraEnabled = enable;
	}

	public boolean cameraEnabled() {
		return cameraEnabled;
	}

	public LinphoneCallStats getAudioStats() {
		return new LinphoneCallStats();
	}

	public LinphoneCallStats getVideoStats() {
		return new LinphoneCallStats();
	}
}
