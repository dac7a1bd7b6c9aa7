/*
 * Draws a label before the text and widens the left compound padding by the label's measured
 * width. Typed text therefore starts after the label, and the label never becomes part of getText.
 */
package com.dalsarex.toway.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import org.holoeverywhere.widget.EditText;

/**
 * Поле ввода с подписью слева ("Откуда:"), которая не входит в текст
 */
public class ExtendedEditText extends EditText {

	private String prefix;

	public ExtendedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPrefix(String prefix) {
		// The trailing space separates label from text. requestLayout makes the wider padding take
		// effect.
		this.prefix = prefix + " ";
		requestLayout();
	}

	@Override
	public int getCompoundPaddingLeft() {
		int padding = super.getCompoundPaddingLeft();
		return prefix == null ? padding : padding + (int) getPaint().measureText(prefix);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (prefix != null) {
			// The super padding places the label at the original inset rather than after itself.
			// Adding getScrollX keeps it in place as the text scrolls, and getLineBounds gives the
			// first line's baseline.
			canvas.drawText(prefix, super.getCompoundPaddingLeft() + getScrollX(), getLineBounds(0, null), getPaint());
		}
	}
}
