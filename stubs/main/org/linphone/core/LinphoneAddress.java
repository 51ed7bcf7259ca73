/* Stand-in for the Linphone engine: a SIP address, display name and URI. */
package org.linphone.core;

public class LinphoneAddress {
	private final String displayName;
	private final String uri;

	LinphoneAddress(String displayName, String uri) {
		this.displayName = displayName;
		this.uri = uri;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** The URI, e.g. sip:alice@host. */
	public String asStringUriOnly() {
		return uri;
	}

	/** "Name" &lt;URI&gt; with a display name, else the URI. */
	public String asString() {
		return displayName != null ? "\"" + displayName + "\" <" + uri + ">" : uri;
	}
}
