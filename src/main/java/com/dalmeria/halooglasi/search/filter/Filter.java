/*
 * Stores saved search filters in the local "filters" table through the AppModel base, listed
 * newest id first. save flattens a SearchFilter into a Record, and getCount runs a COUNT query on
 * the same table. After each save or delete, the activity's filter menu counter is refreshed.
 */
package com.dalmeria.halooglasi.search.filter;

import android.content.Context;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.AppModel;
import com.dalmeria.studio.data.Record;

public class Filter extends AppModel {
	private static final long serialVersionUID = 1L;
	
	public Filter(Context context) {
		super(context);
	}
	
	@Override
	protected void setup() {
		super.setup();
		table = "filters";
		order = "id DESC";
		columns = new String[] {
			"name VARCHAR(64)",
			"section_id INT(11)",
			"image VARCHAR(128)",
			"query TEXT",
		};
	}
	
	public boolean save(SearchFilter searchFilter) {
		boolean result = false;
		try {
			save(new Record(
				"id",		searchFilter.getId(),
				"name",		searchFilter.getName(),
				"section_id",		searchFilter.getSectionId(),
				"image",	searchFilter.getImage(),
				"query",	searchFilter.getQuery()
			));

			((AppActivity) context).updateMenuCount(AppActivity.MENU_COUNT_FILTER);
			
			// Reached only if both the record save and the menu refresh finish without an
			// exception; otherwise the method returns false.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	public void delete(Integer id) {
		super.delete(id);
		((AppActivity) context).updateMenuCount(AppActivity.MENU_COUNT_FILTER);
	}
	
	public int getCount() {
		// Returns -1 when the count query fails or yields no row, because any exception is
		// swallowed.
		int result = -1;
		try {
			result = query("SELECT Count(*) AS `count` FROM `" + table + "`").get(0).getInt("count");
		} catch (Exception e) {}
		return result;
	}
}
