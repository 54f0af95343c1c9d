/*
 * Stand-in for Crashlytics, the crash reporting service, whose SDK no registry here serves. It
 * reports to no server: it keeps the user identifier and logs each exception with it through
 * android.util.Log under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception for user " + userIdentifier, throwable);
    }
}
