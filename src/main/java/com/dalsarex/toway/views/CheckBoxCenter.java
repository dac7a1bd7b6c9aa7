/*
 * Draws only the button drawable, centred in the view, in place of the usual checkbox drawing. If
 * no drawable has passed through setButtonDrawable, it falls back to the normal drawing.
 */
package com.dalsarex.toway.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import org.holoeverywhere.widget.CheckBox;

/**
 * Флажок, картинка которого нарисована по центру
 */
public class CheckBoxCenter extends CheckBox {

	private Drawable buttonDrawable;

	public CheckBoxCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setButtonDrawable(Drawable drawable) {
		super.setButtonDrawable(drawable);
		buttonDrawable = drawable;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (buttonDrawable == null) {
			super.onDraw(canvas);
			return;
		}
		// E.g. a 100 px wide view with a 32 px drawable gives left 34. A drawable larger than the
		// view gets a negative offset and overhangs on both sides.
		int left = (getWidth() - buttonDrawable.getIntrinsicWidth()) / 2;
		int top = (getHeight() - buttonDrawable.getIntrinsicHeight()) / 2;
		// The state is copied on each draw so that checked and pressed states show.
		buttonDrawable.setState(getDrawableState());
		buttonDrawable.setBounds(left, top, left + buttonDrawable.getIntrinsicWidth(), top + buttonDrawable.getIntrinsicHeight());
		buttonDrawable.draw(canvas);
	}
}
