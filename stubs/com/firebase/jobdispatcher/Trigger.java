// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Trigger: makes the JobTrigger
// of a job.
package com.firebase.jobdispatcher;

public final class Trigger {
    private Trigger() {
    }

    /** The job runs between windowStart and windowEnd seconds. */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("bad execution window");
        }
        return new JobTrigger(windowStart, windowEnd);
    }
}
