/* Stand-in for the Linphone engine: a SIP INFO message (never received here). */
package org.linphone.core;

public interface LinphoneInfoMessage {
	LinphoneContent getContent();
}
