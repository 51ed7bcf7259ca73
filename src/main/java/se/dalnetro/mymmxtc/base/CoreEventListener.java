/*
 * Listener base whose methods do nothing, so a subclass overrides only the events it handles.
 */
package se.dalnetro.mymmxtc.base;

/**
 * Receives the events Core fires. Each method does nothing; listeners override what they need.
 */
public class CoreEventListener {

	public void onRegistrationSuccess(int numberRegistered) {}

	public void onRegistrationFailure(int reason) {}

	public void onOutgoingCallProceeding() {}

	public void onOutgoingCallRinging() {}

	public void onOutgoingCallAnswered() {}

	public void onOutgoingCallDeclined(int reason) {}

	public void onCallClosed() {}

	/**
	 * MainMenuActivity's override receives the caller's address here and opens the ringing screen.
	 */
	public void onIncomingCall(String callerId) {}

	public void onIncomingCallCancelled() {}

	public void onKnockKnock() {}

	public void onNetworkSettingsDetectionSuccess() {}

	public void onNetworkSettingsDetectionFailure(int code) {}

	public void onReceivedSafeText(String text, int format) {}

	public void onReceivedText(String text) {}

	public void onReInvite() {}
}
