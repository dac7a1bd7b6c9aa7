/*
 * Shrinks the font of a single-line text view by one pixel at a time after each layout. It stops
 * once the text fits the inner width or the size reaches 8 px.
 */
package com.dalsarex.toway.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.holoeverywhere.widget.TextView;

/**
 * Текст, который уменьшается, пока не поместится в одну строку
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE = 8;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// E.g. a 200 px view with 10 px compound padding on each side leaves 180 px. Text
		// measuring 190 px is shrunk until it measures at most 180. The size is never raised
		// again, and width 0 before measuring skips the loop.
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		while (width > 0 && getTextSize() > MIN_TEXT_SIZE
				&& getPaint().measureText(getText().toString()) > width) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 1);
		}
	}
}
