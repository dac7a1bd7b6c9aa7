/*
 * Shows history rows in a list by loading a Cursor from the activity's DatabaseHelper through the
 * activity's support LoaderManager. The loader is created in onResume and destroyed in onPause, so
 * the history is queried again each time the fragment returns to the foreground. Each finished
 * load builds a new HistoryCursorAdapter for the list. Creating the view also sets the activity's
 * isProfileCreated flag.
 */
package com.dalsarex.toway.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;

import com.dalsarex.toway.R;
import com.dalsarex.toway.SearchMapActivity;
import com.dalsarex.toway.adapters.HistoryCursorAdapter;
import com.dalsarex.toway.app.DatabaseHelper;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;

public class HistoryFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    // ========================================
    // DATA
    // ========================================

    HistoryCursorAdapter adapter;

    // ========================================
    // UI
    // ========================================
    ListView lvHistory;

    // ========================================
    // GLOBAL
    // ========================================
    SearchMapActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_personal_cabinet_history, container,
                false);
        setHasOptionsMenu(true);

        // activity is assigned before initGlobal and before any loader callback, because they all
        // use it.
        activity = (SearchMapActivity) getActivity();
        initUi(rootView);
        initGlobal();
        activity.isProfileCreated = true;
        return rootView;
    }

    public void initUi(View v) {
        lvHistory = (ListView) v.findViewById(R.id.lvMain);
    }

    public void initGlobal() {
    }

    static class HistoryCursorLoader extends CursorLoader {
        Context context;
        DatabaseHelper db;

        public HistoryCursorLoader(Context context, DatabaseHelper db) {
            super(context);
            this.context = context;
            this.db = db;
        }

        @Override
        public Cursor loadInBackground() {
            // Replaces CursorLoader's content-resolver query with the helper's own query; the base
            // class still runs this off the main thread and delivers the result to onLoadFinished.
            return db.getHistory();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loader id comes from an integer resource, so initLoader, restartLoader and
        // destroyLoader all address the same loader.
        activity.getSupportLoaderManager().initLoader(
                getResources().getInteger(
                        R.integer.LOADER_HISTORY), null, this);
    }

    /**
     * Unlike initLoader, this discards the existing loader and queries again even if one already
     * exists.
     */
    public void restartLoader() {
        activity.getSupportLoaderManager().restartLoader(
                getResources().getInteger(
                        R.integer.LOADER_HISTORY), null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.getSupportLoaderManager().destroyLoader(
                getResources().getInteger(
                        R.integer.LOADER_HISTORY));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new HistoryCursorLoader(activity, activity.dbHelper);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
            Cursor data) {
        // A fresh adapter is set on every load instead of swapping the new cursor into the old
        // adapter.
        adapter = new HistoryCursorAdapter(activity, data);
        lvHistory.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // adapter is null if no load has finished yet; otherwise the cursor is detached before the
        // loader releases it.
        if (adapter != null)
            adapter.swapCursor(null);
    }

}
