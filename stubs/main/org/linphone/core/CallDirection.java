/* Stand-in for the Linphone engine: which side placed a call. */
package org.linphone.core;

public enum CallDirection { Outgoing, Incoming }
