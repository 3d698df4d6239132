package com.dalmeria.studio;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

/**
 * Builds a styled text piece by piece. Each span given with a piece covers exactly that piece, e.g.
 * new SpannableBuilder("Price: ").append("100", new StyleSpan(Typeface.BOLD)) makes only "100" bold.
 */
public class SpannableBuilder {

	private final SpannableStringBuilder mText = new SpannableStringBuilder();

	public SpannableBuilder() {
	}

	public SpannableBuilder(String text, Object... spans) {
		append(text, spans);
	}

	public SpannableBuilder append(String text, Object... spans) {
		int start = mText.length();
		mText.append(text);
		for (Object span : spans) {
			mText.setSpan(span, start, mText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return this;
	}

	/**
	 * Returns a copy, so text appended later does not change a text already handed out.
	 */
	public Spannable toSpannable() {
		return new SpannableStringBuilder(mText);
	}
}
