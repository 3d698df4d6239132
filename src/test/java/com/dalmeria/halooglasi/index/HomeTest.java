/*
 * Checks the home screen, IndexActivity with its "Home" action: the grid of sections with their
 * counts, the cached copy shown when the backend is gone, the offline view and the search term
 * check. Network state is faked through Global's debug connection, and the After method sets it
 * back to Wi-Fi so an offline test does not carry over.
 */
package com.dalmeria.halooglasi.index;

import static com.dalmeria.halooglasi.Screens.app;
import static com.dalmeria.halooglasi.Screens.follow;
import static com.dalmeria.halooglasi.Screens.open;
import static com.dalmeria.halooglasi.Screens.texts;
import static com.dalmeria.halooglasi.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;

import com.dalmeria.halooglasi.BackendRule;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.local.LocalActivity;
import com.dalmeria.halooglasi.search.SearchActivity;
import com.dalmeria.studio.Global;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Rule
	public final BackendRule server = new BackendRule();

	@After
	public void online() {
		Global.setDebugNetworkConnection(Global.NETWORK_WIFI);
	}

	/**
	 * Waits for both an adapter and the expected number of laid-out cells, since the grid fills
	 * only after its load arrives.
	 */
	private static GridView sections(Activity home, int count) {
		GridView grid = home.findViewById(R.id.list);
		until(() -> grid.getAdapter() != null && grid.getChildCount() == count);
		return grid;
	}

	@Test
	public void showsTheSectionsWithTheirCountsAndOpensOne() {
		IndexActivity home = open(IndexActivity.class, "Home");
		GridView grid = sections(home, 4);
		assertTrue(texts(grid), texts(grid).startsWith("Nekretnine\n(12)\nVozila\n(4)\nPosao\n(1)\nUsluge\n(0)"));

		grid.getChildAt(1).findViewById(R.id.item).performClick();
		Activity section = follow();
		assertEquals(SearchActivity.class, section.getClass());
		assertTrue(texts(section), texts(section).contains("Vozila\n(4)"));
	}

	@Test
	public void theCachedSectionsShowWithTheBackendGone() {
		Activity first = open(IndexActivity.class, "Home");
		sections(first, 4);
		// Waiting until Home holds four sections before stopping the backend makes the second
		// screen show them from that store.
		until(() -> new Home(first).getSections().size() == 4);

		server.backend.stop();
		GridView grid = sections(open(IndexActivity.class, "Home"), 4);
		assertTrue(texts(grid).startsWith("Nekretnine\n(12)"));
	}

	@Test
	public void withoutNetworkItOffersTryAgainAndTheFavourites() {
		Global.setDebugNetworkConnection(Global.NETWORK_NONE);
		IndexActivity home = open(IndexActivity.class, "Home");
		// Offline, home shows a try-again button; pressing it while still offline only gives the
		// not-available toast.
		assertNotNull(home.findViewById(R.id.btn_tryAgain));

		home.findViewById(R.id.btn_tryAgain).performClick();
		assertEquals(home.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());

		home.findViewById(R.id.btn_favorites).performClick();
		assertEquals(LocalActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSearchNeedsThreeCharacters() {
		IndexActivity home = open(IndexActivity.class, "Home");
		EditText term = home.findViewById(R.id.form_search);

		// " st " has four characters but two letters and is refused, so spaces do not count toward
		// the three; "stan" is sent as _argument-0 of the started intent.
		term.setText(" st ");
		home.findViewById(R.id.btn_homeSearch).performClick();
		assertEquals(home.getString(R.string.please_enter_minimum_3_characters), ShadowToast.getTextOfLatestToast());

		term.setText("stan");
		home.findViewById(R.id.btn_homeSearch).performClick();
		assertEquals("stan", shadowOf(app()).getNextStartedActivity().getStringExtra("_argument-0"));
	}
}
