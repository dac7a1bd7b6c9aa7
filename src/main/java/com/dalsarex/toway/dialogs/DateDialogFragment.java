/*
 * Shows a day/month/year picker dialog for a date of birth and returns the chosen date through
 * DateListener. onCreateView fills one shared Calendar and sets up three NumberPickers from it.
 * The Calendar starts from the date of birth stored in PreferencesLoader, or from eighteen years
 * before today. Each picker's change listener writes into that Calendar and refreshes the date
 * label, so the Calendar holds what the OK button delivers. A listener must be set with
 * setListener before OK is pressed, and the "title" argument is optional.
 */
package com.dalsarex.toway.dialogs;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsarex.toway.R;
import com.dalsarex.toway.app.PreferencesLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.NumberPicker;

public class DateDialogFragment extends DialogFragment implements View.OnClickListener {
	
	/**
	 * Receives the Calendar when OK is pressed and is set through setListener.
	 */
	DateListener mListener;
	Context context;
	NumberPicker npDay;
	NumberPicker npMonth;
	NumberPicker npYear;
	TextView tvTitle;
	TextView tvDate;
	/**
	 * The single working date that all three picker listeners share; on OK the same object is
	 * passed to the listener.
	 */
	Calendar calendar;
	/**
	 * Prints the day number, the full month name and a four-digit year. The field is static, so
	 * every instance shares it.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("d MMMMMMMMMMMMM yyyy");
	PreferencesLoader prefLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Removes the title bar and makes the window background transparent, so that only the
		// inflated layout is visible.
		getDialog().requestWindowFeature(  android.view.Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		super.onCreateView(inflater, container, savedInstanceState);

		context = getActivity();
		View view = inflater.inflate(R.layout.dialog_date_picker, null);
		tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		tvDate = (TextView)view.findViewById(R.id.tvDate);
		// getArguments() must return a Bundle. A missing "title" hides the title view.
		String title = getArguments().getString("title");
		if (title == null) {
			tvTitle.setVisibility(View.GONE);
		} else {
			tvTitle.setText(title);
		}
		prefLoader = PreferencesLoader.setInstance(getActivity());
		
		calendar = Calendar.getInstance(); // вспомогательный объект для хранения/обработки даты
		calendar.set(Calendar.HOUR_OF_DAY, 0); // начало дня: setDateOfBirth прибавляет 3 часа
		
		npDay = (NumberPicker)view.findViewById(R.id.npDay);
		npMonth = (NumberPicker)view.findViewById(R.id.npMonth);
		npYear = (NumberPicker)view.findViewById(R.id.npYear);
		
		npDay.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Only the day changes here. The month and year listeners have already capped its
				// range to the month's length.
				calendar.set(Calendar.DAY_OF_MONTH, newVal);
				tvDate.setText(sdf.format(calendar.getTime()));
			}					
		});
		
		npMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				calendar.set(Calendar.DAY_OF_MONTH, 1); // чтобы месяц не перескочил на следующий при коротком месяце
				calendar.set(Calendar.MONTH, newVal);
				// Example: the day picker is on 31 and the month is switched to February of a
				// non-leap year. maxDay is then 28, so the Calendar gets 28 and the day picker's
				// maximum shrinks to 28.
				int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				calendar.set(Calendar.DAY_OF_MONTH, Math.min(npDay.getValue(), maxDay)); // на случай, если в календаре другой день, чем в пикере
				npDay.setMaxValue(maxDay); // подгоняем количество дней после выбора месяца
				tvDate.setText(sdf.format(calendar.getTime()));
			}					
		});
		
		npYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				calendar.set(Calendar.DAY_OF_MONTH, 1); // 29 февраля не перескочит на 1 марта
				calendar.set(Calendar.YEAR, newVal);
				// Example: the date is 29 February and the year changes to a non-leap year. maxDay
				// becomes 28 and the day is clamped to 28.
				int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				calendar.set(Calendar.DAY_OF_MONTH, Math.min(npDay.getValue(), maxDay));
				npDay.setMaxValue(maxDay);
				tvDate.setText(sdf.format(calendar.getTime()));
			}					
		});    

		// With the current year Y, only the years Y-100 through Y-6 can be picked. The Calendar
		// still holds today at this point, before it moves to the stored or default date.
		npYear.setMinValue(calendar.get(Calendar.YEAR) - 100);		
		npYear.setMaxValue(calendar.get(Calendar.YEAR) - 6);

		npYear.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		if (prefLoader.getDateOfBirth() != null) {
			calendar.setTime(prefLoader.getDateOfBirth());
		} else {
			// The default of eighteen years before today falls inside the year range set above.
			calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 18);
		}
		npYear.setValue(calendar.get(Calendar.YEAR));		
		// Months use Calendar's zero-based indexes 0 to 11, labelled from the months string array.
		npMonth.setMinValue(0);		
		npMonth.setMaxValue(11);
		npMonth.setDisplayedValues(context.getResources().getStringArray(R.array.months));
		npMonth.setValue(calendar.get(Calendar.MONTH));
		npMonth.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		npDay.setMinValue(1);
		// The day maximum comes from the seeded month and is set before the day value is applied.
		npDay.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));		
		npDay.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		npDay.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		tvDate.setText(sdf.format(calendar.getTime()));

		Button b = (Button)view.findViewById(R.id.buttonOk);		
		b.setOnClickListener(this);
		b = (Button)view.findViewById(R.id.buttonCancel);
		b.setOnClickListener(this);

		return view;
	}

	public interface DateListener {
		void setDate(Calendar date);
	}

	
	public void setListener(DateListener listener) {
		mListener = listener;
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonOk:		
			// Hands over the working Calendar object itself, not a copy.
			mListener.setDate(calendar);
			dismiss();
			break;
		case R.id.buttonCancel:
			dismiss();
			break;
		}
		
	}
	
	

}
