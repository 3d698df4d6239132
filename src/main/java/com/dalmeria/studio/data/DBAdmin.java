/*
 * A debug screen that browses and edits the app's SQLite database, with its whole UI built in
 * code. Action methods whose names follow "__" draw one page each: the table list, a table's rows,
 * and a single field editor. Pages pass a Record to each other through triggerAction with the
 * names "Show" and "FieldDetails". Table and column names go through quoteIdentifier and values
 * through quoteValue before being placed in SQL. The options menu adds a text search that
 * highlights views and a command that deletes every row of the listed tables.
 */
package com.dalmeria.studio.data;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.AppModel;

import java.util.ArrayList;

@SuppressLint("Registered")
public class DBAdmin extends AppActivity {

	/**
	 * Reassigned to the record set shown by __DBAdmin or __Show.
	 */
	RecordSet currentRecords = new RecordSet();
	/**
	 * Set by __FieldDetails to a one-entry record holding the table name, so the save button, the
	 * back button and onBackPressed can address or reopen that table.
	 */
	Record tableRecord = null;
	static final int DEFAULT_THEME_COLOR = Color.WHITE;
	/**
	 * Cell text longer than this many characters is cut to it and followed by "...".
	 */
	static final int TRIM = 19;

	/*
	 * list the tables of the DB
	 */
	public void __DBAdmin() {

		// main vertical container to hold all views
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(DEFAULT_THEME_COLOR);
		scroll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		LinearLayout main = new LinearLayout(this);
		main.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		main.setOrientation(LinearLayout.VERTICAL);
		main.setGravity(Gravity.CENTER);

		// display the title
		TextView title = new TextView(this);
		title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		title.setTextColor(Color.MAGENTA);
		title.setGravity(Gravity.CENTER);
		title.setText("TABLES");
		title.setTextSize(20);
		main.addView(title);

		// get tables
		RecordSet tables = getTables();
		currentRecords = tables;
		// Each table becomes a pressable label; tapping it passes the row, whose "name" __Show
		// reads, to the "Show" action.
		for (final Record record : tables) {

			TextView field = new TextView(this);
			field.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			field.setGravity(Gravity.CENTER);
			field.setText(record.get("name"));
			field.setTextColor(Color.GRAY);
			field.setTextSize(24);
			field.setPadding(2, 2, 2, 2);

			// change background color when pressed
			StateListDrawable sld = new StateListDrawable();
			// Only the pressed state has a drawable, so the label shows cyan only while touched.
			sld.addState(new int[] { android.R.attr.state_pressed },
					new ColorDrawable(Color.CYAN));
			field.setBackgroundDrawable(sld);

			field.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// take me to the detail in a new page.
					triggerAction(DBAdmin.class, "Show", record);

				}

			});

			main.addView(field);
		}

		// add to the master
		scroll.addView(main);
		setContentView(scroll);

	}

	/*
	 * return list of table names
	 */
	private RecordSet getTables() {

		// sqlite_master lists one row per table, with the table name in "name".
		RecordSet results = new AppModel(this)
				.query("SELECT name FROM sqlite_master WHERE type='table'");
		RecordSet finalresult = new RecordSet();

		// Starting at index 1 leaves the first returned row out of the list. This list is also
		// what "Clear all tables" works through.
		for (int i = 1; i < results.size(); i++) {
			Record r = results.get(i);
			finalresult.add(r);
		}
		return finalresult;
	}

	/*
	 * second page after identifying the table we are looking for.
	 */

	public void __Show(final Record table) {
		// main vertical container to hold all views
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(DEFAULT_THEME_COLOR);
		scroll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// A horizontal scroller inside the vertical one lets wide tables scroll both ways.
		HorizontalScrollView horizontalScroll = new HorizontalScrollView(this);
		horizontalScroll.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LinearLayout main = new LinearLayout(this);
		main.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		AppModel model = new AppModel(this);

		// displaying values
		final RecordSet values = model.query("SELECT * FROM "
				+ quoteIdentifier(table.get("name")));
		currentRecords = values;
		if (!values.equals("")) {
			createTable(getTableColumn(table.get("name")), main, values,
					table.get("name"));
		}
		horizontalScroll.addView(main);

		scroll.addView(horizontalScroll);
		setContentView(scroll);

	}

	/*
	 * create table visualization for records
	 */
	private void createTable(ArrayList<String> tableColumn, LinearLayout main,
			RecordSet values, final String table_name) {

		// building fields
		final AppModel model = new AppModel(this);
		TableLayout table = new TableLayout(this);

		// The header row starts with "del" above the delete-button column, then each column name
		// padded with spaces.
		TableRow row = new TableRow(this);
		TextView empty = new TextView(this);
		empty.setGravity(Gravity.CENTER);
		empty.setTextColor(Color.BLACK);
		empty.setTextSize(9);
		empty.setTypeface(null, Typeface.BOLD);
		empty.setText("del");
		row.addView(empty);
		for (int i = 0; i < tableColumn.size(); i++) {
			TextView text = new TextView(this);
			text.setTextSize(9);
			text.setTextColor(Color.BLACK);
			text.setTypeface(null, Typeface.BOLD);
			text.setText(tableColumn.get(i) + "    ");
			row.addView(text);
		}

		table.addView(row, new TableLayout.LayoutParams());

		for (final Record record : values) {

			TextView delete_btn = new TextView(this);

			delete_btn.setId(55);
			delete_btn.setText(" X ");
			delete_btn.setTextColor(Color.RED);
			delete_btn.setPadding(5, 5, 5, 5);
			delete_btn.setTextSize(25);
			delete_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletes by the row's id. For example, id "12" gives WHERE "id" = 12, and id
					// a'b gives WHERE "id" = 'a''b'.
					model.query("DELETE FROM " + quoteIdentifier(table_name)
							+ " WHERE \"id\" = " + quoteValue(record.get("id")));

					refresh();
					Toast.makeText(DBAdmin.this, "Successuful deleted!",
							Toast.LENGTH_LONG).show();

				}

			});

			TableRow newRow = new TableRow(this);
			newRow.addView(delete_btn);

			for (String key : tableColumn) {
				final String entry = record.get(key);
				TextView text = new TextView(this);

				// highlight the property to the user can click

				StateListDrawable sld = new StateListDrawable();
				sld.addState(new int[] { android.R.attr.state_pressed },
						new ColorDrawable(Color.CYAN));
				text.setBackgroundDrawable(sld);
				text.setTextSize(15);
				text.setPadding(2, 4, 2, 4);
				text.setTextColor(Color.BLACK);
				text.setTypeface(null, Typeface.BOLD);
				String show_text = "";
				// Example: a 25-character value shows its first 19 characters plus "..."; a
				// shorter value is shown in full. A null value gives the text "null", since it is
				// joined with the spaces.
				if (entry != null && entry.length() > TRIM) {
					// trim the ones that are too long
					show_text = entry.substring(0, TRIM) + "..." + "         ";
				} else {
					show_text = entry + "        ";
				}
				text.setText(show_text);

				text.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The table name is stored on the record itself, so the field page can
						// find out which table to update.
						record.put("table_name", table_name);
						triggerAction(DBAdmin.class, "FieldDetails", record,
								key);
						finish();
					}

				});

				newRow.addView(text);

			}
			// add row to the view.
			table.addView(newRow, new TableLayout.LayoutParams());
		}
		main.addView(table);

	}

	/*
	 * page to display the values of the given property name
	 * 
	 * @param string value
	 */

	public void __FieldDetails(final Record record, final String key) {

		// Rebuilds the table record from the "table_name" that createTable put on the record.
		tableRecord = new Record("name", record.get("table_name"));
		final LinearLayout main = new LinearLayout(this);
		main.setBackgroundColor(DEFAULT_THEME_COLOR);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setGravity(Gravity.CENTER_HORIZONTAL);
		main.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		TextView text_value = new TextView(this);
		text_value.setText(key);
		text_value.setTextColor(Color.BLACK);
		text_value.setGravity(Gravity.CENTER);

		EditText edit = new EditText(this);
		edit.setText(record.get(key));
		edit.setLayoutParams(lp);
		edit.setGravity(Gravity.CENTER);

		// adding edittext and buttons

		LinearLayout button_container = new LinearLayout(this);
		button_container.setGravity(Gravity.CENTER);
		final LinearLayout.LayoutParams lpbc = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lpbc.setMargins(0, 15, 0, 0);
		button_container.setLayoutParams(lpbc);
		Button save = new Button(this);
		save.setId(100);
		save.setHint("SAVE");
		save.setLayoutParams(lp);
		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Child index 1 is the EditText, because the views are added as label, editor,
				// buttons. Changing that order breaks the save.
				String text = ((EditText) main.getChildAt(1)).getText()
						.toString().trim();
				AppModel app = new AppModel(DBAdmin.this);
				// quotes in the value are doubled so they stay inside the SQL literal
				String update = "UPDATE " + quoteIdentifier(tableRecord.get("name")) + " SET "
						+ quoteIdentifier(key) + "='" + text.replace("'", "''") + "' WHERE id="
						+ quoteValue(record.get("id"));
				app.query(update);
			}

		});

		Button delete = new Button(this);
		delete.setId(101);
		delete.setLayoutParams(lp);
		delete.setHint("CLEAR");
		// CLEAR only empties the editor; nothing is written until SAVE is pressed.
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// empty current content
				((EditText) main.getChildAt(1)).setText("");

			}

		});
		Button back = new Button(this);
		back.setId(102);
		back.setLayoutParams(lp);
		back.setHint("BACK");
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reopens the table page and closes this one.
				triggerAction(DBAdmin.class, "Show", tableRecord);
				finish();

			}

		});

		main.addView(text_value);
		main.addView(edit);
		button_container.addView(save);
		button_container.addView(delete);
		button_container.addView(back);
		main.addView(button_container);
		setContentView(main);

	}

	/*
	 * get name of columns from a table
	 * 
	 * @param String table name
	 * 
	 * @return ArrayList<String> list of property names
	 */
	public ArrayList<String> getTableColumn(String table) {
		AppModel model = new AppModel(this);
		ArrayList<String> fields = new ArrayList<String>();
		// table_info returns one row per column, with the column name in "name", in table order.
		RecordSet results = model.query("PRAGMA table_info(" + quoteIdentifier(table) + ")");
		for (int i = 0; i < results.size(); i++) {
			String field = results.get(i).get("name");
			fields.add(field);
		}
		return fields;
	}

	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any inner ones, so my"tab becomes "my""tab".
		// A null name becomes the text null in quotes.
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	/**
	 * Null becomes NULL and whole integers such as -3 stay unquoted. Anything else, such as 3.5,
	 * is single-quoted with inner quotes doubled.
	 */
	private static String quoteValue(String value) {
		if (value == null) {
			return "NULL";
		}
		if (value.matches("-?[0-9]+")) {
			return value;
		}
		return "'" + value.replace("'", "''") + "'";
	}

	/*
	 * add option menu
	 * 
	 * @param Menu menu
	 * 
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// onOptionsItemSelected compares item titles, so these strings must match the ones checked
		// there.
		menu.addSubMenu("Find");
		menu.addSubMenu("New");
		menu.addSubMenu("Clear all tables");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals("Find")) {

			final Dialog dialog = new Dialog(this);
			LinearLayout findLayout = new LinearLayout(this);
			findLayout.setOrientation(LinearLayout.VERTICAL);
			findLayout.setGravity(Gravity.CENTER);
			findLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			findLayout.setPadding(20, 0, 20, 20);
			final EditText edit = new EditText(this);
			edit.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			edit.setMinWidth(100);
			findLayout.addView(edit);

			Button findButton = new Button(this);
			findButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			findButton.setText("FIND");
			findButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String text = edit.getText().toString().trim();
					findAndSelect(text);
					dialog.dismiss();

				}

			});
			findLayout.addView(findButton);

			dialog.setContentView(findLayout);
			dialog.show();

		} else if (item.getTitle().equals("New")) {
			// nothing to do
		} else if (item.getTitle().equals("Clear all tables")) {

			// Every table from getTables is emptied, then the activity closes.
			RecordSet tables = getTables();

			for (Record r : tables) {
				AppModel app = new AppModel(this);
				app.query("DELETE FROM " + quoteIdentifier(r.get("name")));

			}
			finish();
			return true;
		}

		return true;
	}

	/*
	 * implementation of search ability
	 * 
	 * @param String text toi search
	 */
	protected void findAndSelect(String currentSearch) {
		// The decor view's first child is taken as the root of the page content for the search.
		ViewGroup v = (ViewGroup) getWindow().getDecorView();
		ViewGroup v2 = (ViewGroup) v.getChildAt(0);
		getchildren(v2, currentSearch);
	}

	/*
	 * get children views
	 * 
	 * @param ViewGroup
	 * 
	 * @param String text search highlighted text
	 */
	private void getchildren(ViewGroup v, String currentSearch) {
		// Recurses into groups and highlights each TextView whose text contains the search.
		// Buttons and EditTexts match too, since they extend TextView. An empty search matches
		// every one, and highlights from earlier searches stay.
		for (int i = 0; i < v.getChildCount(); i++) {
			if (v.getChildAt(i) instanceof ViewGroup) {
				getchildren((ViewGroup) v.getChildAt(i), currentSearch);
			} else if (v.getChildAt(i) instanceof TextView) {
				TextView t = (TextView) v.getChildAt(i);
				if (t.getText().toString().contains(currentSearch)) {
					t.setBackgroundColor(Color.parseColor("#FFB280"));
				}
			}
		}
	}

	/*
	 * overrides back button to return to the previous page
	 */
	@Override
	public void onBackPressed() {
		// From the field page, back reopens the table page. finish() runs in both branches.
		if (mAction.equals("FieldDetails") && tableRecord != null) {
			triggerAction(DBAdmin.class, "Show", tableRecord);
		} else {
			super.onBackPressed();
		}
		finish();
	}
}
