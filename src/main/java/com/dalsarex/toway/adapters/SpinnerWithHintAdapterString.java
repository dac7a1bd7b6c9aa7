/*
 * Feeds a list of strings to a hint spinner, with each item shown in a plain text view. The
 * drop-down rows use a CheckedTextView layout. The constructor passes the hint text to setHint,
 * which builds a black-text view in the collapsed layout and registers it with the base class as
 * the hint view.
 */
package com.dalsarex.toway.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalsarex.toway.R;

import java.util.ArrayList;

import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.TextView;

public class SpinnerWithHintAdapterString extends SpinnerWithHintAdapter<String> {
	
	/**
	 * Never read here, because setHint uses its parameter rather than this field.
	 */
	String hint = "";

	public SpinnerWithHintAdapterString(Context context, ArrayList<String> items, String hint) {
		super(context, items);

		setHint(hint);
	}

	@Override
	public void bindView(View view, Context context, String elem) {
		final TextView tvTitle = (TextView) view.findViewById(R.id.tvText);

		tvTitle.setText(elem);
	}

	@Override
	public void bindDropDownView(View view, Context context, String elem) {
		// The drop-down layout's tvText must be a CheckedTextView, or this cast throws.
		final CheckedTextView tvTitle = (CheckedTextView) view.findViewById(R.id.tvText);

		tvTitle.setText(elem);
	}

	@Override
	public View newView(Context context, String elem, ViewGroup parent) {
		return inflater.inflate(R.layout.item_spinner, parent, false);
	}

	@Override
	public View newDropDownView(Context context, String elem, ViewGroup parent) {
		return inflater.inflate(R.layout.item_spinner_dropdown, parent, false);
	}
	
	public void setHint(String hint) {
		// Passes a null element and parent, which is enough because newView only inflates the
		// layout.
		final View view = newView(context, null, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tvText);
		tvTitle.setTextColor(context.getResources().getColor(android.R.color.black));

		tvTitle.setText(hint);

		setHintView(view);
	}

}
