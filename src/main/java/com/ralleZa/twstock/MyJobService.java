/*
 * Scheduled job service that only logs when a job starts.
 */
package com.ralleZa.twstock;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {

	private static final String TAG = "MyJobService";

	@Override
	public boolean onStartJob(JobParameters job) {
		Log.d(TAG, "Performing long running task in scheduled job");
		// False reports the job finished, with no work left running.
		return false;
	}
	@Override
	public boolean onStopJob(JobParameters job) {
		// False asks the dispatcher not to reschedule a stopped job.
		return false;
	}
}
