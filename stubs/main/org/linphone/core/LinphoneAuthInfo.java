/* Stand-in for the Linphone engine: only named by the listener, never created here. */
package org.linphone.core;

public interface LinphoneAuthInfo {}
