// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Lifetime: how long a scheduled
// job is kept.
package com.firebase.jobdispatcher;

public final class Lifetime {
    /** Dropped when the device reboots. */
    public static final int UNTIL_NEXT_BOOT = 1;
    /** Kept across reboots. */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
