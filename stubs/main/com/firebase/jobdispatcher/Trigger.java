// Stand-in for the job dispatcher's trigger (not served): the start of an execution window in seconds.
package com.firebase.jobdispatcher;

public class Trigger {

	final int windowStart;

	private Trigger(int windowStart) {
		this.windowStart = windowStart;
	}

	/**
	 * The job runs between windowStart and windowEnd seconds from now; this replacement runs it at
	 * windowStart.
	 */
	public static Trigger executionWindow(int windowStart, int windowEnd) {
		return new Trigger(windowStart);
	}
}
