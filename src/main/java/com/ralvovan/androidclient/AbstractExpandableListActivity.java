package com.ralvovan.androidclient;

import android.os.Bundle;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;

/**
 * Abstract expandable list to extend not repeat the code.
 * 
 */
public abstract class AbstractExpandableListActivity extends AbstractRalvoVanActivity {

    /** Cursor adapter for the expandable list. **/
    private CursorTreeAdapter adapter;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets the content view, so application_list can only be found after
        // this call.
        super.onCreate(savedInstanceState);
        ExpandableListView list = (ExpandableListView) findViewById(R.id.application_list);

        // Kept in a field so updateCompleted can requery its cursor.
        adapter = getAdapter();
        list.setAdapter(adapter);
        list.setOnChildClickListener(getChildClickListener());
    }

    protected abstract ExpandableListView.OnChildClickListener getChildClickListener();

    /**
     * Gets the Cursor adapter to use.
     * 
     * @return the Cursor adapter to use.
     */
    protected abstract CursorTreeAdapter getAdapter();

    @Override
    protected void updateCompleted() {
        super.updateCompleted();
        // Posted after the hide, so the list refresh runs after the progress bar change. The null
        // checks cover an adapter or cursor that was never supplied.
        handler.post(new Runnable() {
            public void run() {
                if (adapter != null && adapter.getCursor() != null) {
                    adapter.getCursor().requery();
                }
            }
        });
    }
}
