/*
 * Base class for one search-form field, built from a definition record with key, code, naziv
 * (display name), tip (type) and an optional vrednosti option list. The constructor marks every
 * option inactive and lets the subclass's parseFieldQuery pick this field's pairs out of the query
 * into mValues. getView inflates the shared layout once, has the subclass fill it, then calls
 * updateView to show the current values. toQuery joins mValues back into key=value pairs separated
 * by '&'.
 */
package com.dalmeria.halooglasi.search.filter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class SearchFilterField  {
	protected final int
		mKey,
		mType
	;
	protected final String mCode;
	protected final String mName; // naziv
	protected final RecordSet mOptions;
	protected View mView;
	
	/**
	 * These are the values read from the definition's "tip". TYPE_GROUP is used only by the group
	 * field, which is built directly and not through factory.
	 */
	protected static final int
		TYPE_GROUP = 1,
		TYPE_SPINNER = 4,
		TYPE_SPINNER_RANGE = 400,
		TYPE_NUMERIC_RANGE = 202
	;

	protected RecordSet mValues = new RecordSet();
	
	public SearchFilterField(Record definition, String query) {
		mKey	= definition.getInt("key");
		mCode	= definition.get("code");
		mName	= definition.get("naziv");
		mType	= definition.getInt("tip");

		Record options = definition.getRecord("vrednosti");
		if (options != null) {
			mOptions = options.getRecordSet("vrednost");
			for (Record option : mOptions) {
				option.put("active", false);
			}
		} else {
			mOptions = null;
		}
		
		// parseFieldQuery runs inside this constructor, before any subclass field initializer or
		// constructor body, so an override must not rely on subclass fields.
		mValues = parseFieldQuery(parseQuery(query));
	}
	
	/**
	 * Field factory
	 */
	public static SearchFilterField factory(Record definition, String query) {
		SearchFilterField result;
		// A definition with sub-attributes becomes a Complex field whatever its type; an unknown
		// type falls back to a multi-select spinner.
		if (definition.getBool("podatributi")) {
			result = new SearchFilterField_Complex(definition, query);
		} else {
			switch (definition.getInt("tip")) {
				case TYPE_SPINNER:
					result = new SearchFilterField_Spinner(definition, query);
					break;
				case TYPE_NUMERIC_RANGE:
					result = new SearchFilterField_NumericRange(definition, query);
					break;
				case TYPE_SPINNER_RANGE:
					result = new SearchFilterField_SpinnerRange(definition, query);
					break;
				default:
					result = new SearchFilterField_Spinner(definition, query);
			}
		}
		return result;
	}
	
	protected abstract RecordSet parseFieldQuery(RecordSet values);
	protected abstract ViewGroup getFieldView(AppActivity context, ViewGroup viewBase);

	public View getView(AppActivity context) {
		// The view is cached, so repeated calls return the same view with the same listeners.
		if (mView != null) {
			return mView;
		}
		ViewGroup viewBase = (ViewGroup) View.inflate(context, R.layout.z_inc_filter_field, null);
		((TextView) viewBase.findViewById(R.id.label)).setText(mName);
		
		mView = getFieldView(context, viewBase);
		updateView(context);
		return mView;
	}

	protected abstract void updateView(Context context);

	protected String getParam(String name, String value) {
		String param = "";
		try {
			// Both name and value are URL-encoded; UTF-8 is always available in Java, so the
			// fallback to "" is not expected to run.
			param = URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return param;
	}

	public String toQuery() {
		// A field with no values contributes an empty string.
		if (mValues.size() == 0) {
			return "";
		}
		StringBuilder query = new StringBuilder();
		for (Record value : mValues) {
			if (value.get("value") != "") {
				if (query.length() > 0) {
					query.append("&");
				}
				query.append(value.get("key") + "=" + value.get("value"));
			}
		}
		return query.toString();
	}

	/**
	 * Splits without URL-decoding and skips malformed pieces: "12=3&x" yields a single record with
	 * key "12" and value "3".
	 */
	public RecordSet parseQuery(String query) {
		RecordSet values = new RecordSet();
		String[] temp = query.split("&");
		for (String pair : temp) {
			String[] pairTemp = pair.split("=");
			if (pairTemp.length == 2) {
				values.add(new Record("key", pairTemp[0], "value", pairTemp[1]));
			}
		}
		return values;
	}

	@Override
	public String toString() {
		return mKey + ": [" + mType + "] " + mCode + " \"" + toQuery() + "\"";
	}
}
