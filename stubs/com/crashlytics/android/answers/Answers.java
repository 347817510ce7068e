// Stand-in for Fabric Crashlytics Answers' com.crashlytics.android.answers.Answers, the analytics
// client (the service is discontinued): events given to it are recorded nowhere.
package com.crashlytics.android.answers;

public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    /** Records nothing. */
    public void logCustom(CustomEvent event) {
    }
}
