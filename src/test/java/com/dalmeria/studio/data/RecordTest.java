/*
 * Runs under Robolectric and checks how a Record turns name/value pairs into a SQL condition, how
 * it strips style and script blocks from a field, and how a RecordSet sorts rows by a numeric
 * field.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;

import com.dalmeria.halooglasi.search.filter.Filter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

	@Test
	public void conditionsSkipEmptyFieldsAndMarkupDropsWholeBlocks() {
		Filter filters = new Filter(RuntimeEnvironment.getApplication());
		// The empty "query" value is expected to drop out of the condition entirely, while numbers
		// stay bare and text goes in single quotes.
		assertEquals("`section_id`=11 AND `name`='Stanovi'", new Record("query", "", "section_id", 11, "name", "Stanovi").toQueryDB(filters));

		Record advert = new Record("ukratko", "<style>\np { color: red; }\n</style><script type=\"text/javascript\">\nvar a = 1;\n</script>Kratak opis");
		assertEquals("Kratak opis", advert.removeHTML("ukratko").toString().trim());
	}

	@Test
	public void sortAscendsUnlessReversed() {
		RecordSet rows = new RecordSet(new Record("n", 2), new Record("n", 10), new Record("n", 1));
		// 10 landing after 2 shows the order is numeric, not textual.
		assertEquals("[1, 2, 10]", values(rows.sort("n", false)));
		assertEquals("[10, 2, 1]", values(rows.sort("n", true)));
	}

	private static String values(RecordSet rows) {
		StringBuilder values = new StringBuilder();
		for (Record row : rows) {
			values.append(values.length() > 0 ? ", " : "").append(row.get("n"));
		}
		return "[" + values + "]";
	}
}
