package com.ralvovan.androidclient;

import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

/**
 * Abstract activity class for list activity.
 * 
 */
public abstract class AbstractListActivity extends AbstractRalvoVanActivity {

    /**
     * List adapter.
     */
    protected CursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the content view, so application_list can only be found after
        // this call.
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(R.id.application_list);
        // Kept in a field so postRequery can reach its cursor after an update.
        adapter = getAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(getItemClickListener());
    }

    @Override
    protected void updateCompleted() {
        super.updateCompleted();
        // Reloads the list once an update finishes so newly stored rows appear.
        postRequery();
    }
    
    @Override
    protected void updateProgressed(int level) {
        super.updateProgressed(level);
    }

    /**
     * Posts the requery.
     */
    private void postRequery() {
        handler.post(new Runnable() {
            public void run() {
                // Skips the requery when the subclass supplied no adapter or the adapter has no
                // cursor.
                if (adapter != null && adapter.getCursor() != null) {
                    adapter.getCursor().requery();
                }
            }
        });
    }

    /**
     * Gets the Cursor adapter to use.
     * 
     * @return the Cursor adapter to use.
     */
    protected abstract CursorAdapter getAdapter();

    /**
     * Gets the click listener to use.
     * 
     * @return the click listener to use.
     */
    protected abstract AdapterView.OnItemClickListener getItemClickListener();
}
