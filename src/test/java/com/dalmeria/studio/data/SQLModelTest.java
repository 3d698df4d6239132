/*
 * Exercises the SQLite-backed models through the Robolectric application context. Filter covers
 * inserting, replacing and listing rows; Home covers bulk saving, deleting and trimming by
 * recency; Advert covers reading a row that is absent; AppModel covers raw SQL over the whole
 * database.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalmeria.halooglasi.AppModel;
import com.dalmeria.halooglasi.advert.Advert;
import com.dalmeria.halooglasi.index.Home;
import com.dalmeria.halooglasi.search.filter.Filter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.InvalidKeyException;

@RunWith(RobolectricTestRunner.class)
public class SQLModelTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savesNewRowsReplacesByIdAndFindsInOrder() throws Exception {
		Filter filters = new Filter(context);
		// An explicit null id is expected to insert a new row, just as the missing id does on the
		// next line.
		long first = filters.save(new Record("id", null, "name", "Stanovi", "section_id", 11, "query", "sobnost=Dvosoban"));
		long second = filters.save(new Record("name", "Kuce", "section_id", 12, "query", ""));
		// Saving with an existing id is expected to replace that row instead of adding a third,
		// and to drop the field that is not a column rather than fail.
		filters.save(new Record("id", first, "name", "Stanovi u centru", "section_id", 11, "query", "lift=1", "unknown", "ignored"));

		RecordSet rows = filters.find(new String[] { "id", "name", "section_id", "modified" });
		assertEquals(2, rows.size());
		assertEquals(String.valueOf(second), rows.get(0).get("id"));
		assertEquals("Stanovi u centru", rows.get(1).get("name"));
		assertTrue(rows.get(1).get("modified").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(2, filters.getCount());
	}

	@Test
	public void readsDeletesAndTruncatesByRecency() throws Exception {
		Home home = new Home(context);
		home.saveAll(new RecordSet(new Record("id", 1, "naziv", "Nekretnine", "ordering", 1),
				new Record("id", 2, "naziv", "Vozila", "ordering", 2), new Record("id", 3, "naziv", "Posao", "ordering", 3)));
		home.delete(2);
		assertEquals("[Nekretnine, Posao]", names(home.getSections()));

		home.save(new Record("id", 4, "naziv", "Market", "ordering", 0));
		// With a limit of 2, Market (saved last) and Posao (saved after Nekretnine in the batch)
		// are expected to remain; the listed order matches their ordering values 0 and 3.
		home.truncateCache(2);
		assertEquals("[Market, Posao]", names(home.getSections()));

		assertNull(new Advert(context).read(501));
	}

	@Test(expected = InvalidKeyException.class)
	public void aRecordWithoutColumnsIsRefused() throws Exception {
		// The record's only field is not a column of home, so nothing is left to save and the save
		// is expected to throw.
		new Home(context).save(new Record("unknown", 1));
	}

	@Test
	public void rawQueriesSeeEveryRegisteredTable() {
		AppModel model = new AppModel(context);
		RecordSet tables = model.query("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name");
		// android_metadata is added by Android's SQLite support; the other three tables are
		// expected to exist even though no model saved to them in this test.
		assertEquals("[android_metadata, favorites, filters, home]", names(tables, "name"));
		model.query("INSERT INTO home (id, naziv) VALUES (7, 'Usluge')");
		assertEquals("1", model.query("SELECT Count(*) AS `count` FROM home").get(0).get("count"));
	}

	private static String names(RecordSet rows) {
		return names(rows, "naziv");
	}

	private static String names(RecordSet rows, String field) {
		StringBuilder names = new StringBuilder();
		for (Record row : rows) {
			names.append(names.length() > 0 ? ", " : "").append(row.get(field));
		}
		return "[" + names + "]";
	}
}
