package com.dalsarex.toway.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.dalsarex.toway.app.DatabaseHelper;

/**
 * Supplies LoaderManager with a CursorLoader that queries db.getCitiesByRegion(regionId) off the
 * main thread and passes the resulting cursor to an OnFinishListener. setListener must be called
 * before the load finishes, because onLoadFinished calls the listener without a null check.
 */
public class CitiesLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    Context context;
    DatabaseHelper db;
    int regionId;
    OnFinishListener mListener;

    public CitiesLoader(Context context, DatabaseHelper db, int regionId){
        this.context = context;
        this.db = db;
        this.regionId = regionId;
    }

    /**
     * A static nested class holds no reference to the outer callbacks object, so it keeps its own
     * copies of context, db and regionId.
     */
    static class CitiesCursorLoader extends CursorLoader{
        Context context;
        DatabaseHelper db;
        int regionId;

        public CitiesCursorLoader(Context context, DatabaseHelper db, int regionId) {
            super(context);
            this.context = context;
            this.db = db;
            this.regionId = regionId;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's worker thread, so the database query does not block the UI.
            return db.getCitiesByRegion(regionId);
        }

    }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CitiesCursorLoader(context, db, regionId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            mListener.setResult(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        public void setListener(OnFinishListener listener){
            mListener = listener;
        }
        public interface OnFinishListener {
            void setResult(Cursor cursor);
        }
    }
