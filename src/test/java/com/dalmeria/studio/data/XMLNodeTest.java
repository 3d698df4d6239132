/*
 * Parses small XML strings with XMLNode's PullHandler under Robolectric and checks slash-separated
 * path lookups. It covers text and integer reads, repeated elements read as a RecordSet, and a
 * subtree read as a nested Record. It also checks the null or empty results for missing paths and
 * the exception raised for malformed input.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.zip.DataFormatException;

@RunWith(RobolectricTestRunner.class)
public class XMLNodeTest {

	private static XMLNode parse(String xml) throws Exception {
		// PullHandler is an inner class, so it needs an enclosing XMLNode; the returned node, not
		// that instance, is the parsed document.
		return new XMLNode().new PullHandler().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void readsPathsListsAndNestedRecords() throws Exception {
		XMLNode document = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><meta><ip>127.0.0.1</ip><error></error></meta>"
				+ "<rubrike><rubrika><id>1</id><naziv>Nekretnine &amp; stanovi</naziv><children><child><id>11</id></child></children></rubrika>"
				+ "<rubrika><id>2</id><naziv>Vozila</naziv></rubrika></rubrike><brojXmlova>3</brojXmlova>"
				+ "<oglas><id>501</id></oglas><oglas><id>502</id></oglas></root>");

		assertEquals("127.0.0.1", document.read("root/meta/ip"));
		// An empty element reads as "", unlike a missing one, which reads as null in the next
		// test.
		assertEquals("", document.read("root/meta/error"));
		assertEquals(3, document.readAsInt("root/brojXmlova"));

		RecordSet sections = document.toRecordSet("root/rubrike/rubrika");
		assertEquals(2, sections.size());
		assertEquals("Nekretnine & stanovi", sections.get(0).get("naziv"));
		// children holds a single child element, yet it is still expected to read back as a set.
		assertEquals(Integer.valueOf(11), sections.get(0).getRecord("children").getRecordSet("child").get(0).getInt("id"));

		Record root = document.getChild("root").toRecord();
		assertEquals(2, root.getRecordSet("oglas").size());
		assertEquals("502", root.getRecordSet("oglas").get(1).get("id"));
		assertEquals(2, document.getChildren("root/oglas").size());
	}

	@Test
	public void missingPathsGiveNullOrEmpty() throws Exception {
		XMLNode document = parse("<root><meta><ip>1.2.3.4</ip></meta></root>");

		assertNull(document.getChild("root/oglas"));
		assertNull(document.read("root/meta/error"));
		assertNull(document.toRecord("root/oglas"));
		// A value that is not an integer, such as this IP address, is expected to read as 0.
		assertEquals(0, document.readAsInt("root/meta/ip"));
		assertTrue(document.toRecordSet("root/rubrike/rubrika").isEmpty());
		assertTrue(document.getChildren("root/sync/data/table").isEmpty());
	}

	@Test(expected = DataFormatException.class)
	public void brokenXmlIsAFormatError() throws Exception {
		parse("<root><meta></root>");
	}
}
