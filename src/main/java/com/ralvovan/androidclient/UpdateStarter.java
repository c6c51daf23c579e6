/*
 * Receives the alarm broadcast that UpdateService schedules and starts that service only when auto
 * update is enabled in preferences. The started service then runs its update and re-arms the next
 * alarm.
 */
package com.ralvovan.androidclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvovan.androidclient.utils.PreferencesUtil;

/**
 * Class for handling the daily alarm for starting updates.
 *
 */
public class UpdateStarter extends BroadcastReceiver {

    public static final String REQUEST_UPDATE = "com.funkyandroid.ralvovan.REQUEST_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesUtil prefs = new PreferencesUtil(context);
        if(prefs.isAutoUpdateOn()) {
            Log.i("RalvoVan", "Auto update service started.");
            context.startService(new Intent(context, UpdateService.class));
        } else {
            Log.i("RalvoVan", "Auto update service not started.");
        }
    }

}
