/* Stand-in for the Linphone engine: state of a subscription (never reported here). */
package org.linphone.core;

public enum SubscriptionState {}
