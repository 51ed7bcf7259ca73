/* Stand-in for the Linphone engine: the text room of a call. */
package org.linphone.core;

public class LinphoneChatRoom {
	long lastChar;

	public LinphoneChatMessage createLinphoneChatMessage(String text) {
		return new LinphoneChatMessage(text);
	}

	/** Delivers the message to the far end. */
	public void sendChatMessage(LinphoneChatMessage message) {
		FarEnd.messages.add(message.getText());
	}

	/** The last real-time character from the far end. */
	public long getChar() {
		return lastChar;
	}
}
