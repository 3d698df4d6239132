/*
 * A two-box min/max field stored as the single pair code=min~max. Each text watcher rebuilds the
 * combined value from the edited box and the other half taken from the stored value. updateView
 * splits the value back into the two boxes. A value of one character or less, such as a lone "~"
 * when both boxes are blank, is stored as empty.
 */
package com.dalmeria.halooglasi.search.filter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class SearchFilterField_NumericRange extends SearchFilterField {
	public static final String DASH = "~";

	public SearchFilterField_NumericRange(Record definition, String query) {
		super(definition, query);
		// Anything other than exactly one matching pair, for example none or a repeated key, is
		// reset to a single empty value, so the watchers always find one record.
		if (mValues.size() != 1) {
			setValue("");
		}
	}

	@Override
	public ViewGroup getFieldView(final AppActivity context, ViewGroup viewBase) {
		viewBase.findViewById(R.id.type_numeric_range).setVisibility(View.VISIBLE);
		((TextView) viewBase.findViewById(R.id.type_numeric_min)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Example: with "~500" stored, typing "100" in the min box stores "100~500"; with
				// nothing stored, it stores "100~".
				setValue(s + DASH + getMaxValue(getValue()));
			}

			@SuppressWarnings("unused")
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@SuppressWarnings("unused")
			@Override
			public void afterTextChanged(Editable arg0) {}
		});
		((TextView) viewBase.findViewById(R.id.type_numeric_max)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setValue(getMinValue(getValue()) + DASH + s);
			}

			@SuppressWarnings("unused")
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@SuppressWarnings("unused")
			@Override
			public void afterTextChanged(Editable arg0) {}
		});
		return viewBase;
	}

	@Override
	protected RecordSet parseFieldQuery(RecordSet values) {
		mValues = new RecordSet();
		for (Record value : values) {
			if (value.get("key").equals(mCode + "")) {
				mValues.add(value);
			}
		}
		return mValues;
	}

	@Override
	public void updateView(Context context) {
		// "100~" splits to one element and becomes {"100",""}; "~500" gives {"","500"}; an empty
		// value splits to {""} and shows two empty boxes.
		String[] value = getValue().split(DASH);
		if (value != null && value.length == 1) {
			value = new String[] {value[0], ""};
		} else if (value == null || value.length != 2) {
			value = new String[] {"", ""};
		}
		((TextView) mView.findViewById(R.id.type_numeric_min)).setText(value[0]);
		((TextView) mView.findViewById(R.id.type_numeric_max)).setText(value[1]);
	}
	
	private String getMinValue(String value) {
		int position = value.indexOf(DASH);
		// Returns the part before "~", or "" when there is no "~" or the value has only one
		// character.
		if (value.length() > 1 && position != -1) {
			value = value.substring(0, position);
		} else {
			value = "";
		}
		return value;
	}
	
	private String getMaxValue(String value) {
		int position = value.indexOf(DASH);
		if (value.length() > 1 && position != -1) {
			return value.substring(position + 1);
		} else {
			return "";
		}
	}

	private void setValue(String value) {
		// Every write replaces the set with exactly one record under the field code.
		mValues = new RecordSet(new Record(
			"key", mCode,
			"value", value.length() <= 1 ? "" : value
		));
	}
	
	private String getValue() {
		String result;
		try {
			result = mValues.get(0).get("value");
			// A stored single character also reads as empty.
			if (result.length() <= 1) {
				result = "";
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}
}
