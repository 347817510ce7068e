// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobService: the service a
// scheduled job runs in, here started by the platform JobScheduler (see GooglePlayDriver).
package com.firebase.jobdispatcher;

public abstract class JobService extends android.app.job.JobService {

    /** Returns true while work started here still runs. */
    public abstract boolean onStartJob(JobParameters job);

    /** Returns true to have the stopped job run again. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new JobParameters(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new JobParameters(params));
    }
}
