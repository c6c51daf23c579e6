/*
 * Exercises the app's content providers through the application's ContentResolver. names reads the
 * name column in _id order into a "name;" string. insert writes _id and name, and adds parent_id
 * only when parent is zero or more. The tests cover insert, query, update, delete and MIME types
 * on three providers, then the updates and credentials providers. They also cover how a row URI
 * combines with a caller's selection, the refusal of an unknown URI, inserts that reuse an id, and
 * the CategoryUtils name lookups built on the categories table.
 */
package com.ralvovan.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ralvovan.androidclient.utils.CategoryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * JUnit creates a new instance for each test method, so this resolver belongs to the
     * application of the test that is running.
     */
    private final ContentResolver resolver = Host.app().getContentResolver();

    private String names(final Uri uri, final String selection, final String... args) {
        // Sorting by _id keeps the joined string in a stable order, and an empty args array
        // becomes null so that no selection arguments are passed.
        final Cursor cursor = resolver.query(uri, new String[] {"name"}, selection, args.length == 0 ? null : args, "_id");
        final StringBuilder names = new StringBuilder();
        while (cursor.moveToNext()) {
            names.append(cursor.getString(0)).append(';');
        }
        // The cursor is closed here, so each call leaves no cursor open.
        cursor.close();
        return names.toString();
    }

    private void insert(final Uri uri, final long id, final String name, final long parent) {
        final ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        // A negative parent leaves parent_id out, as the applications and publishers rows below do
        // with -1.
        if (parent >= 0) {
            values.put("parent_id", parent);
        }
        resolver.insert(uri, values);
    }

    @Test
    public void providersInsertQueryUpdateAndDeleteByCollectionAndRow() {
        final Uri[] providers = {ApplicationsProvider.CONTENT_URI, CategoriesProvider.CONTENT_URI,
            PublishersProvider.CONTENT_URI};
        final String[] kinds = {"application", "category", "publisher"};
        for (int i = 0; i < providers.length; i++) {
            final Uri all = providers[i];
            // One row goes to the collection URI and the other to a row URI, and both must then
            // show up in the collection.
            insert(all, 1, "One", -1);
            insert(ContentUris.withAppendedId(all, 2), 2, "Two", -1);
            assertEquals("One;Two;", names(all, null));
            assertEquals("Two;", names(ContentUris.withAppendedId(all, 2), null));

            final ContentValues renamed = new ContentValues();
            renamed.put("name", "Deux");
            // Update and delete on a row URI each report exactly one row changed.
            assertEquals(1, resolver.update(ContentUris.withAppendedId(all, 2), renamed, null, null));
            assertEquals(1, resolver.delete(ContentUris.withAppendedId(all, 1), null, null));
            // After id 2 is renamed and id 1 is deleted, only the renamed row is left.
            assertEquals("Deux;", names(all, null));
            // A collection URI gives the dir type and a row URI the item type, and both end in the
            // provider's kind.
            assertEquals("vnd.android.cursor.dir/vnd.com.ralvovan." + kinds[i], resolver.getType(all));
            assertEquals("vnd.android.cursor.item/vnd.com.ralvovan." + kinds[i],
                    resolver.getType(ContentUris.withAppendedId(all, 2)));
        }

        final ContentValues feed = new ContentValues();
        feed.put("dbtable", "chart");
        feed.put("timestamp", 7);
        // The updates provider keeps a timestamp per dbtable, which is read back by selecting that
        // table's name.
        resolver.insert(UpdatesProvider.CONTENT_URI, feed);
        final Cursor updates = resolver.query(UpdatesProvider.CONTENT_URI, new String[] {"timestamp"}, "dbtable = ?",
                new String[] {"chart"}, null);
        assertTrue(updates.moveToNext());
        assertEquals(7, updates.getInt(0));
        updates.close();

        final ContentValues login = new ContentValues();
        login.put("email", "alice");
        login.put("status", -1);
        // The credentials row is stored with status -1 and must come back unchanged.
        resolver.insert(CredentialsProvider.CONTENT_URI, login);
        final Cursor status = resolver.query(CredentialsProvider.CONTENT_URI, new String[] {"status"}, null, null, null);
        assertTrue(status.moveToNext());
        assertEquals(-1, status.getInt(0));
        status.close();
    }

    @Test
    public void aRowUriNarrowsTheCallersSelectionAndAnUnknownUriIsRefused() {
        insert(CategoriesProvider.CONTENT_URI, 1, "Games", 0);
        insert(CategoriesProvider.CONTENT_URI, 2, "Games", 0);
        final Uri second = ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI, 2);
        // Although the OR clause matches both rows, the row URI limits the result to id 2, so
        // "Games" appears once.
        assertEquals("Games;", names(second, "name = ? OR parent_id = 0", "Games"));
        // The row id is combined with the selection, so a selection that row 2 does not meet gives
        // nothing.
        assertEquals("", names(second, "name = ?", "Tools"));
        assertEquals("Games;Games;", names(CategoriesProvider.CONTENT_URI, "name = ?", "Games"));
        try {
            // A path that the categories provider does not know must throw
            // IllegalArgumentException; if it does not, the next line fails the test.
            resolver.query(Uri.parse("content://com.ralvovan.categories/games"), null, null, null, null);
            assertFalse("an unknown URI was answered", true);
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void insertingAnExistingRowUpdatesIt() {
        insert(PublishersProvider.CONTENT_URI, 3, "Acme", -1);
        // Repeated inserts with _id 3, through both the collection and the row URI, replace the
        // name instead of adding rows, so one row is left.
        insert(PublishersProvider.CONTENT_URI, 3, "Acme Software", -1);
        insert(ContentUris.withAppendedId(PublishersProvider.CONTENT_URI, 3), 3, "Acme Ltd", -1);
        assertEquals("Acme Ltd;", names(PublishersProvider.CONTENT_URI, null));
    }

    @Test
    public void categoryNamesJoinTheParentToTheChild() {
        insert(CategoriesProvider.CONTENT_URI, 1, "Games", 0);
        insert(CategoriesProvider.CONTENT_URI, 11, "Puzzle", 1);
        // A child's name is its parent's name, " :: " and its own name; a top-level category gives
        // just its own name, and an unknown id gives an empty string.
        assertEquals("Games :: Puzzle", CategoryUtils.getNameForId(Host.app(), 11));
        assertEquals("Games", CategoryUtils.getNameForId(Host.app(), 1));
        assertEquals("", CategoryUtils.getNameForId(Host.app(), 99));
        assertEquals("Games", CategoryUtils.getMajorNameForId(Host.app(), 11));
        // getMajorNameForId gives the parent's name, and null for a top-level category or an
        // unknown id.
        assertNull(CategoryUtils.getMajorNameForId(Host.app(), 1));
        assertNull(CategoryUtils.getMajorNameForId(Host.app(), 99));
    }
}
