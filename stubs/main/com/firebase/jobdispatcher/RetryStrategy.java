// Stand-in for the job dispatcher's retry strategy (not served): kept on the job, not applied.
package com.firebase.jobdispatcher;

public class RetryStrategy {

	public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();
}
