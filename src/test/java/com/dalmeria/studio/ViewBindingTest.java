/*
 * Checks how DevelopmentActivity puts values on a CheckBox, DatePicker and WebView, how
 * RemoteContent caches a loaded image, and how a RecordSetAdapter swaps a grid and its empty view
 * as records come and go. Each test opens the development screen only to have a live activity
 * context.
 */
package com.dalmeria.studio;

import static com.dalmeria.halooglasi.Screens.app;
import static com.dalmeria.halooglasi.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.halooglasi.BackendRule;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the framework puts values, images and record sets on views.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewBindingTest {

	@Rule
	public final BackendRule server = new BackendRule();

	@Test
	public void valuesReachCheckBoxesDatePickersAndWebViews() throws Exception {
		DevelopmentActivity screen = open(DevelopmentActivity.class, "Index");
		CheckBox box = new CheckBox(screen);
		screen.setViewItemValue(box, true);
		assertTrue(box.isChecked());
		// A null value on a CheckBox must be accepted without throwing.
		screen.setViewItemValue(box, null);

		DatePicker date = new DatePicker(screen);
		screen.setViewItemValue(date, "2014-12-9");
		// The string "2014-12-9" gives month 11, since DatePicker months count from zero and
		// December is the twelfth.
		assertEquals(11, date.getMonth());

		WebView web = new WebView(screen);
		screen.setViewItemValue(web, "<p>Opis</p>");
		// HTML is loaded with a base URL, so the shadow's last loadDataWithBaseURL call holds the
		// markup.
		assertEquals("<p>Opis</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void aRemoteImageIsShownAndCachedUnderItsCleanAddress() {
		DevelopmentActivity screen = open(DevelopmentActivity.class, "Index");
		// The address has no scheme.
		String address = "www.classifieds.example/upload/images/501/1.png";
		RemoteContent.readImage(screen, new ImageView(screen), address, R.drawable.empty);
		// The cache key uses Global.validURL of the address, not the address as passed; Wait fails
		// after 20 seconds if nothing is cached.
		Wait.until(() -> Cache.get("RemoteContent_drawable:" + Global.validURL(address)) != null);
	}

	@Test
	public void anEmptyGridShowsItsEmptyViewAndNewRecordsBringTheGridBack() {
		DevelopmentActivity screen = open(DevelopmentActivity.class, "Index");
		FrameLayout page = new FrameLayout(screen);
		GridView grid = new GridView(screen);
		TextView empty = new TextView(screen);
		// The empty view carries the id R.id.empty, sits beside the grid in the same parent and
		// starts hidden.
		empty.setId(R.id.empty);
		empty.setVisibility(View.GONE);
		page.addView(grid);
		page.addView(empty);

		RecordSet sections = new RecordSet(new Record("naziv", "Nekretnine"));
		RecordSetAdapter adapter = new RecordSetAdapter(screen, sections, R.layout.z_inc_empty, grid);
		// Removing the only record leaves the set empty, so the empty view is shown and the grid
		// hidden.
		adapter.remove(0);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		// One new record reverses the swap.
		adapter.add(new RecordSet(new Record("naziv", "Vozila")));
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.VISIBLE, grid.getVisibility());
	}
}
