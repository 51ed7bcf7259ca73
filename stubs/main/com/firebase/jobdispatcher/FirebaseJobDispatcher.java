// Stand-in for the job dispatcher (not served): schedules jobs on the main looper. At the start of
// the job's window its service is created and onStartJob runs; a recurring job runs again each
// window until cancelled. A job with the tag of a scheduled one replaces it.
package com.firebase.jobdispatcher;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseJobDispatcher {

	private final GooglePlayDriver driver;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Scheduled> scheduled = new HashMap<String, Scheduled>();

	public FirebaseJobDispatcher(GooglePlayDriver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	public synchronized void mustSchedule(Job job) {
		cancel(job.getTag());
		Scheduled run = new Scheduled(job);
		scheduled.put(job.getTag(), run);
		handler.postDelayed(run, job.trigger.windowStart * 1000L);
	}

	/**
	 * Stops the job with this tag; a started service gets onStopJob.
	 */
	public synchronized int cancel(String tag) {
		Scheduled run = scheduled.remove(tag);
		if (run != null) {
			handler.removeCallbacks(run);
			if (run.service != null) {
				run.service.onStopJob(run.job);
			}
		}
		return 0;
	}

	private class Scheduled implements Runnable {

		private final Job job;
		private JobService service;

		Scheduled(Job job) {
			this.job = job;
		}

		@Override
		public void run() {
			synchronized (FirebaseJobDispatcher.this) {
				if (scheduled.get(job.getTag()) != this) {
					return;
				}
				if (job.recurring) {
					handler.postDelayed(this, job.trigger.windowStart * 1000L);
				} else {
					scheduled.remove(job.getTag());
				}
			}
			try {
				service = job.service.newInstance();
				service.attach(driver.context);
				service.onCreate();
				service.onStartJob(job);
			} catch (Exception e) {
				Log.w("myMMXtc", "Failed to start job " + job.getTag(), e);
			}
		}
	}
}
