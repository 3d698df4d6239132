/*
 * Opens SearchActivity for a free-text term or for a section and checks the advert list it shows
 * once the backend answers, including paging, the subsection row of a parent section and the empty
 * message. Advert counts come from the list panel with header and footer rows left out, and every
 * check waits with until because the results load asynchronously.
 */
package com.dalmeria.halooglasi.search;

import static com.dalmeria.halooglasi.Screens.follow;
import static com.dalmeria.halooglasi.Screens.open;
import static com.dalmeria.halooglasi.Screens.texts;
import static com.dalmeria.halooglasi.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.halooglasi.BackendRule;
import com.dalmeria.halooglasi.HaloListPanel;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.search.filter.SearchFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Rule
	public final BackendRule server = new BackendRule();

	/** The list's rows that are adverts, without its header and footer. */
	private static int adverts(Activity screen) {
		ListView list = (ListView) ((HaloListPanel) screen.findViewById(R.id.list)).getChildAt(0);
		// Headers are subtracted as well because a parent section puts its subsections in a header
		// row; ten adverts with one header and one footer give a count of 12 and a result of 10.
		return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static SearchActivity section(int id) {
		// The section id is passed both as an extra and inside a blank SearchFilter record for
		// that section.
		return open(SearchActivity.class, "Section", id, new SearchFilter(id).toRecord());
	}

	@Test
	public void aTermListsTheMatchingAdverts() {
		SearchActivity search = open(SearchActivity.class, "Term", "stan na");
		until(() -> adverts(search) == 7);
		assertTrue(texts(search), texts(search).contains("Pretraga za pojam: stan na\n(7)"));
		assertTrue(texts(search).contains("Dvosoban stan na Vračaru"));
		// A term search has no filter button; a section search shows one.
		assertEquals(View.GONE, search.findViewById(R.id.btn_filter).getVisibility());
	}

	@Test
	public void aSectionListsItsAdvertsPageByPage() {
		SearchActivity section = section(11);
		// The first page holds 10 of the section's 11 adverts.
		until(() -> adverts(section) == 10);
		assertTrue(texts(section), texts(section).contains("Stanovi\n(11)"));
		assertEquals(View.VISIBLE, section.findViewById(R.id.btn_filter).getVisibility());

		ListView list = (ListView) ((HaloListPanel) section.findViewById(R.id.list)).getChildAt(0);
		// Selecting the last row scrolls to the end of the list, which loads the next page and
		// brings the count to 11.
		list.setSelection(list.getCount() - 1);
		until(() -> adverts(section) == 11);
	}

	@Test
	public void aParentSectionOffersItsSubsections() {
		SearchActivity parent = section(1);
		until(() -> adverts(parent) == 10);
		assertTrue(texts(parent), texts(parent).contains("Stanovi\n(11)\nKuće\n(1)"));

		ListView list = (ListView) ((HaloListPanel) parent.findViewById(R.id.list)).getChildAt(0);
		// The first row of the parent's list is the subsections header.
		View subsections = list.getChildAt(0);
		subsections.findViewById(R.id.item).performClick();
		Activity child = follow();
		until(() -> adverts(child) == 10);
		assertTrue(texts(child).contains("Stanovi\n(11)"));
	}

	@Test
	public void aSectionWithNothingSaysSo() {
		SearchActivity empty = section(4);
		// Section 4 has no adverts, so the test waits for the empty-result text and then confirms
		// nothing was counted.
		until(() -> texts(empty).contains(empty.getString(R.string.empty_result)));
		assertEquals(0, adverts(empty));
	}
}
