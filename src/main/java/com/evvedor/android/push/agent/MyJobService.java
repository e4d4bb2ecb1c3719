package com.evvedor.android.push.agent;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Scheduled job that only logs; returning false from both methods ends it at once with no retry.
 */
public class MyJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d("devname-fcm", "Performing long running task in scheduled job");
        return false; // Answers the question: "Is there still work going on?"
    }
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false; // Answers the question: "Should this job be retried?"
    }
}
