// Stand-in for Fabric Crashlytics Answers' com.crashlytics.android.answers.CustomEvent: a named
// analytics event with attributes, which the Answers stand-in records nowhere, so none are kept.
package com.crashlytics.android.answers;

public class CustomEvent {

    public CustomEvent(String name) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }
}
