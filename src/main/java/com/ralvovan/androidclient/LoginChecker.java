package com.ralvovan.androidclient;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralvovan.androidclient.updaters.MyAppsUpdater;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Performs network checks in the background thread to determine whether the user's
 * stored credentials are correct.
 * Notifies interested clients when the task completes.
 */
public class LoginChecker extends AsyncTask<Void, Void, Integer> {

    /** An empty string. */
    private static final String EMPTY_STRING = "";

    /** The Context for connecting to other services. */
    private final Context mContext;

    /** Listener that reports upon success of failure of the login. */
    private OnLoginCheckListener listener;

    /** The URL for checking whether a user's username and password is correct. */
    private final static String LOGIN_CHECKER_URL =
        "https://appstore.example/AndroidApplications/client-support/authenticate";

    /**
     * Create a new asynchronous task using the provided context to access other services.
     */
    LoginChecker(final Context context, final OnLoginCheckListener aListener) {
        mContext = context;
        listener = aListener;
    }

    /**
     * Sets the listener that will be informed when the service completes.
     * This method must be called before the task completes.
     *
     * @param aListener the Listener to report when the task completes.
     */
    protected void setOnLoginCheckListener(final OnLoginCheckListener aListener) {
        listener = aListener;
    }

    @Override
    protected void onPreExecute() {
        if (null != listener) {
            listener.startingCheckin();
        }
    }

    @Override
    protected void onPostExecute(final Integer response) {
        if (null != listener) {
            listener.reportResult(response);
        }
    }

    @Override
    public Integer doInBackground(final Void... unused) {
        final ConnectivityManager cMgr =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Integer response;

        final NetworkInfo netInfo = cMgr.getActiveNetworkInfo();

        if (null != netInfo && netInfo.isAvailable() && netInfo.isConnected()) {

            try {
                // Reset the status of all applications
                final ContentValues aAppStoreValues = new ContentValues();
                aAppStoreValues.putNull("status");
                mContext.getContentResolver().update(
                        ApplicationsProvider.CONTENT_URI,
                        aAppStoreValues, null, null);

                final AuthenticationController.UserCredentials userCredentials =
                    AuthenticationController.getUserCredentials(mContext);
                response = checkWithServer(userCredentials.username, userCredentials.password);
            } catch (Exception e) {
                Log.e("RalvoVan", "Error during checking", e);
                response = OnLoginCheckListener.STATUS_UNCHECKED;
            }
        } else {
            Log.e("RalvoVan", "Aborting Check-in, Network unavailable");
            response = OnLoginCheckListener.STATUS_NO_NETWORK;
        }

        return response;
    }

    /**
     * Check with the server that the username and password are correct.
     *
     * @param username the claimed username of the user
     * @param password the claimed password of the user
     * @return  {@link OnLoginCheckListener#STATUS_OK} if the username and password were correct,
     *          {@link OnLoginCheckListener#STATUS_BAD} if either the username or password or both
     *              was/were wrong
     * @throws IOException if there is a problem communicating with the server.
     */
    private Integer checkWithServer(final String username, final String password) throws IOException {
        Log.d("RalvoVan", "Checking in with server for " + username);
        Integer response;

        // Mark the user's status in the database as unchecked
        final ContentValues values = new ContentValues();
        values.put("status", OnLoginCheckListener.STATUS_UNCHECKED);
        mContext.getContentResolver().update(CredentialsProvider.CONTENT_URI, values, null, null);

        // Create a new HttpClient and Post Header
        final HttpClient httpclient = new DefaultHttpClient();

        try {
            final HttpPost httppost = new HttpPost(LOGIN_CHECKER_URL);
            // Form parameters: username, password and device ID
            final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("u", username));
            nvps.add(new BasicNameValuePair("p", password));

            final TelephonyManager teleMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = teleMgr.getDeviceId();

            if (null == deviceId) {
                deviceId = EMPTY_STRING;
            }
            nvps.add(new BasicNameValuePair("d", deviceId));
            httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            // Execute HTTP Post Request

            final HttpResponse httpResponse = httpclient.execute(httppost);

            switch (httpResponse.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                    response = OnLoginCheckListener.STATUS_OK;

                    final MyAppsUpdater appsUpdater = new MyAppsUpdater();
                    final BufferedInputStream bufferedContent =
                        new BufferedInputStream(httpResponse.getEntity().getContent());
                    try {
                        appsUpdater.runUpdate(mContext, bufferedContent);
                    } catch (Exception e) {
                        Log.e("RalvoVan", "Error during update", e);
                        bufferedContent.close();
                    }

                    // Change the status of the user in the database to the received response
                    values.put("status", response);
                    mContext.getContentResolver().update(CredentialsProvider.CONTENT_URI, values, null, null);

                    break;
                default:
                    Log.e("RalvoVan", "Received bad response from server : "
                            + httpResponse.getStatusLine().getStatusCode());
                    response = OnLoginCheckListener.STATUS_BAD;

                    // Change the status of the user in the database to the received response
                    values.put("status", response);
                    mContext.getContentResolver().update(CredentialsProvider.CONTENT_URI, values, null, null);
            }
        } finally {
            // When HttpClient instance is no longer needed,
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            httpclient.getConnectionManager().shutdown();
        }

        return response;
    }

    /** Interface for classes wishing to be informed about the result of account authentication. */
    public interface OnLoginCheckListener {
        /** Constant reported when the Login Checker has terminated because it couldn't access
         *  the network.
         */
        int STATUS_NO_NETWORK = -2;

        /** Constant reported when the Login Checker could not determine whether the login is valid. */
        int STATUS_UNCHECKED = 1;

        /** Constants reported when the Login Checker has found that the user has entered incorrect
         *  login details. */
        int STATUS_BAD = -1;

        /** Constants reported when the Login Checker has found that the user has entered correct
         *  login details. */
        int STATUS_OK = 0;

        /** Reports to a listener that the Account Checker has started to run. */
        void startingCheckin();

        /** Reports to a listener whether the user has correctly entered the login details.
         *
         * @param response the result of the login checking process; one of
         *                 STATUS_BAD, STATUS_OK, STATUS_UNCHECKED or STATUS_NO_NETWORK.
         */
        void reportResult(int response);
    }
}
