/*
 * Entry activity that shows nothing itself: onCreate starts UpdateService, launches a background
 * self-update check, opens the screen chosen in preferences and then finishes. onStart and onStop
 * open and close an analytics session.
 */
package com.ralvovan.androidclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvovan.androidclient.utils.ButtonUtils;
import com.ralvovan.androidclient.utils.PreferencesUtil;
import com.flurry.android.FlurryAgent;

/**
 * Main launching point for the RalvoVan client.
 * 
 */
public class RalvoVanClient extends Activity {

    /**
     *  Preferences manager.
     */
    private transient PreferencesUtil prefs;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switchToUserScreen();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    /**
     *  Switches the user to the screen after this one.
     */
    private void switchToUserScreen() {
        // startService keeps the service running independently of the bindings made by the other
        // screens.
        startService(new Intent(RalvoVanClient.this, UpdateService.class));
        // The check runs on its own named thread so it does not hold up the main thread while the
        // next screen opens.
        new Thread(new SelfUpdateCheckerThread(this), "Self Update Checker").start();
        prefs = new PreferencesUtil(this);
        // Any other stored view also opens categories.
        switch (prefs.getView()) {
            case PreferencesUtil.VIEW_POPULAR:
                ButtonUtils.startPopular(RalvoVanClient.this);
                break;
            case PreferencesUtil.VIEW_LATEST:
                ButtonUtils.startNewApps(RalvoVanClient.this);
                break;
            case PreferencesUtil.VIEW_CATEGORIES:
                ButtonUtils.startCategories(RalvoVanClient.this);
                break;
            default:
                ButtonUtils.startCategories(RalvoVanClient.this);
                break;
        } 

        // Finishing removes this activity from the back stack, so pressing Back on the chosen
        // screen does not return to an empty screen.
        finish();
    }    
}
