// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobParameters: the job a
// JobService is asked to run, here wrapping the platform JobScheduler's parameters.
package com.firebase.jobdispatcher;

public final class JobParameters {
    final android.app.job.JobParameters params;

    JobParameters(android.app.job.JobParameters params) {
        this.params = params;
    }
}
