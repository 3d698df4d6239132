/*
 * Runs the owner's actions on adverts against the backend replacement, with user 7 signed in
 * through shared preferences before each test. details from AdvertTest opens the screen; each test
 * waits for the owner controls, drives the edit, extend or delete dialog, waits for the success
 * toast, and then checks the advert in the backend.
 */
package com.dalmeria.halooglasi.advert;

import static com.dalmeria.halooglasi.Screens.dialog;
import static com.dalmeria.halooglasi.Screens.dialogTexts;
import static com.dalmeria.halooglasi.Screens.signIn;
import static com.dalmeria.halooglasi.Screens.texts;
import static com.dalmeria.halooglasi.Screens.until;
import static com.dalmeria.halooglasi.advert.AdvertTest.details;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalmeria.halooglasi.BackendRule;
import com.dalmeria.halooglasi.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class OwnerTest {

	@Rule
	public final BackendRule server = new BackendRule();

	@Before
	public void signInMarko() {
		signIn(7, "marko@example.com", "lozinka1");
	}

	/**
	 * Polls, because the toast shows only once the backend's reply has reached the main looper.
	 */
	private void waitForToast(AdvertActivity screen, int message) {
		until(() -> screen.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theOwnerChangesThePriceOrMakesItByAgreement() {
		AdvertActivity screen = details(501, 501);
		// For user 7, advert 501 shows the owner panel instead of the public one, no extend
		// button, and its expiry as dd.mm.yyyy.
		until(() -> screen.findViewById(R.id.options_owner).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.options_public).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_extend).getVisibility());
		assertTrue(texts(screen), texts(screen).matches("(?s).*Ističe: \\d\\d\\.\\d\\d\\.\\d{4}\\..*"));

		screen.findViewById(R.id.btn_edit).performClick();
		dialog().findViewById(R.id.btn_popup_save).performClick();
		// Saving with an empty price is refused by a toast that names the by-agreement option.
		assertEquals("Molimo unesite cenu ili izaberite opciju 'Po dogovoru'", ShadowToast.getTextOfLatestToast());
		((EditText) dialog().findViewById(R.id.edit_popup_input)).setText("99000");
		dialog().findViewById(R.id.btn_popup_save).performClick();
		waitForToast(screen, R.string.advert_has_been_edited);
		Backend.Advert advert = server.backend.adverts.get(0);
		assertEquals("99000", advert.price);

		// The by-agreement choice is made on a fresh screen and confirmed by polling the held
		// backend advert object, which the request changes in place.
		AdvertActivity again = details(501, 501);
		again.findViewById(R.id.btn_edit).performClick();
		dialog().findViewById(R.id.btn_popup_agreement).performClick();
		until(() -> advert.byAgreement);
	}

	@Test
	public void anExpiringAdvertIsExtended() {
		Backend.Advert advert = server.backend.advert(521);
		long expires = advert.expires;
		AdvertActivity screen = details(521, 521);
		until(() -> screen.findViewById(R.id.btn_extend).getVisibility() == View.VISIBLE);

		screen.findViewById(R.id.btn_extend).performClick();
		assertTrue(dialogTexts(), dialogTexts().contains(screen.getString(R.string.extend_this_advert)));
		((ViewGroup) dialog().findViewById(R.id.popup_footer)).getChildAt(1).performClick();
		waitForToast(screen, R.string.advert_has_been_extended);
		// Extending adds 30 days: expires grows by 30 * Backend.DAY from the value read before the
		// screen opened.
		assertEquals(expires + 30 * Backend.DAY, advert.expires);
	}

	@Test
	public void deletingAsksFirstAndAFailureShowsTheBackendsError() {
		// Expired advert 522 offers extend but not edit; deleting first asks, with the advert's
		// title "Fiat Punto" at the top of the dialog.
		AdvertActivity expired = details(522, 522);
		until(() -> expired.findViewById(R.id.btn_extend).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, expired.findViewById(R.id.btn_edit).getVisibility());
		expired.findViewById(R.id.btn_delete).performClick();
		assertTrue(dialogTexts(), dialogTexts().startsWith("Fiat Punto\n"));
		dialog().findViewById(R.id.btn_popup_delete).performClick();
		waitForToast(expired, R.string.advert_has_been_deleted);
		assertEquals(null, server.backend.advert(522));

		// Removing 513 from the backend after its screen has loaded makes the delete fail, and the
		// backend's error text then shows in the dialog.
		AdvertActivity gone = details(513, 513);
		server.backend.adverts.remove(server.backend.advert(513));
		gone.findViewById(R.id.btn_delete).performClick();
		dialog().findViewById(R.id.btn_popup_delete).performClick();
		until(() -> dialogTexts().contains("Oglas ne pripada korisniku"));
	}
}
