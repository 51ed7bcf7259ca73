// Stand-in for the job dispatcher's retry strategy (not served): taken by the builder, not applied.
package com.firebase.jobdispatcher;

public class RetryStrategy {

	public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();
}
