/* Stand-in for the Linphone engine: content of an INFO message (never received here). */
package org.linphone.core;

public interface LinphoneContent {
	String getDataAsString();
}
