/*
 * Drives the DBAdmin screens with two seeded home rows and one filter. It walks from the table
 * list to one table's rows, deletes a row with its X, edits a cell and returns, marks a table
 * through Find, and clears every table. Views are reached by their position under
 * android.R.id.content. Each screen started by a click is built from the recorded intent with
 * start.
 */
package com.dalmeria.studio.data;

import static com.dalmeria.halooglasi.Screens.app;
import static com.dalmeria.halooglasi.Screens.open;
import static com.dalmeria.halooglasi.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalmeria.halooglasi.index.Home;
import com.dalmeria.halooglasi.search.filter.Filter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DBAdminTest {

	@Before
	public void rows() throws Exception {
		// Two rows in home and one in filters, so those tables have content to show, edit, find
		// and clear.
		new Home(app()).saveAll(new RecordSet(new Record("id", 1, "naziv", "Nekretnine", "ordering", 1), new Record("id", 2, "naziv", "Vozila", "ordering", 2)));
		new Filter(app()).save(new Record("name", "Stanovi", "section_id", 11, "query", "grad=Beograd"));
	}

	private static TableLayout table(DBAdmin screen) {
		ViewGroup scroll = (ViewGroup) screen.findViewById(android.R.id.content);
		View view = scroll;
		while (!(view instanceof TableLayout)) view = ((ViewGroup) view).getChildAt(0);
		return (TableLayout) view;
	}

	private static DBAdmin start(Intent intent) {
		// Clicks only record an intent, so the next DBAdmin screen is built from it here.
		return Robolectric.buildActivity(DBAdmin.class, intent).setup().get();
	}

	@Test
	public void listsTheTablesAndShowsOneWithItsRows() {
		DBAdmin tables = open(DBAdmin.class, "DBAdmin");
		// A TABLES header, then the tables in alphabetical order, so child 3 of the list's first
		// row is home.
		assertEquals("TABLES\nfavorites\nfilters\nhome\n", texts(tables));

		ViewGroup list = (ViewGroup) ((ViewGroup) tables.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) list.getChildAt(0)).getChildAt(3).performClick();
		DBAdmin home = start(shadowOf(app()).getNextStartedActivity());
		TableLayout table = table(home);
		// One header row plus the two seeded rows.
		assertEquals(3, table.getChildCount());
		assertTrue(texts(table), texts(table).contains("Nekretnine"));

		// The X of the first row deletes it.
		((TableRow) table.getChildAt(1)).getChildAt(0).performClick();
		// Deleting the first data row removes Nekretnine and leaves only Vozila.
		assertEquals(1, new Home(app()).getSections().size());
		assertEquals("Vozila", new Home(app()).getSections().get(0).get("naziv"));
	}

	@Test
	public void aCellIsEditedClearedAndSaved() {
		DBAdmin home = open(DBAdmin.class, "Show", new Record("name", "home"));
		TableRow row = (TableRow) table(home).getChildAt(1);
		// Clicks the cell whose trimmed text is Nekretnine, which records an intent for the cell
		// editor.
		for (int i = 0; i < row.getChildCount(); i++) {
			if (((TextView) row.getChildAt(i)).getText().toString().trim().equals("Nekretnine")) row.getChildAt(i).performClick();
		}
		DBAdmin cell = start(shadowOf(app()).getNextStartedActivity());
		ViewGroup main = (ViewGroup) ((ViewGroup) cell.findViewById(android.R.id.content)).getChildAt(0);
		// The editor's EditText is the second child of its main layout, filled with the cell's
		// value.
		EditText edit = (EditText) main.getChildAt(1);
		assertEquals("Nekretnine", edit.getText().toString());

		// Button 101 clears the field, 100 saves it to the row, and 102 goes back to the table.
		cell.findViewById(101).performClick();
		assertEquals("", edit.getText().toString());
		edit.setText("Nekretnine i placevi");
		cell.findViewById(100).performClick();
		assertEquals("Nekretnine i placevi", new Home(app()).getSections().get(0).get("naziv"));

		cell.findViewById(102).performClick();
		Intent back = shadowOf(app()).getNextStartedActivity();
		assertEquals("Show", back.getStringExtra("_action"));
		// The way back names the table again through a Record under the key "_argument-0".
		assertEquals("home", ((Record) back.getExtras().get("_argument-0")).get("name"));
	}

	@Test
	public void findMarksAndClearAllEmptiesEveryTable() {
		DBAdmin tables = open(DBAdmin.class, "DBAdmin");
		// Menu items are dispatched by their title alone.
		tables.onOptionsItemSelected(new RoboMenuItem(app()).setTitle("Find"));
		ViewGroup find = (ViewGroup) ((ViewGroup) com.dalmeria.halooglasi.Screens.dialog().findViewById(android.R.id.content)).getChildAt(0);
		((EditText) find.getChildAt(0)).setText("home");
		// The Find dialog holds the query field first and its button second.
		find.getChildAt(1).performClick();
		ViewGroup list = (ViewGroup) ((ViewGroup) tables.findViewById(android.R.id.content)).getChildAt(0);
		// The matching row, home, gets a plain color background.
		assertTrue(((ViewGroup) list.getChildAt(0)).getChildAt(3).getBackground() instanceof android.graphics.drawable.ColorDrawable);

		tables.onOptionsItemSelected(new RoboMenuItem(app()).setTitle("Clear all tables"));
		assertEquals(0, new Home(app()).getSections().size());
		// Both seeded tables end up with no rows.
		assertEquals(0, new Filter(app()).getCount());
	}
}
