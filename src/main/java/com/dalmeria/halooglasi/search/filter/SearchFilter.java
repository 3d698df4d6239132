/*
 * Holds one saved search filter (id, name, section, image and raw query string) and a decoded view
 * of that query keyed by parameter name. The constructors and setQuery reparse the query through
 * updateValues, and mQuery changes nowhere else, so getSelectedValues matches the current query.
 * setName and setImage touch no derived state. The class converts to and from a Record through the
 * Recordable interface.
 */
package com.dalmeria.halooglasi.search.filter;

import com.dalmeria.studio.data.Record;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

public class SearchFilter implements Record.Recordable<SearchFilter> {
	private final Integer mId;
	private String mName;
	private String mImage;
	private String mQuery;
	private Record mValues;
	private final int mSectionId;
	
	public SearchFilter(int sectionId) {
		// A new filter has no id and an empty query, so it starts with no selected values.
		this(null, null, sectionId, "");
	}
	
	public SearchFilter(Integer id, String name, int sectionId, String query) {
		mId			= id;
		mName		= name;
		mQuery		= query;
		mSectionId	= sectionId;
		updateValues();
	}
	
	public SearchFilter(Record filterData) {
		this(	filterData.getInt	("id"),
				filterData.get		("name"),
				filterData.getInt	("sectionId"),
				filterData.get		("query")
		);
	}

	@Override
	public Record toRecord() {
		return new Record(
			"id",		mId == null ? 0 : mId,
			"name",		mName,
			"sectionId",		mSectionId,
			"query",	mQuery
		);
	}

	@Override
	public SearchFilter fromRecord(Record record) {
		return new SearchFilter(record);
	}
	
	/**
	 * Splits on '&', then on '=', URL-decodes both sides and groups repeated keys: "a=1&a=2&b=x"
	 * gives a -> {"1","2"} and b -> {"x"}. Pieces that do not split into exactly two parts, such
	 * as "c" or "d=1=2", are dropped.
	 */
	private void updateValues() {
		// Parse
		String[] pairs = mQuery.split("&");
		mValues = new Record();
		for (String value : pairs) {
			String[] pair = value.split("=");
			if (pair.length == 2) {
				try {
					String
						key   = URLDecoder.decode(pair[0], "UTF-8"),
						decodedValue = URLDecoder.decode(pair[1], "UTF-8");
					
					// The first occurrence of a key creates its list, and later ones append to it,
					// so query order is kept.
					if (mValues.getObject(key) == null) {
						mValues.put(key, new ArrayList<String>());
					}
					((ArrayList<String>) mValues.getObject(key)).add(decodedValue);
				} catch (UnsupportedEncodingException e) {}
			}
		}
		
		// Finalize values (from ArrayList<String> to String[])
		Record temp = new Record();
		// Lists become String arrays so that getSelectedValues can cast the stored object
		// directly.
		for (Map.Entry<String, Object> value : mValues.entrySet()) {
			temp.put(value.getKey(), ((ArrayList<String>) value.getValue()).toArray(new String[0]));
		}
		mValues = temp;
	}

	public Integer getId() {
		return mId != null && mId > 0 ? mId : null;
	}

	public Object getSectionId() {
		return mSectionId;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getImage() {
		return mImage;
	}

	public void setImage(String image) {
		mImage = image;
	}

	public String getQuery() {
		return mQuery;
	}
	
	public void setQuery(String query) {
		mQuery = query;
		updateValues();
	}
	
	public String[] getSelectedValues(String field) {
		// Returns null for a field that does not appear in the query.
		return (String[]) mValues.getObject(field);
	}
}
