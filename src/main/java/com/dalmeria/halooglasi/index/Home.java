/*
 * Caches the home-screen section list in a local table named home. setup gives the table its
 * columns and an ascending sort on ordering. getSections reads the stored rows back through find
 * with a * column list. putSections numbers a fresh list and replaces the whole table with it on a
 * background thread.
 */
package com.dalmeria.halooglasi.index;

import android.content.Context;
import android.os.AsyncTask;

import com.dalmeria.halooglasi.AppModel;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class Home extends AppModel {
	private static final long serialVersionUID = 1L;

	public Home(Context context) {
		super(context);
	}
	
	@Override
	protected void setup() {
		super.setup();
		
		table = "home";
		order = "ordering ASC";
		
		columns = new String[] { "naziv VARCHAR(64)", "podrubrike INTEGER", "image VARCHAR(256)", "br_oglasa INTEGER", "filter INTEGER", "ordering INTEGER" };
		}
		
	public RecordSet getSections() {
		return find(new String[] { "*" });
	}	
	
	public void putSections(final RecordSet sections) {
		Global.debug("Saving sections to cache", Global.VERBOSE);	

		new AsyncTask<Object, Object, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				// Preserve order from server
				int ordering = 1;
				for (Record section: sections) {
					// Numbering starts at 1 in list order, so with the ordering ASC sort the
					// sections come back from the cache in the order the server sent them.
					section.put("ordering", ordering++);
				}
			
				// Switchover
				try {
					// The old rows are removed before the new ones are saved, so sections that are
					// gone from the latest list do not stay in the cache.
					truncate();
					saveAll(sections);

					Global.debug("Sections saved to cache", Global.VERBOSE);				
				} catch(Exception e) { 
					e.printStackTrace();
				}
		
				return null;
			}
		}.execute();
	}
}
