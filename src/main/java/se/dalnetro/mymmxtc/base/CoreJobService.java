package se.dalnetro.mymmxtc.base;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * The background keep-alive job Core schedules while the app is in the background.
 */
public class CoreJobService extends JobService {

	@Override
	public boolean onStartJob(JobParameters job) {
		IntentListener.keepAlive();
		// The work is done here, so nothing is left running.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		return false;
	}
}
