/*
 * Walks an OrderedArray's cursor through pushes, inserts at given positions, a removal before the
 * cursor, a step back and a truncation.
 */
package com.dalmeria.studio.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class OrderedArrayTest {

	@Test
	public void cursorWalksInsertedAndTruncatedSteps() {
		OrderedArray<String> form = new OrderedArray<String>();
		form.push("section");
		form.push("loader");
		// The cursor starts before the first element, so the first next returns index 0.
		assertEquals(-1, form.getPointerPosition());

		assertEquals("section", form.next());
		assertEquals("loader", form.next());

		// A loader inserts its fields after itself, then removes itself: the cursor stays put.
		form.put("colour", 2);
		form.put("size", 3);
		// The list is now section, loader, colour, size, basics.
		form.push("basics");
		assertEquals("colour", form.next());
		form.remove(1);
		// The removal is before the cursor, yet the position stays at 2.
		assertEquals(2, form.getPointerPosition());
		// One step back from 2 lands on index 1, now colour.
		assertEquals("colour", form.prev());
		assertEquals(Arrays.asList("section", "colour", "size", "basics"), form);

		form.truncateForward();
		// Everything after the cursor at index 1 is dropped, leaving two elements.
		assertEquals(Arrays.asList("section", "colour"), form);
		assertEquals("colour", form.get());
	}
}
