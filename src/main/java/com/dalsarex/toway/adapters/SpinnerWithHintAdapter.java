/*
 * List adapter for a spinner that puts a hint row ahead of the items, shifting every data index by
 * one. Position 0 shows the hint view when the spinner is closed and a GONE placeholder in the
 * drop-down. A position p above 0 maps to items.get(p-1), which subclasses inflate and fill
 * through the new and bind methods.
 */
package com.dalsarex.toway.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.holoeverywhere.LayoutInflater;

public abstract class SpinnerWithHintAdapter<T> extends BaseAdapter {
	public Context context;
	private View hintView;
	public ArrayList<T> items;
	public static LayoutInflater inflater = null;

	public SpinnerWithHintAdapter(Context context, ArrayList<T> items) {
		this.context = context;
		this.hintView = new View(context);
		this.items = items;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		// A new view is built and bound on every call; convertView is not reused.
		if (position > 0) {
			v = newView(context, items.get(position-1), parent);
			bindView(v, context, items.get(position-1));
		} else {
			v = hintView;
		}
		return v;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v;
		if (position > 0) {
			v = newDropDownView(context, items.get(position-1), parent);
			bindDropDownView(v, context, items.get(position-1));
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
		// One extra row for the hint, e.g. 3 items give a count of 4 and positions 0 to 3.
		return items.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 maps to index -1, which ArrayList rejects, so only item rows may be asked
		// for.
		return items.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Converts a spinner position to an item index, e.g. position 2 to index 1, and the hint at 0
	 * to -1.
	 */
	public int getPositionConsideringHint(int position) {
		return position-1;
	}

	public abstract View newView(Context context, T item, ViewGroup parent);

	public abstract View newDropDownView(Context context, T item, ViewGroup parent);

	public abstract void bindView(View view, Context context, T item);

	public abstract void bindDropDownView(View view, Context context, T item);
}
