package com.ralvovan.androidclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import host.Host;

/** What the tests share: the catalogue loaded from the store stand-in, and waiting on the app. */
final class Store {

    private Store() {
    }

    /** Installs the app in its host and lets UpdateService load the stand-in's catalogue. */
    static UpdateService loaded() throws Exception {
        final UpdateService updates = Host.install();
        Host.settle(updates);
        return updates;
    }

    /** A test's own call to the stand-in: "catalogue" (empty body: back to its file) or "bought?…". */
    static void standIn(final String call, final String body) throws IOException {
        final HttpURLConnection connection =
                (HttpURLConnection) new URL("http://storefront.example/stand-in/" + call).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(connection.getResponseCode() == 200);
    }

    /** The stand-in's catalogue, with one text replaced. */
    static String catalogueWith(final String text, final String replacement) throws IOException {
        final String catalogue = Files.readString(Path.of("stubs/catalogue.txt"));
        assertTrue(catalogue.contains(text));
        return catalogue.replace(text, replacement);
    }

    /** Runs the main thread's posted work until done, for at most ten seconds. */
    static void waitUntil(final BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The next activity the app asked for. */
    static Intent nextStarted() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /** A screen's application list, laid out so its rows exist. */
    static ListView list(final Activity screen) {
        final ListView list = (ListView) screen.findViewById(R.id.application_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The text of a view in a row. */
    static String text(final View row, final int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The names of a list's rows, each followed by ';'. */
    static String names(final ListView list) {
        final StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(text(list.getChildAt(i), R.id.name)).append(';');
        }
        return names.toString();
    }
}
