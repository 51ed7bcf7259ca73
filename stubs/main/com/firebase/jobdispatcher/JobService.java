// Stand-in for the job dispatcher's job service (not served): the dispatcher creates it, gives it
// its context and calls onStartJob on the main thread.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

	/**
	 * @return true while the job still runs in the background
	 */
	public abstract boolean onStartJob(JobParameters job);

	/**
	 * @return true when the job should be retried
	 */
	public abstract boolean onStopJob(JobParameters job);

	void attach(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
