/*
 * Adapts a region cursor for a spinner that shows a hint as its first entry, so adapter positions
 * are offset by one from cursor rows. In car mode it shows the zero-padded region number, with
 * name and number in the drop-down. Otherwise it shows the region name, and the drop-down hides
 * the number view. getRegionId and getPositionByRegion convert between spinner positions and
 * region ids, and both move the shared cursor.
 */
package com.dalsarex.toway.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.dalsarex.toway.R;
import com.dalsarex.toway.app.DatabaseHelper;

import org.holoeverywhere.widget.TextView;

public class RegionsCursorAdapter extends SpinnerWithHintCursorAdapter {

	/**
	 * Chooses the column layout for both bindView and bindDropDownView. Set once in the
	 * constructor.
	 */
	boolean isCar = false;
	
	public RegionsCursorAdapter(Context context, Cursor c, boolean car) {
		super(context, c);
		
		isCar = car;
		// Places the cursor on its first row before setHint builds the hint view through newView.
		cursor.moveToPosition(0);
		setHint();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final TextView tvTitle = (TextView) view.findViewById(R.id.tvText);

		if (isCar) {
			// Pads a one-digit id to two digits: 7 becomes "07", while 77 and 177 are shown
			// unchanged.
			String id = Integer.toString(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.Tables.CarRegions.ID_UNDERLINE)));
			if (id.length() == 1) id = "0" + id;
			tvTitle.setText(id);
		} else {
			tvTitle.setText(cursor.getString(cursor.getColumnIndex(DatabaseHelper.Tables.Regions.NAME)));
		}
	}

	@Override
	public void bindDropDownView(View view, Context context, Cursor cursor) {
		final TextView tvTitle = (TextView) view.findViewById(R.id.tvName);
		final TextView tvRegion = (TextView) view.findViewById(R.id.tvRegion);

		if (isCar) {
			tvTitle.setText(cursor.getString(cursor.getColumnIndex(DatabaseHelper.Tables.CarRegions.NAME)));
			String region = Integer.toString(cursor.getInt(cursor.getColumnIndex(DatabaseHelper.Tables.CarRegions.ID_UNDERLINE)));
			if (region.length() == 1) region = "0" + region;
			tvRegion.setText("" + region);
		} else {
			tvTitle.setText(cursor.getString(cursor.getColumnIndex(DatabaseHelper.Tables.Regions.NAME)));

			tvRegion.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.item_spinner, parent, false);
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.item_spinner_dropdown_region, parent, false);
	}

	/**
	 * Builds a collapsed-style view in light gray with the region label and hands it to the base
	 * class as the hint.
	 */
	public void setHint() {
		final View view = newView(context, cursor, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tvText);
		tvTitle.setTextColor(context.getResources().getColor(R.color.light_gray));

		tvTitle.setText(context.getString(R.string.region));

		setHintView(view);
	}

	/**
	 * Position 0 is the hint, so position 3 reads cursor row 2. Regions and CarRegions both name
	 * their id column "_id", so this works in either mode.
	 */
	public int getRegionId(int position) {
		cursor.moveToPosition(position-1);
		return cursor.getInt(
				cursor.getColumnIndex(DatabaseHelper.Tables.Regions.ID_UNDERLINE));
	}

	/**
	 * Returns the 1-based spinner position of the first row whose id matches, for example 1 for
	 * the first row. Returns 0, the hint, when the cursor is empty or nothing matches.
	 */
	public int getPositionByRegion(int region) {
		int index = 1;
		if (cursor.moveToFirst()){
			do{
				int id = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.Tables.Regions.ID_UNDERLINE));
				if (id == region) return index;
				index++;
			}while(cursor.moveToNext());
		}
		return 0;
	}

}
