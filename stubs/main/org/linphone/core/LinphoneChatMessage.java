/* Stand-in for the Linphone engine: a chat message of a call's room, or one real-time character. */
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinphoneChatMessage {
	private final String text;
	final Map<String, String> headers = new LinkedHashMap<>();

	LinphoneChatMessage(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	/** Repeated headers read as one, values joined by ", ". Null when absent. */
	public String getCustomHeader(String name) {
		return headers.get(name);
	}

	/** Sends one real-time (T.140) character to the far end. */
	public void putChar(long character) throws LinphoneCoreException {
		FarEnd.chars.appendCodePoint((int) character);
	}
}
