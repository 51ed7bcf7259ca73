/* Stand-in for the Linphone engine: why a call or a registration failed. */
package org.linphone.core;

public enum Reason { Declined, BadCredentials, NotFound, Unauthorized, IOError }
