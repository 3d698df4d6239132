package com.dalmeria.studio;

import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Implements validation rules for form elements: will check contents of EditText and CheckBox views and return a string
 * with error message upon rule violation.
 * 
 */
public class Rule {

	public static final int NOT_EMPTY =	1;
	/**
	 * Rule that prevents input of non standard email address.
	 */
	public static final int EMAIL =		2;
	
	/**
	 * A view to test for rules.
	 */
	private View mView;
	
	private final String mMessage;
	private final int mRule;
	
	/**
	 * Constructor
	 * 
	 * @param rule Rule to test for. Use static constants.
	 * @param message Message to display on view's error if described rule is broken.
	 */
	public Rule(int rule, String message) {
		mRule = rule;
		mMessage = message;
	}
	
	/**
	 * Sets view to test with previously defined rules.
	 * @param view
	 */
	public void setView(View view) {
		mView = view;
	}
	
	/**
	 * Test if view complies with the rule.
	 * @return String with error message or null, if view passed the test.
	 */
	public String validates() {
		if (mView instanceof EditText) {
			String text = ((EditText) mView).getText().toString().trim();
			switch (mRule) {
			case NOT_EMPTY:
				if (text.equals("")) {
					return mMessage;
				}
				break;
			case EMAIL:
				if (!Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
					return mMessage;
				}
				break;
			}
		} else if (mView instanceof CheckBox) {
			switch (mRule) {
			case NOT_EMPTY:
				if (!((CheckBox) mView).isChecked()) {
					return mMessage;
				}
				break;
			}
		}
		return null;
	}

}
