package com.ralvovan.androidclient;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Lists applications, one appdetails row each: name, publisher and rating.
 */
public class ApplicationListAdapter extends CursorAdapter {

    /** The columns each list queries, in the order the rows are read. */
    public static final String[] RESULT_COLUMNS = new String[] { "_id", "name", "pub_id", "rating", "pricing" };

    /** The publisher's name column. */
    private static final String[] PUB_COLS = {"name"};

    /** Inflates the rows. */
    private final transient LayoutInflater inflater;

    public ApplicationListAdapter(final Context context, final Cursor cursor) {
        super(context, cursor);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return inflater.inflate(R.layout.appdetails, parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        ((TextView) view.findViewById(R.id.name)).setText(getAppTitleText(cursor));
        showPublisher(context, (TextView) view.findViewById(R.id.publisher), cursor.getLong(2));

        // Ratings run from 0 to 10, shown as half stars, as the details screen shows them.
        final RatingBar rBar = (RatingBar) view.findViewById(R.id.rating);
        rBar.setRating(cursor.isNull(3) ? 0 : cursor.getInt(3) / 2.0f);
    }

    /**
     * Shows the publisher's name in the given view, or hides the view when the publisher is unknown.
     */
    static void showPublisher(final Context context, final TextView publisherText, final long publisherId) {
        final Cursor pubCursor = context.getContentResolver().query(
                ContentUris.withAppendedId(PublishersProvider.CONTENT_URI, publisherId), PUB_COLS,
                null, null, null);
        try {
            if (pubCursor.moveToNext()) {
                publisherText.setText(pubCursor.getString(0));
                publisherText.setVisibility(View.VISIBLE);
            } else {
                publisherText.setVisibility(View.GONE);
            }
        } finally {
            pubCursor.close();
        }
    }

    /**
     * Constructs the application title text: the name, unless a list shows more.
     */
    protected String getAppTitleText(final Cursor cursor) {
        return cursor.getString(1);
    }

    /**
     * Opens the details of the clicked application, whose id is the item id.
     */
    public static final class ItemClickListener implements AdapterView.OnItemClickListener {

        public static final ItemClickListener INSTANCE = new ItemClickListener();

        private ItemClickListener() {
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final Intent viewApp = new Intent(AbstractRalvoVanActivity.START_VIEW_APP_ACTION);
            viewApp.putExtra(AbstractRalvoVanActivity.APP_ID_EXTRA, id);
            parent.getContext().startActivity(viewApp);
        }
    }
}
