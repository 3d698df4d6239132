/*
 * Checks three static helpers of Advert with no screen or backend: how packAttributes joins
 * attribute records into one summary, which label getStatus gives each status code, and how
 * preparePrice swaps the price string for a styled one. Robolectric runs it because the price
 * check needs Android's Spanned and StyleSpan.
 */
package com.dalmeria.halooglasi.advert;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertRulesTest {

	/**
	 * The show argument becomes the prikaz value, which picks how that attribute is written into
	 * the summary.
	 */
	private static Record attribute(String name, String value, int show) {
		return new Record("name", name, "value", value, "prikaz", show);
	}

	@Test
	public void theSummaryPutsTheCityFirstAndNamesTheFlags() {
		RecordSet attributes = new RecordSet(attribute("Sobnost", "Dvosoban", 0), attribute("Lift", "1", 0), attribute("Terasa", "0", 0),
				attribute("Grad", "Beograd", 1), attribute("Grejanje", "CG", Advert.TRANSFORM_NO_LOWER), attribute("Sprat", "3", Advert.TRANSFORM_NO_COMMA));
		// Traced: Grad with prikaz 1 comes first though it is listed fourth; Dvosoban is lowered;
		// Lift "1" turns into its lowered name and Terasa "0" is dropped; CG keeps its case and
		// Sprat 3 follows it with no comma, giving "CG3".
		assertEquals("Beograd, dvosoban, lift, CG3", Advert.packAttributes(attributes));
		assertEquals("dvosoban", Advert.packAttributes(new RecordSet(attribute("Sobnost", "Dvosoban", 0))));
	}

	@Test
	public void statusLabels() {
		assertEquals("Aktivan", Advert.getStatus(Advert.STATUS_ACTIVE));
		assertEquals("Na čekanju", Advert.getStatus(Advert.STATUS_PENDING));
		assertEquals("Stopiran", Advert.getStatus(Advert.STATUS_STOPPED));
		assertEquals("Istekao", Advert.getStatus(Advert.STATUS_EXPIRED));
		assertEquals("Ističe", Advert.getStatus(Advert.STATUS_EXPIRING));
		// A code with no label, such as 8, gives an empty string.
		assertEquals("", Advert.getStatus(8));
	}

	@Test
	public void thePriceGetsItsLabelAndABoldAmount() {
		Record ad = new Record("cena", "95000 EUR");
		Advert.preparePrice(RuntimeEnvironment.getApplication(), ad);
		Spanned price = (Spanned) ad.getObject("cena");
		assertEquals("Cena: 95000 EUR", price.toString());
		StyleSpan bold = price.getSpans(0, price.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		// The bold span starts at 6, just past "Cena: ", so only the amount is bold; an empty
		// price stays the plain empty string.
		assertEquals(6, price.getSpanStart(bold));

		Record free = new Record("cena", "");
		Advert.preparePrice(RuntimeEnvironment.getApplication(), free);
		assertEquals("", free.getObject("cena"));
	}
}
