// Stand-in for the job dispatcher's Google Play driver (not served): holds the context the
// dispatcher gives the job services it creates.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

	final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context;
	}
}
