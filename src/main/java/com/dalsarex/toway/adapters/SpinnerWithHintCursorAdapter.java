/*
 * Cursor-backed version of the hint spinner adapter: row 0 is a hint and a row p above 0 shows
 * cursor row p-1. Before a row is built, the shared cursor is moved to that row, and the
 * subclass's new and bind methods then read from it. A row the cursor cannot reach raises
 * IllegalStateException.
 */
package com.dalsarex.toway.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import org.holoeverywhere.LayoutInflater;

public abstract class SpinnerWithHintCursorAdapter extends CursorAdapter {
	public Context context;
	private View hintView;
	public Cursor cursor;
	public static LayoutInflater inflater = null;

	public SpinnerWithHintCursorAdapter(Context context, Cursor c) {
		// false turns off the base adapter's auto-requery, and the cursor kept in the field is the
		// one every row reads.
		super(context, c, false);
		this.context = context;
		this.cursor = c;
		this.hintView = new View(context);
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (position > 0) {
			if (cursor.moveToPosition(position-1)) {
				v = newView(context, cursor, parent);
				bindView(v, context, cursor);
			} else {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}
		} else {
			v = hintView;
		}
		return v;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v;
		if (position > 0) {
			if (cursor.moveToPosition(position-1)) {
				v = newDropDownView(context, cursor, parent);
				bindDropDownView(v, context, cursor);
			} else {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}
		} else {
			v = new View(context);
			v.setVisibility(View.GONE);
		}
		return v;
	}

	public void setHintView(View view) {
		this.hintView = view;
	}

	@Override
	public int getCount() {
		// Cursor rows plus the hint row, so an empty cursor still gives a count of 1.
		return cursor.getCount()+1;
	}

	@Override
	public Object getItem(int position) {
		if (position > 0) {
			// Returns the cursor itself, moved to the row, so its values hold only until the
			// cursor moves again. The hint row gives null.
			cursor.moveToPosition(position-1);
			return cursor;
		}	else {
			return null;
		}
	}

	public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

	public abstract View newDropDownView(Context context, Cursor cursor, ViewGroup parent);

	public abstract void bindView(View view, Context context, Cursor cursor);

	public abstract void bindDropDownView(View view, Context context, Cursor cursor);
}
