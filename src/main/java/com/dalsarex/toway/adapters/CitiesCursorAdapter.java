/*
 * Fills a spinner with city names read from the cursor's "city_name" column, with one layout for
 * the closed spinner and another for the dropdown rows. A gray "city" hint view is built once and
 * handed to the parent adapter, which takes position 0 for it. getPositionByCity turns a city name
 * into a spinner position using the same numbering.
 */
package com.dalsarex.toway.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.dalsarex.toway.R;

import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.TextView;

public class CitiesCursorAdapter extends SpinnerWithHintCursorAdapter {

    public CitiesCursorAdapter(Context context, Cursor c) {
        super(context, c);
        cursor.moveToPosition(0);
        setHint();

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvTitle = (TextView) view.findViewById(R.id.tvText);

        tvTitle.setText(cursor.getString(cursor.getColumnIndex("city_name")));
    }

    @Override
    public void bindDropDownView(View view, Context context, Cursor cursor) {
        CheckedTextView tvTitle = (CheckedTextView) view.findViewById(R.id.tvText);

        tvTitle.setText(cursor.getString(cursor.getColumnIndex("city_name")));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.item_spinner, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.item_spinner_dropdown, parent, false);
    }
    /**
     * The hint is built from the same item_spinner layout as the normal rows, recoloured light
     * gray, and passed to setHintView.
     */
    public void setHint(){
        View view = newView(context, cursor, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvText);

        tvTitle.setTextColor(context.getResources().getColor(R.color.light_gray));
        tvTitle.setText(context.getString(R.string.city));
        setHintView(view);
    }

    // Positions start at 1 because position 0 is the hint
    public int getPositionByCity(String city){
        // Returns 0, the hint position, when the city is not found or the cursor is empty; for
        // example, with rows A, B, C, "B" returns 2. The scan moves the shared cursor, leaving it
        // past the last row when nothing matches.
        int geoPosition = 1;
        if (cursor.moveToFirst()){
            do {
              if( cursor.getString(cursor.getColumnIndex("city_name")).equals(city)){
                  return geoPosition;
              }
              geoPosition++;
            }while (cursor.moveToNext());
        }
        return 0;
    }

}
