// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.GooglePlayDriver: instead of
// Google Play services it hands jobs to the platform JobScheduler. The job's service must be
// declared in the manifest with android:permission="android.permission.BIND_JOB_SERVICE"; a job
// kept FOREVER needs the RECEIVE_BOOT_COMPLETED permission.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public final class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    int schedule(Job job) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // JobScheduler knows jobs by number; the tag gives it.
        int id = job.tag.hashCode();
        if (!job.replaceCurrent) {
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getId() == id) {
                    return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
                }
            }
        }
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, job.service));
        if (job.recurring) {
            builder.setPeriodic(job.trigger.windowEnd * 1000L);
        } else {
            builder.setMinimumLatency(job.trigger.windowStart * 1000L);
            builder.setOverrideDeadline(job.trigger.windowEnd * 1000L);
        }
        builder.setPersisted(job.lifetime == Lifetime.FOREVER);
        return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS
                ? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS
                : FirebaseJobDispatcher.SCHEDULE_RESULT_UNKNOWN_ERROR;
    }
}
