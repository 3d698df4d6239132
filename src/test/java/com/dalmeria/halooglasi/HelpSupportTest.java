/*
 * Drives the help screen against a local backend: a tapped FAQ row shows and then hides its
 * answer, the terms text is shown, the call and mail controls start dial and send intents, and the
 * support form turns down each bad field with a toast before one valid message reaches the
 * backend.
 */
package com.dalmeria.halooglasi;

import static com.dalmeria.halooglasi.Screens.app;
import static com.dalmeria.halooglasi.Screens.open;
import static com.dalmeria.halooglasi.Screens.settle;
import static com.dalmeria.halooglasi.Screens.texts;
import static com.dalmeria.halooglasi.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.studio.Global;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HelpSupportTest {

	@Rule
	public final BackendRule server = new BackendRule();

	@Test
	public void theQuestionsOpenTheTermsShowAndSupportCanBeCalledOrMailed() {
		HelpSupportActivity help = open(HelpSupportActivity.class, "Index");
		ListView faq = help.findViewById(R.id.list);
		// The list is filled after the screen opens, so the test waits for rows; the row checked
		// as the first question is the one at index 1.
		until(() -> faq.getChildCount() > 1);
		assertEquals(14, faq.getCount());
		View first = faq.getChildAt(1);
		assertEquals(View.GONE, first.findViewById(R.id.faq_answ).getVisibility());
		first.findViewById(R.id.item).performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.faq_answ).getVisibility());
		assertTrue(texts(first), texts(first).contains(help.getString(R.string.faq_answ_1)));
		// The second tap hides the answer again; settle is called before this check, unlike after
		// the first tap.
		first.findViewById(R.id.item).performClick();
		settle();
		assertEquals(View.GONE, first.findViewById(R.id.faq_answ).getVisibility());

		assertTrue(((android.widget.TextView) help.findViewById(R.id.txt_terms)).getText().toString().startsWith("\nVlasništvo nad sadržajem\n"));

		help.findViewById(R.id.btn_support_call).performClick();
		Intent dial = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0115550100", dial.getDataString());

		help.findViewById(R.id.txt_email).performClick();
		// The started activity carries the send intent as its EXTRA_INTENT; a null component means
		// no particular app is named to handle it.
		Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertNull(mail.getComponent());
		assertEquals("support@classifieds.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/**
	 * Fills the four fields, taps send and returns the latest toast text, which is how each form
	 * message is read back.
	 */
	private static String send(HelpSupportActivity help, String name, String email, String phone, String message) {
		((EditText) help.findViewById(R.id.edit_support_name)).setText(name);
		((EditText) help.findViewById(R.id.edit_support_email)).setText(email);
		((EditText) help.findViewById(R.id.edit_support_phone)).setText(phone);
		((EditText) help.findViewById(R.id.edit_support_message)).setText(message);
		help.findViewById(R.id.btn_support_send).performClick();
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theContactFormIsCheckedThenSentWithItsToken() {
		HelpSupportActivity help = open(HelpSupportActivity.class, "Index");
		// Each call leaves exactly one field empty or malformed, so the toast must be that field's
		// own message.
		assertEquals(help.getString(R.string.no_name), send(help, "", "ana@example.com", "064 123 456", "Pomoć"));
		assertEquals(help.getString(R.string.no_email), send(help, "Ana", "", "064 123 456", "Pomoć"));
		assertEquals(help.getString(R.string.email_incorect), send(help, "Ana", "ana@", "064 123 456", "Pomoć"));
		assertEquals(help.getString(R.string.no_massage), send(help, "Ana", "ana@example.com", "064 123 456", ""));
		assertEquals(help.getString(R.string.no_phone), send(help, "Ana", "ana@example.com", "", "Pomoć"));
		assertEquals(help.getString(R.string.phone_incorect), send(help, "Ana", "ana@example.com", "telefon", "Pomoć"));
		// None of the rejected forms reached the backend.
		assertTrue(server.backend.messages.isEmpty());

		send(help, "Ana", "ana@example.com", "064 123 456", "Ne mogu da postavim oglas.");
		// The send finishes in the background, so the test waits for the sent toast instead of
		// using what send returned.
		until(() -> help.getString(R.string.message_sent).equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> message = server.backend.messages.get(0);
		assertEquals("Ne mogu da postavim oglas.", message.get("message"));
		assertEquals(Global.md5("Anaana@example.com064 123 456Ne mogu da postavim oglas.NEMA SALTA!!!127.0.0.1"), message.get("token"));
		// A successful send stores the name under my_name.
		assertEquals("Ana", help.getSharedString("my_name", ""));
	}
}
