/*
 * Reports exceptions the app has already caught to Crashlytics as non-fatal events, through a
 * static helper.
 */
package com.calbevex.hookup.util;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class CrashlyticsHandler {
    public static void init(Context context) {
    }

    public static void logHandledException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }
}
