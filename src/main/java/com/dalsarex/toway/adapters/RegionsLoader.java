/*
 * Loader callbacks that query regions from the database helper off the main thread and pass the
 * resulting cursor to one listener. onCreateLoader builds a RegionsCursorLoader with the same
 * helper and car flag. Its background load picks car regions or plain regions by that flag.
 * onLoadFinished forwards the cursor unchanged.
 */
package com.dalsarex.toway.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.dalsarex.toway.app.DatabaseHelper;

public class RegionsLoader implements LoaderManager.LoaderCallbacks<Cursor> {


	public static interface OnFinishListener {
		void setResult(Cursor c);
	}

	OnFinishListener mListener;

	Context context;
	DatabaseHelper db;

	boolean isCar = false;

	public RegionsLoader(Context context, DatabaseHelper db, boolean car) {
		this.context = context;
		this.db = db;
		this.isCar = car;
	}

	public void setListener(OnFinishListener listener) {
		mListener = listener;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bndl) {
		// The id and bundle are ignored, so every loader made here runs the same query chosen at
		// construction.
		return new RegionsCursorLoader(context, db, isCar);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cl, Cursor c) {
		// setListener must have been called before any load finishes.
		mListener.setResult(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cl) {

	}

	static class RegionsCursorLoader extends CursorLoader {
		Context context;
		DatabaseHelper db;
		boolean isCar = false;

		public RegionsCursorLoader(Context context, DatabaseHelper db, boolean car) {
			super(context);
			this.context = context;
			this.db = db;
			this.isCar = car;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor c;
			if (isCar) c = db.getCarRegions();
			else c = db.getRegions();
			return c;
		}
	}
}
