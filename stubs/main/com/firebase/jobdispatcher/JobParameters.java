// Stand-in for the job dispatcher's job parameters (not served).
package com.firebase.jobdispatcher;

public interface JobParameters {

	String getTag();
}
