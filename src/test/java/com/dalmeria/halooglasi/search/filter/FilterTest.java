/*
 * Builds search filters on SearchActivity's filter screen and checks the section results they
 * open, as well as saving, reopening, changing and deleting filters through LocalActivity. The
 * helpers share one pattern: form waits until the expected number of field rows exists, choose
 * taps labelled rows in the open choice dialog and confirms it, adverts counts result rows, and
 * saveAs names and saves the current filter. Moving on with btn_filterGo or a save starts another
 * screen, which follow returns for the next checks.
 */
package com.dalmeria.halooglasi.search.filter;

import static com.dalmeria.halooglasi.Screens.dialog;
import static com.dalmeria.halooglasi.Screens.follow;
import static com.dalmeria.halooglasi.Screens.open;
import static com.dalmeria.halooglasi.Screens.settle;
import static com.dalmeria.halooglasi.Screens.texts;
import static com.dalmeria.halooglasi.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.halooglasi.BackendRule;
import com.dalmeria.halooglasi.HaloListPanel;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.local.LocalActivity;
import com.dalmeria.halooglasi.search.SearchActivity;
import com.dalmeria.studio.data.Record;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

	@Rule
	public final BackendRule server = new BackendRule();

	/**
	 * Waits until exactly that many field rows are built, so callers can index the children;
	 * section 11 yields five rows, from Grad to Dodatno.
	 */
	static LinearLayout form(Activity screen, int fields) {
		LinearLayout form = screen.findViewById(R.id.form);
		until(() -> form.getChildCount() == fields);
		return form;
	}

	/** Taps the rows of the open choice dialog that show the labels, then its OK when it has one. */
	static void choose(String... labels) {
		// The dialog's option list is the first child of its content area.
		ListView list = (ListView) ((ViewGroup) dialog().findViewById(R.id.popup_content)).getChildAt(0);
		for (String label : labels) {
			// Waits before each label because a previous tap may still be rebuilding the rows.
			until(() -> list.getChildCount() > 0);
			for (int i = 0; i < list.getChildCount(); i++) {
				// Compares trimmed row text and taps every row that matches, not only the first.
				if (texts(list.getChildAt(i)).trim().equals(label)) list.getChildAt(i).findViewById(R.id.item).performClick();
			}
		}
		ViewGroup footer = (ViewGroup) dialog().findViewById(R.id.popup_footer);
		// A multi-choice dialog has a confirm button in its footer; when the footer is empty, the
		// tap on the row is enough.
		if (footer.getChildCount() > 0) footer.getChildAt(0).performClick();
		settle();
	}

	static int adverts(Activity screen) {
		ListView list = (ListView) ((HaloListPanel) screen.findViewById(R.id.list)).getChildAt(0);
		return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * The save button opens a name dialog whose positive button stores the filter.
	 */
	static void saveAs(Activity filterScreen, String name) {
		filterScreen.findViewById(R.id.btn_filterSave).performClick();
		((EditText) dialog().findViewById(R.id.edit_popup_input)).setText(name);
		dialog().findViewById(R.id.btn_popup_positive).performClick();
	}

	@Test
	public void choicesAndRangesNarrowTheSection() {
		SearchActivity filter = open(SearchActivity.class, "Filter", 11, new SearchFilter(11).toRecord());
		LinearLayout form = form(filter, 5);
		// The pattern strips lines that hold only "od", "do" or "Izaberite", leaving just the five
		// field labels.
		assertEquals("Grad\nSobnost\nPovršina (m2)\nSprat\nDodatno\n", texts(form).replaceAll("(?m)^(od|do|Izaberite)\n", ""));

		// With nothing chosen, going on is refused with a toast and no results screen starts.
		filter.findViewById(R.id.btn_filterGo).performClick();
		assertEquals(filter.getString(R.string.please_select_at_least_one_search_criteria), ShadowToast.getTextOfLatestToast());

		// Row 0 is the city, row 2 the area range set to 50 to 60, and row 4 the extras checklist.
		form.getChildAt(0).performClick();
		choose("Beograd");
		((EditText) form.getChildAt(2).findViewById(R.id.type_numeric_min)).setText("50");
		((EditText) form.getChildAt(2).findViewById(R.id.type_numeric_max)).setText("60");
		form.getChildAt(4).performClick();
		choose("Lift");
		assertTrue(texts(form), texts(form).contains("Beograd\n") && texts(form).contains("Lift\n"));
		// The choice dialog's clear row empties that end of a range.
		TextView floorMin = form.getChildAt(3).findViewById(R.id.type_spinner_min);
		// Choosing 5 and then the clear row leaves the floor minimum empty.
		floorMin.performClick();
		choose("5");
		floorMin.performClick();
		// The clear row's label is the clear_selection string framed by dashes.
		choose("- " + filter.getString(R.string.clear_selection) + " -");
		assertEquals("", floorMin.getText().toString());

		filter.findViewById(R.id.btn_filterGo).performClick();
		Activity section = follow();
		// City, area and lift together narrow section 11 to a single advert.
		until(() -> adverts(section) == 1);
		assertTrue(texts(section), texts(section).contains("Stanovi\n(1)") && texts(section).contains("Dvosoban stan na Vračaru"));
	}

	@Test
	public void aFailedLoadIsTriedAgainWithRefresh() throws Exception {
		// The backend is stopped before the screen opens, so loading the form fails and the
		// network error text is shown.
		server.backend.stop();
		SearchActivity filter = open(SearchActivity.class, "Filter", 11, new SearchFilter(11).toRecord());
		until(() -> texts(filter).contains(filter.getString(R.string.network_error)));

		server.restart();
		filter.findViewById(R.id.btn_refresh).performClick();
		// After the restart the refresh button reloads; form passes only once all five fields have
		// arrived.
		form(filter, 5);
	}

	@Test
	public void aChainedFieldLoadsTheNextLevel() {
		// Section 21's form has three rows; the first is a chained field that starts with a single
		// spinner.
		SearchActivity filter = open(SearchActivity.class, "Filter", 21, new SearchFilter(21).toRecord());
		LinearLayout form = form(filter, 3);
		LinearLayout chain = form.getChildAt(0).findViewById(R.id.type_multiple);
		until(() -> chain.getChildCount() == 1);

		chain.getChildAt(0).performClick();
		choose("BMW");
		// Choosing a brand adds a second spinner for its models.
		until(() -> chain.getChildCount() == 2);
		chain.getChildAt(1).performClick();
		choose("Serija 3");

		filter.findViewById(R.id.btn_filterGo).performClick();
		Activity section = follow();
		until(() -> adverts(section) == 1);
		assertTrue(texts(section), texts(section).contains("BMW Serija 3"));
	}

	@Test
	public void aSavedFilterIsListedReopensAndGoes() {
		SearchActivity filter = open(SearchActivity.class, "Filter", 11, new SearchFilter(11).toRecord());
		LinearLayout form = form(filter, 5);
		form.getChildAt(1).performClick();
		choose("Garsonjera");
		saveAs(filter, "Garsonjere");
		// Saving shows a toast and opens the saved-filter list.
		assertEquals(filter.getString(R.string.filter_has_been_saved), ShadowToast.getTextOfLatestToast());

		LocalActivity saved = (LocalActivity) follow();
		ListView list = saved.findViewById(R.id.list_saved_filters);
		until(() -> list.getChildCount() == 1);
		assertTrue(texts(list), texts(list).startsWith("Garsonjere\n"));
		// Builds today's date as yyyy-MM-dd and reformats it to "dd. MM. yyyy.", the form the list
		// shows beside each filter.
		assertTrue(texts(list).contains(new Record("d", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())).formatDate("d", "dd. MM. yyyy.")));
		assertEquals("Sačuvani filteri (1)", ((TextView) saved.findViewById(R.id.menu_filters)).getText().toString());

		// Tapping a saved filter runs it; the single-room filter finds 2 adverts.
		list.getChildAt(0).findViewById(R.id.item).performClick();
		Activity section = follow();
		until(() -> adverts(section) == 2);
	}

	@Test
	public void aModifiedFilterIsSavedInPlaceAndCanBeDeleted() {
		LocalActivity local = open(LocalActivity.class, "Filters");
		// Stores a filter directly with no id and reopens the screen so the list reads it.
		new Filter(local).save(new SearchFilter(null, "Beograd", 11, "grad=Beograd"));
		local = open(LocalActivity.class, "Filters");
		ListView list = local.findViewById(R.id.list_saved_filters);
		until(() -> list.getChildCount() == 1);

		// Modify, look at the results, then change the filter from there and save it again.
		list.getChildAt(0).findViewById(R.id.item).performLongClick();
		((ViewGroup) dialog().findViewById(R.id.popup_footer)).getChildAt(0).performClick();
		// The long click opens a dialog whose first footer button opens the filter for changing.
		Activity filter = follow();
		LinearLayout form = form(filter, 5);
		assertTrue(texts(form), texts(form).contains("Beograd\n"));
		filter.findViewById(R.id.btn_filterGo).performClick();
		Activity section = follow();
		until(() -> section.findViewById(R.id.btn_filter).getVisibility() == View.VISIBLE);
		section.findViewById(R.id.btn_filter).performClick();
		// The results screen's filter button leads back to the filter screen with the same filter.
		filter = follow();
		form = form(filter, 5);
		form.getChildAt(1).performClick();
		choose("Dvosoban");
		saveAs(filter, "Dvosobni u Beogradu");

		LocalActivity saved = (LocalActivity) follow();
		ListView rows = saved.findViewById(R.id.list_saved_filters);
		until(() -> rows.getChildCount() > 0);
		// A single entry proves the changed filter replaced the saved one rather than being added
		// beside it.
		assertEquals(1, rows.getAdapter().getCount());
		assertTrue(texts(rows), texts(rows).startsWith("Dvosobni u Beogradu\n"));

		rows.getChildAt(0).findViewById(R.id.item).performLongClick();
		((ViewGroup) dialog().findViewById(R.id.popup_footer)).getChildAt(1).performClick();
		// The second footer button deletes the filter, leaving the store empty and the empty view
		// visible.
		assertEquals(0, new Filter(saved).getCount());
		assertEquals(View.VISIBLE, ((View) rows.getParent()).findViewById(R.id.empty).getVisibility());
	}
}
