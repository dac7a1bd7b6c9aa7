/*
 * Shows past orders from a database cursor as list rows, each with a collapsible detail section.
 * getView positions the stored cursor, inflates a fresh row through newView and fills it in
 * bindView, which reads the history_* columns by name. Each row starts collapsed. Tapping its
 * date, order number or arrow toggles the details and switches those header views between gray and
 * red.
 */
package com.dalsarex.toway.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsarex.toway.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.holoeverywhere.widget.LinearLayout;

public class HistoryCursorAdapter extends CursorAdapter {

	/**
	 * Static, so every instance shares it and each constructor call replaces it; newView depends
	 * on it having been set.
	 */
	private static LayoutInflater inflater = null;
	private Context context;

	/**
	 * Kept alongside the cursor handed to the superclass. getView moves this one, so it must be
	 * the same cursor the rows are bound from.
	 */
	private Cursor cursor;
	/**
	 * Two-digit day, month and year separated by slashes; the time format below uses a 24-hour
	 * clock.
	 */
	SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yy");
	SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

	public HistoryCursorAdapter(Context context, Cursor c) {
		super(context, c, false);
		this.context = context;
		cursor = c;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are list positions, not database ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Stops with an exception when the position is outside the cursor's rows, rather than
		// binding whatever row the cursor was left on.
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position "
					+ position);
		}
		// A new row is inflated on every call and convertView is not used, so every row is rebuilt
		// in the collapsed state.
		View v = newView(context, cursor, parent);
		bindView(v, context, cursor);
		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		Calendar calendar = Calendar.getInstance();
		// history_date holds epoch milliseconds. The same Calendar feeds both the date and the
		// time labels below.
		calendar.setTimeInMillis(cursor.getLong(cursor
				.getColumnIndex("history_date")));

		final ImageView ivArrow = (ImageView) view.findViewById(R.id.ivArrov);

		final TextView tvOrderNumber = (TextView) view.findViewById(R.id.tvOrderNumber);
		tvOrderNumber.setText(cursor.getString(cursor
				.getColumnIndex("history_order_number")));
		

		final TextView tvDate = (TextView) view.findViewById(R.id.tvDate);
		tvDate.setText(sdfDate.format(calendar.getTime()));

		TextView tvName = (TextView) view.findViewById(R.id.tvName);
		tvName.setText(cursor.getString(cursor
				.getColumnIndex("history_name")));

		TextView tvPhone = (TextView) view.findViewById(R.id.tvPhone);
		tvPhone.setText(cursor.getString(cursor
				.getColumnIndex("history_phone")));

		TextView tvFrom = (TextView) view.findViewById(R.id.tvFrom);
		tvFrom.setText(cursor.getString(cursor
				.getColumnIndex("history_from")));

		TextView tvTo = (TextView) view.findViewById(R.id.tvTo);
		tvTo.setText(cursor.getString(cursor
				.getColumnIndex("history_to")));

		TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
		tvPrice.setText(cursor.getString(cursor
				.getColumnIndex("history_price")));

		TextView tvNote = (TextView) view.findViewById(R.id.tvNote);
		String note = "-";
		// An empty note is shown as "-" instead of a blank field.
		if (cursor.getString(cursor.getColumnIndex("history_note"))
				.length() != 0)
			note = cursor.getString(cursor
					.getColumnIndex("history_note"));
		tvNote.setText(note);

		TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
		tvTime.setText(sdfTime.format(calendar.getTime()));

		final LinearLayout llFullData = (LinearLayout) view
				.findViewById(R.id.llFullData);
		// Collapsed on every bind, so a row starts with its details hidden whatever state the view
		// had before.
		llFullData.setVisibility(View.GONE);
		// Toggles the expanded details and highlights the header while open
		android.view.View.OnClickListener ocl = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The visibility of llFullData is the only toggle state. The header colors and the
				// arrow image are set from it on each tap.
				if (llFullData.getVisibility() == View.VISIBLE) {
					llFullData.setVisibility(View.GONE);
					tvOrderNumber.setTextColor(context.getResources().getColor(R.color.gray));
					tvDate.setTextColor(context.getResources().getColor(R.color.gray));
					ivArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.button_text_block_arrow));
				} else {
					llFullData.setVisibility(View.VISIBLE);
					tvOrderNumber.setTextColor(context.getResources().getColor(R.color.red));
					tvDate.setTextColor(context.getResources().getColor(R.color.red));
					ivArrow.setImageDrawable(context.getResources().getDrawable(R.drawable.button_text_block_arrow_red));
				}
			}
		};
		// One listener on three views, so tapping any of them toggles the same section.
		tvDate.setOnClickListener(ocl);
		tvOrderNumber.setOnClickListener(ocl);
		ivArrow.setOnClickListener(ocl);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list attaches the row itself; parent only supplies
		// layout params.
		return inflater.inflate(R.layout.item_list_order_history, parent,
				false);
	}
}
