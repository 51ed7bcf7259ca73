// Stand-in for the job dispatcher's trigger (not served): an execution window in seconds.
package com.firebase.jobdispatcher;

public class Trigger {

	final int windowStart;
	final int windowEnd;

	private Trigger(int windowStart, int windowEnd) {
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
	}

	/**
	 * The job runs between windowStart and windowEnd seconds from now; this replacement runs it at
	 * windowStart.
	 */
	public static Trigger executionWindow(int windowStart, int windowEnd) {
		return new Trigger(windowStart, windowEnd);
	}
}
