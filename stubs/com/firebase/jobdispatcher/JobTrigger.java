// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobTrigger: when a job may run,
// as a window in seconds from now (or, for a recurring job, from its previous run).
package com.firebase.jobdispatcher;

public class JobTrigger {
    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
