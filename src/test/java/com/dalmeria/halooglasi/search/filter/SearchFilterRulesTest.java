/*
 * Checks without screens how SearchFilter parses a saved query and writes it back, and how
 * SearchFilterField.factory picks a field class from a definition's type code and chained flag.
 * Every field is built from the same query string and is expected to write back only the pairs
 * that carry its own code.
 */
package com.dalmeria.halooglasi.search.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFilterRulesTest {

	/**
	 * The query holds a repeated key, a percent-encoded space, an open-ended range, a pair with no
	 * value and a pair with two equals signs.
	 */
	private static final String SAVED = "grad=Beograd&grad=Novi%20Sad&povrsina=50~&lift=1&broken&x=1=2";

	/**
	 * Option ids are numbered from 1 in order, each option's name and value are the same text, and
	 * "podatributi" is "1" only for a chained field.
	 */
	private static Record definition(String code, int type, boolean chained, String... options) {
		RecordSet values = new RecordSet();
		for (String option : options) {
			values.add(new Record("id", values.size() + 1, "naziv", option, "value", option));
		}
		return new Record("key", 1, "code", code, "naziv", code, "tip", type, "podatributi", chained ? "1" : "0", "vrednosti", new Record("vrednost", values));
	}

	@Test
	public void aSavedQueryGroupsItsValuesByField() {
		SearchFilter filter = new SearchFilter(3, "Stanovi", 11, SAVED);
		// Repeated grad pairs are grouped in order and "Novi%20Sad" comes back decoded.
		assertArrayEquals(new String[] { "Beograd", "Novi Sad" }, filter.getSelectedValues("grad"));
		assertArrayEquals(new String[] { "1" }, filter.getSelectedValues("lift"));
		// Neither the pair without "=" nor the one with two "=" yields values.
		assertNull(filter.getSelectedValues("broken"));
		assertNull(filter.getSelectedValues("x"));

		Record record = filter.toRecord();
		assertEquals(Integer.valueOf(3), record.getInt("id"));
		assertEquals(Integer.valueOf(11), record.getInt("sectionId"));
		// Going through toRecord and back leaves the query exactly as saved.
		assertEquals(SAVED, new SearchFilter(record).getQuery());
		// A new filter for a section has no id.
		assertNull(new SearchFilter(new SearchFilter(11).toRecord()).getId());
	}

	@Test
	public void eachFieldTakesItsOwnPairsAndWritesThemBack() {
		String query = "grad=Beograd&grad=Niš&povrsina=50~&sprat=~3&lift=1&terasa=0";

		// Type 4 gives a spinner, 202 a numeric range and 400 a spinner range; type 4 with
		// chaining gives the complex field, and type 7 a spinner again.
		SearchFilterField city = SearchFilterField.factory(definition("grad", 4, false, "Beograd", "Niš"), query);
		assertTrue(city instanceof SearchFilterField_Spinner);
		assertEquals("grad=Beograd&grad=Niš", city.toQuery());

		SearchFilterField area = SearchFilterField.factory(definition("povrsina", 202, false), query);
		assertTrue(area instanceof SearchFilterField_NumericRange);
		assertEquals("povrsina=50~", area.toQuery());

		SearchFilterField floor = SearchFilterField.factory(definition("sprat", 400, false, "0", "3"), query);
		assertTrue(floor instanceof SearchFilterField_SpinnerRange);
		assertEquals("sprat=~3", floor.toQuery());

		assertTrue(SearchFilterField.factory(definition("marka", 4, true, "BMW"), query) instanceof SearchFilterField_Complex);
		assertTrue(SearchFilterField.factory(definition("boja", 7, false, "Crna"), query) instanceof SearchFilterField_Spinner);

		// The group reads one flag per code and writes them back in the order of the flags:
		// lift=1, then terasa=0.
		RecordSet flags = new RecordSet(new Record("id", 5, "naziv", "Lift", "value", "Lift", "code", "lift"),
				new Record("id", 6, "naziv", "Terasa", "value", "Terasa", "code", "terasa"));
		assertEquals("lift=1&terasa=0", new SearchFilterField_Group(flags, query).toQuery());
	}
}
