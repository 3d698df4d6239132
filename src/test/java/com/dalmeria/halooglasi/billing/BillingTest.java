/*
 * Checks the billing screen for signed-in user 7 against the backend replacement: the balance, the
 * outbound and inbound histories in two lists, the horizontal pager that holds them, and the
 * screens its rows and help button lead to. The action passed to open also picks the panel the
 * pager starts on.
 */
package com.dalmeria.halooglasi.billing;

import static com.dalmeria.halooglasi.Screens.follow;
import static com.dalmeria.halooglasi.Screens.open;
import static com.dalmeria.halooglasi.Screens.signIn;
import static com.dalmeria.halooglasi.Screens.texts;
import static com.dalmeria.halooglasi.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.halooglasi.BackendRule;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.advert.AdvertActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@Rule
	public final BackendRule server = new BackendRule();

	@Before
	public void signInMarko() {
		signIn(7, "marko@example.com", "lozinka1");
	}

	@Test
	public void theAccountShowsTheBalanceAndBothHistories() {
		BillingActivity billing = open(BillingActivity.class, "Outbound");
		until(() -> billing.findViewById(R.id.balanceProgress).getVisibility() == View.GONE);
		assertTrue(texts(billing), texts(billing).contains("Stanje računa: \n2500 RSD"));

		ListView outbound = billing.findViewById(R.id.list_outbound);
		ListView inbound = billing.findViewById(R.id.list_inbound);
		// A ListView has children only for rows laid out, so both counts must reach two before
		// rows are read.
		until(() -> outbound.getChildCount() == 2 && inbound.getChildCount() == 2);
		// A free entry shows "besplatan oglas" in place of an amount.
		assertTrue(texts(outbound), texts(outbound).contains("Vrsta: Standardni oglas\nIznos: besplatan oglas"));
		assertTrue(texts(outbound).contains("Vrsta: Premium oglas\nIznos: 1000 RSD"));
		assertTrue(texts(inbound), texts(inbound).contains("Vrsta: Uplatnica\nIznos: 2000 RSD"));
		assertEquals(0, billing.findViewById(R.id.panelsController).getScrollX());

		// The second outbound row names an advert, so clicking it leads to AdvertActivity.
		outbound.getChildAt(1).findViewById(R.id.item).performClick();
		Activity advert = follow();
		assertEquals(AdvertActivity.class, advert.getClass());
		until(() -> texts(advert).contains("Dvosoban stan na Vračaru"));
	}

	@Test
	public void inboundOpensOnItsTabAndTheHelpIsAStep() {
		BillingActivity billing = open(BillingActivity.class, "Inbound");
		View pager = billing.findViewById(R.id.panelsController);
		// Inbound starts one full width along, on the second panel; requiring a width above 0
		// keeps 0 == 0 from passing before layout.
		until(() -> pager.getWidth() > 0 && pager.getScrollX() == pager.getWidth());

		billing.findViewById(R.id.btn_paymentInformations).performClick();
		Activity help = follow();
		assertTrue(texts(help), texts(help).contains("Račun dopunjujete uplatom"));
	}
}
