/*
 * TextView whose three constructors all call init, which loads arial-bold.ttf from the assets and
 * applies it, so the font is set whether the view is created in code or inflated from XML.
 */
package com.dalmeria.halooglasi;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that uses the bundled Arial Bold font
 */
public class ArialBoldTextView extends TextView {

	public ArialBoldTextView(Context context) {
		super(context);

		init();
	}

	public ArialBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public ArialBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	protected void init() {

		// The typeface is loaded again for each instance; a missing asset makes createFromAsset
		// throw during construction.
		Typeface mFont = Typeface.createFromAsset(getContext().getAssets(), "arial-bold.ttf");
		setTypeface(mFont);
	}
}
