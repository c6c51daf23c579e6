/*
 * Tests of the binary feed format read by the updaters and of the ETag file cache. Records are
 * written big-endian into records through out. string adds a UTF-8 value behind a 1- or 2-byte
 * length, and feed() puts the 4-byte record size in front before an updater reads the stream. The
 * cache tests check that a fresh copy is reused and a stale one is revalidated by its ETag. They
 * also check that a truncated body is not kept and that a failed fetch falls back to the cached
 * file.
 */
package com.ralvovan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;

import com.ralvovan.androidclient.updaters.ApplicationUpdater;
import com.ralvovan.androidclient.updaters.CategoriesUpdater;
import com.ralvovan.androidclient.updaters.ReleasesUpdater;
import com.ralvovan.androidclient.utils.ETagCacheDownloader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class FeedsAndCacheTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty buffer. A test
     * that builds a second feed calls reset first.
     */
    private final ByteArrayOutputStream records = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(records);

    /**
     * The length is the UTF-8 byte count, not the character count. "Émile's Maze" has 12
     * characters, but É takes 2 bytes, so 13 is written.
     */
    private void string(final String value, final int lengthBytes) throws IOException {
        final byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        if (lengthBytes == 1) {
            out.writeByte(utf8.length);
        } else {
            out.writeShort(utf8.length);
        }
        out.write(utf8);
    }

    /** The records written so far, after their 4-byte size. */
    private InputStream feed() throws IOException {
        final ByteArrayOutputStream whole = new ByteArrayOutputStream();
        // The size counts only the record bytes after it. In the first test that is 3 ints (12) +
        // 2-byte length + 13 name bytes + 1 pricing byte = 28.
        new DataOutputStream(whole).writeInt(records.size());
        records.writeTo(whole);
        return new ByteArrayInputStream(whole.toByteArray());
    }

    /**
     * Reads the listed columns of one application and joins them as text, each followed by '|', so
     * a whole row compares as one string.
     */
    private static String row(final String columns, final long appId) {
        final Cursor cursor = Host.app().getContentResolver().query(
                ContentUris.withAppendedId(ApplicationsProvider.CONTENT_URI, appId), columns.split(","), null, null, null);
        final StringBuilder row = new StringBuilder();
        cursor.moveToNext();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            row.append(cursor.getString(i)).append('|');
        }
        cursor.close();
        return row.toString();
    }

    @Test
    public void feedsAreReadAsSizedBigEndianNumbersAndLengthPrefixedStrings() throws IOException {
        // An application record, in the order the row check confirms: id 7, category 11, publisher
        // 3, the name with a 2-byte length, and a pricing byte of 1.
        out.writeInt(7);
        out.writeInt(11);
        out.writeInt(3);
        string("Émile's Maze", 2);
        out.writeByte(1);
        new ApplicationUpdater().runUpdate(Host.app(), feed(), 0);
        assertEquals("11|3|Émile's Maze|1|", row("category_id,pub_id,name,pricing", 7));

        records.reset();
        // 300 bytes do not fit a one-byte length, so the flags exercise the 2-byte prefix.
        final String flags = "x".repeat(300);
        // A release record for app 7: lv_id, publication time as a long, version code 12, minimum
        // SDK 4, then version name and package with 1-byte lengths, and flags with a 2-byte
        // length.
        out.writeInt(7);
        out.writeInt(70001);
        out.writeLong(1281000000000L);
        out.writeInt(12);
        out.writeInt(4);
        string("1.2", 1);
        string("com.example.maze", 1);
        string(flags, 2);
        new ReleasesUpdater().runUpdate(Host.app(), feed(), 0);
        assertEquals("70001|1281000000000|12|4|1.2|com.example.maze|" + flags + "|",
                row("lv_id,lv_pubdate,lv_code,min_sdk,lv_name,package,flags", 7));
    }

    @Test
    public void aNamelessCategoryIsSkippedAndAShortFeedFails() throws IOException {
        // Category records are an id, an int 0 and a name with a 1-byte length. Category 1 has an
        // empty name and must be skipped, leaving only 2 Tools.
        out.writeInt(1);
        out.writeInt(0);
        string("", 1);
        out.writeInt(2);
        out.writeInt(0);
        string("Tools", 1);
        new CategoriesUpdater().runUpdate(Host.app(), feed(), 0);
        final Cursor categories = Host.app().getContentResolver().query(CategoriesProvider.CONTENT_URI,
                new String[] {"_id", "name"}, null, null, null);
        assertEquals(1, categories.getCount());
        categories.moveToNext();
        assertEquals("2 Tools", categories.getLong(0) + " " + categories.getString(1));
        categories.close();

        // The same 23 record bytes, cut 3 short, end inside "Tools" while the size still promises
        // them, so reading must fail with EOFException.
        final byte[] whole = ((ByteArrayInputStream) feed()).readAllBytes();
        try {
            new CategoriesUpdater().runUpdate(Host.app(), new ByteArrayInputStream(whole, 0, whole.length - 3), 0);
            assertTrue("a short feed was read", false);
        } catch (EOFException expected) {
            // the feed ended early
        }
    }

    @Test
    public void theETagCacheKeepsAFreshFileAndRevalidatesAnOldOne() throws Exception {
        final ETagCacheDownloader downloader = ETagCacheDownloader.getInstance();
        // The first call fetches over HTTP and stores the body in the returned file.
        final File file = downloader.downloadFileWithETag(Host.app(), "http://client.storefront.example/104.desc", "104.desc");
        assertEquals("Turns the screen into a torch.", Files.readString(file.toPath()));

        // Within fifteen minutes the copy is used as it is; after that the server answers 304 to
        // its ETag, and the copy is kept.
        Files.writeString(file.toPath(), "cached copy");
        assertEquals("cached copy", Files.readString(downloader.downloadFileWithETag(Host.app(),
                "http://client.storefront.example/104.desc", "104.desc").toPath()));
        // Backdating by 60 × 60 × 1000 ms, one hour, moves the copy past the freshness window, so
        // this call goes to the server.
        file.setLastModified(System.currentTimeMillis() - 60L * 60L * 1000L);
        assertEquals("cached copy", Files.readString(downloader.downloadFileWithETag(Host.app(),
                "http://client.storefront.example/104.desc", "104.desc").toPath()));

        // Without the ETag the server sends the file again.
        new File(file.getPath() + ".etag").delete();
        // The copy is backdated again so that, with no .etag file beside it, the request goes out
        // and the full body replaces the edited copy.
        file.setLastModified(System.currentTimeMillis() - 60L * 60L * 1000L);
        assertEquals("Turns the screen into a torch.", Files.readString(downloader.downloadFileWithETag(Host.app(),
                "http://client.storefront.example/104.desc", "104.desc").toPath()));
    }

    @Test
    public void aBodyCutShortIsNotCached() throws Exception {
        // Port 0 picks any free port on loopback, and the backlog of 1 suits the single connection
        // served.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Thread cut = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // The whole request is read first, so that the close cuts the body and no more.
                    final BufferedReader request = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    // readLine returns an empty line at the blank line that ends the request
                    // headers.
                    while (!request.readLine().isEmpty()) {
                        // headers
                    }
                    // The chunk header 40 is hex for 64 bytes, but only the 9 bytes of "Turns the"
                    // follow before the socket closes, so the body ends early.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + "40\r\nTurns the").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            cut.start();
            // The truncated download must give null and leave no 104.desc in the cache dir.
            assertNull(ETagCacheDownloader.getInstance().downloadFileWithETag(Host.app(),
                    "http://client.storefront.example:" + server.getLocalPort() + "/104.desc", "104.desc"));
            cut.join();
        }
        assertFalse(new File(Host.app().getCacheDir(), "104.desc").exists());
    }

    @Test
    public void aFailedFetchFallsBackToTheCachedFile() throws Exception {
        final ETagCacheDownloader downloader = ETagCacheDownloader.getInstance();
        // Fetching 999.desc fails, and with nothing cached the result is null.
        assertNull(downloader.downloadFileWithETag(Host.app(), "http://client.storefront.example/999.desc", "999.desc"));

        final File cached = new File(Host.app().getCacheDir(), "999.desc");
        Files.writeString(cached.toPath(), "old description");
        // The hand-written copy is backdated an hour so a fetch is tried. When that fetch fails,
        // the cached File itself comes back with its content unchanged.
        cached.setLastModified(System.currentTimeMillis() - 60L * 60L * 1000L);
        assertEquals(cached, downloader.downloadFileWithETag(Host.app(), "http://client.storefront.example/999.desc", "999.desc"));
        assertEquals("old description", Files.readString(cached.toPath()));
    }
}
