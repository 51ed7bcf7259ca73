/* Stand-in for the Linphone engine: state of a publication (never reported here). */
package org.linphone.core;

public enum PublishState {}
