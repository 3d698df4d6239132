/*
 * Multi-select field labelled "Dodatno" that groups independent flag options. Each selected option
 * is written under its own code with value 1: options with codes a and b give "a=1&b=1". It passes
 * a synthetic definition to the base class, keeps a code-to-label map for display, and shows the
 * selection as a comma list with the localized "and" before the last item.
 */
package com.dalmeria.halooglasi.search.filter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.MultipleDialog;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class SearchFilterField_Group extends SearchFilterField {
	/**
	 * This map is filled only after super() returns, so parseFieldQuery cannot use it.
	 */
	final Record mOptionsMap = new Record();

	public SearchFilterField_Group(RecordSet options, String query) {
		super(new Record(
			"key", 0,
			"tip", TYPE_GROUP,
			"naziv", "Dodatno",
			"vrednosti", new Record("vrednost", options)
		), query);
		
		for (Record option : options) {
			mOptionsMap.put(option.get("code"), option.get("value"));
		}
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
								mValues.add(new Record("key", option.get("code"), "value", 1));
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
		mValues = new RecordSet();
		// Keeps only query pairs whose key is one of the option codes; a pair matching two options
		// that share a code is added twice.
		if (mOptions != null) {
			for (Record value : values) {
				for (Record option : mOptions) {
					if (value.get("key").equals(option.get("code"))) {
						mValues.add(value);
					}
				}
			}
		}
		return mValues;
	}

	@Override
	public void updateView(Context context) {
		StringBuilder builder = new StringBuilder();
		int count = mValues.size(), i = 0;
		String glue = "";
		for (Record value : mValues) {
			String item = mOptionsMap.get(value.get("key"));
			i++;
			if (i > 1) {
				// The glue gives "A, B and C" for three values and just "A" for one.
				if (i == count) {
					glue = " " + context.getString(R.string.and) + " ";
				} else {
					glue = ", ";
				}
			}
			// Shows the code when the option's label is empty.
			builder.append(glue + (item.equals("") ? value.get("key") : item));
		}
		((TextView) mView.findViewById(R.id.type_spinner)).setText(builder.toString());
	}
}
