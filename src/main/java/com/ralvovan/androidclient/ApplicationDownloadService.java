package com.ralvovan.androidclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.FileOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads application APKs from the store in the background, and broadcasts the end of each
 * download.
 */
public abstract class ApplicationDownloadService extends Service {

    /** The URL an application version's APK is downloaded from. */
    private static final String DOWNLOAD_URL = "http://storefront.example/AndroidApplications/client/!download?versionId=";

    /**
     * Downloads a version's APK into the files dir as "versionId.apk", then broadcasts
     * DOWNLOAD_ENDED with the appId and, when the download worked, the installUri of the file.
     */
    public void add(final long appId, final long versionId, final String appName, final boolean isPaid) {
        new Thread(new Runnable() {
            public void run() {
                final Intent ended = new Intent("com.ralvovan.DOWNLOAD_ENDED");
                ended.putExtra("appId", appId);
                final String fileName = versionId + ".apk";
                final HttpClient client = new DefaultHttpClient();
                try {
                    final HttpResponse response = client.execute(new HttpGet(DOWNLOAD_URL + versionId));
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        final FileOutputStream out = openFileOutput(fileName, Context.MODE_WORLD_READABLE);
                        try {
                            response.getEntity().writeTo(out);
                        } finally {
                            out.close();
                        }
                        ended.putExtra("installUri", Uri.fromFile(getFileStreamPath(fileName)).toString());
                    } else {
                        Log.e("RalvoVan", "Download of " + appName + " refused: " + response.getStatusLine());
                    }
                } catch (Exception e) {
                    Log.e("RalvoVan", "Error downloading " + appName, e);
                    deleteFile(fileName);
                } finally {
                    client.getConnectionManager().shutdown();
                }
                sendBroadcast(ended);
            }
        }, "Application Downloader").start();
    }
}
