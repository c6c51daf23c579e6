package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the nullwire crash reporter, which no package registry serves. Crash reporting is
 * a service that is not rebuilt here: registering only logs the report address.
 */
public final class ExceptionHandler {

    private ExceptionHandler() {
    }

    public static boolean register(final Context context, final String url) {
        Log.d("ExceptionHandler", "crash reports would go to " + url);
        return false;
    }
}
