/*
 * Single-choice filter field: tapping anywhere on the field opens a choice dialog over mOptions.
 * The picked option's value becomes the one stored record in mValues under key mCode, and
 * updateView shows it in the spinner text. parseFieldQuery keeps only incoming records whose key
 * matches this field's code.
 */
package com.dalmeria.halooglasi.search.filter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.SingleChoiseDialog;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class SearchFilterField_SpinnerSingle
	extends SearchFilterField
{	
	public SearchFilterField_SpinnerSingle(Record optionBlock, String query)
	{
		super(optionBlock, query);
	}
	
	@Override
	public ViewGroup getFieldView(final AppActivity context, ViewGroup view)
	{		
		// SetUP simple values 
		view.findViewById(R.id.type_spinner).setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Show single choise dialog						
				new SingleChoiseDialog(context, mName, mOptions, new SingleChoiseDialog.OnSelectionListener(){
					@Override
					public void onSelectionListener(Record record) {
						// The option with id -1 stores an empty value, which clears the selection.
						setValue( ! record.getInt("id").equals(-1) ? record.get("value") : "");
						updateView(context);
					}
				});
			}
		});
		
		return view;
	}
	
	@Override
	protected RecordSet parseFieldQuery(RecordSet values)
	{
		mValues = new RecordSet();
		for(Record value : values)
		{
			// Keys are compared as text, so the integer code is converted first.
			if(value.get("key").equals(mCode+""))
			{
				mValues.add(value);
			}
		}

		return mValues;
	}

	@Override
	public void updateView(Context context)
	{
		((TextView) mView.findViewById(R.id.type_spinner)).setText(getValue());
	}	
	
	private void setValue(String value)
	{
		mValues = new RecordSet(new Record("key", mCode, "value", value));
	}
	
	private String getValue()
	{
		String value = "";
		
		try
		{
			// Any exception while reading the first record is caught, and the field then reads as
			// empty.
			value = mValues.get(0).get("value");
		}
		catch(Exception e)
		{
			value = "";
		}
		
		return value;
	}
}
