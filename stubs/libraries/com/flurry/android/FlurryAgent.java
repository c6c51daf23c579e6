package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics library, which no package registry serves. Analytics is a
 * service that is not rebuilt here: a session is only logged.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(final Context context, final String apiKey) {
        Log.d("FlurryAgent", "session started for " + context.getClass().getSimpleName());
    }

    public static void onEndSession(final Context context) {
        Log.d("FlurryAgent", "session ended for " + context.getClass().getSimpleName());
    }
}
