/*
 * Multi-select field: a tap opens a MultipleDialog over the definition's options and the current
 * values, and on confirm each active option becomes a pair keyed by the field code.
 * parseFieldQuery keeps only query pairs whose key equals that code. updateView lists the chosen
 * values separated by commas, with the localized "or" before the last one.
 */
package com.dalmeria.halooglasi.search.filter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.MultipleDialog;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class SearchFilterField_Spinner extends SearchFilterField {

	public SearchFilterField_Spinner(Record definition, String query) {
		super(definition, query);
	}
	
	@Override
	public ViewGroup getFieldView(final AppActivity context, ViewGroup viewBase) {
		viewBase.findViewById(R.id.type_spinner).setVisibility(View.VISIBLE);
		viewBase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MultipleDialog(context, mName, mOptions, mValues, new MultipleDialog.OnConfirmListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onConfirm(RecordSet options) {
						mValues = new RecordSet();
						
						for (Record option : options) {
							if (option.getBool("active")) {
								// Every selection uses the field code as its key, so the query
								// repeats it, e.g. "code=a&code=b".
								mValues.add(new Record("key", mCode, "value", option.get("value")));
							}
						}
						updateView(context);
					}
				});
			}
		});
		return viewBase;
	}

	@Override
	protected RecordSet parseFieldQuery(RecordSet values) {
		// All matching pairs are kept, so a repeated key restores several selections.
		mValues = new RecordSet();
		for (Record value : values) {
			if (value.get("key").equals(mCode + "")) {
				mValues.add(value);
			}
		}
		return mValues;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void updateView(Context context) {
		StringBuilder builder = new StringBuilder();
		int
			count = mValues.size(),
			i = 0
		;
		String glue = "";
		
		for (Record record : mValues) {
			String item = record.get("value");
			
			i++;
			if (i > 1) {
				// For values a, b and c, the text reads "a, b or c"; a single value shows alone.
				if (i == count) {
					glue = " " + context.getString(R.string.or) + " ";
				} else {
					glue = ", ";
				}
			}
			
			builder.append(glue + item);
		}
		((TextView) mView.findViewById(R.id.type_spinner)).setText(builder.toString());
	}
}
