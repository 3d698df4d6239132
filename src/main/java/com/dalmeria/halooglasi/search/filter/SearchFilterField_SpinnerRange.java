/*
 * Edits a range filter whose state is one text value of the form "min~max", kept as a single
 * record under key mCode in mValues. Tapping the minimum or maximum box opens a choice dialog over
 * mOptions. The chosen option's value replaces that side, and the other side is read back from the
 * stored text. updateView then splits the text to fill both boxes. parseFieldQuery keeps only the
 * incoming records whose key matches this field's code.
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

public class SearchFilterField_SpinnerRange
	extends SearchFilterField
{
	/**
	 * Separator between the minimum and maximum halves of the stored value; it is also the split
	 * pattern, where it has no special regex meaning.
	 */
	public final static String DASH = "~";
	
	public SearchFilterField_SpinnerRange(Record optionBlock, String query)
	{
		super(optionBlock, query);
		
		// Reset to an empty range unless exactly one value was parsed
		if(mValues.size() != 1)
		{
			setValue("");
		}
	}

	@Override
	public ViewGroup getFieldView(final AppActivity context, ViewGroup view)
	{
		// Settup range field access
		view.findViewById(R.id.type_spinner_range).setVisibility(View.VISIBLE);
		view.findViewById(R.id.type_spinner_min).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Show single choise dialog						
				new SingleChoiseDialog(context, mName, mOptions, new SingleChoiseDialog.OnSelectionListener(){
					@Override
					public void onSelectionListener(Record record) {
						// Picking a minimum keeps the current maximum, so "~500" becomes "100~500"
						// after choosing 100; the option with id -1 clears the minimum.
						setValue(( ! record.getInt("id").equals(-1) ? record.get("value") : "") + DASH + getMaxValue(getValue()));
						
						updateView(context);
					}
				});
			}
		});
		view.findViewById(R.id.type_spinner_max).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Show single choise dialog						
				new SingleChoiseDialog(context, mName, mOptions, new SingleChoiseDialog.OnSelectionListener(){
					@Override
					public void onSelectionListener(Record record) {
						// Picking a maximum keeps the current minimum, so "100~" becomes "100~500"
						// after choosing 500; the option with id -1 clears the maximum.
						setValue(getMinValue(getValue()) + DASH + ( ! record.getInt("id").equals(-1) ? record.get("value") : ""));
						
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
			// Keys are compared as strings, so the integer code is turned into text first.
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
		// split drops trailing empty parts, so "100~" gives one part and is padded with an empty
		// maximum, while "~500" gives the two parts "" and "500"; an empty value also yields one
		// part.
		String[] ranges = getValue().split(DASH);
		if(ranges != null && ranges.length == 1)
		{
			ranges = new String[]{ranges[0], ""}; 
		}
		else if(ranges != null && ranges.length == 2)
		{
			// Field already contains value
		}
		else
		{
			ranges = new String[]{"", ""};
		}
		
		((TextView) mView.findViewById(R.id.type_spinner_min)).setText(ranges[0]);
		((TextView) mView.findViewById(R.id.type_spinner_max)).setText(ranges[1]);
	}
	
	/**
	 * Returns the text before the separator, so "100~500" gives "100" and "~500" gives ""; with no
	 * separator the result is empty.
	 */
	private String getMinValue(String value)
	{
		int dashPosition = value.indexOf(DASH);
		return (value.length() > 1 && dashPosition != -1) ? value.substring(0, dashPosition) : "";
	}
	
	/**
	 * Returns the text after the separator, so "100~500" gives "500" and "100~" gives "".
	 */
	private String getMaxValue(String value)
	{
		int dashPosition = value.indexOf(DASH);
		return (value.length() > 1 && dashPosition != -1) ? value.substring(dashPosition + 1) : "";
	}
	
	/**
	 * Replaces every stored record with a single one, so the field always holds at most one value
	 * after a pick.
	 */
	private void setValue(String value)
	{
		mValues = new RecordSet(new Record("key", mCode, "value", value));
	}
	
	private String getValue()
	{
		String value = "";
		
		try
		{
			value = mValues.get(0).get("value");
			// Values of one character or less read as empty, so clearing both ends, which stores
			// just "~", shows as no range.
			value = value.length() > 1 ? value : ""; 
		}
		catch(Exception e)
		{
			value = "";
		}
		
		return value;
	}
}
