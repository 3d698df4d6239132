/*
 * Drives login, Facebook login and registration on IndexActivity's "Login" and "Registration"
 * actions against the backend replacement. Results are read from the "halooglasi" shared
 * preferences, the latest toast or dialog, the started intents and the backend's users. tryLogin
 * and register fill the form, click, settle and return the latest toast, so a test can step
 * through the field checks in order. The After method clears the account that the Facebook test
 * sets on Session.
 */
package com.dalmeria.halooglasi.index;

import static com.dalmeria.halooglasi.Screens.app;
import static com.dalmeria.halooglasi.Screens.dialog;
import static com.dalmeria.halooglasi.Screens.dialogTexts;
import static com.dalmeria.halooglasi.Screens.follow;
import static com.dalmeria.halooglasi.Screens.open;
import static com.dalmeria.halooglasi.Screens.settle;
import static com.dalmeria.halooglasi.Screens.signIn;
import static com.dalmeria.halooglasi.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalmeria.halooglasi.BackendRule;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.profile.ProfileActivity;
import com.dalmeria.halooglasi.submit.SubmitActivity;
import com.dalmeria.studio.Global;
import com.facebook.Session;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Rule
	public final BackendRule server = new BackendRule();

	@After
	public void signOutOfFacebook() {
		Session.setAccount(null, null);
	}

	/**
	 * The file that holds the login, the same one Screens.signIn writes.
	 */
	private static SharedPreferences halo() {
		return app().getSharedPreferences("halooglasi", Activity.MODE_PRIVATE);
	}

	/**
	 * Returns the latest toast after settling; a click with no new toast returns the previous
	 * text, so checks in a row need different messages.
	 */
	private static String tryLogin(IndexActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.edit_login_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_login_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theChecksComeBeforeTheRequest() {
		// The arguments after the action are 0 and two empty strings; 0 leads to the profile after
		// login, and 1 to a new advert, as the next test shows.
		IndexActivity login = open(IndexActivity.class, "Login", 0, "", "");
		assertEquals(login.getString(R.string.no_email), tryLogin(login, "", "lozinka1"));
		assertEquals(login.getString(R.string.email_incorect), tryLogin(login, "marko", "lozinka1"));
		assertEquals(login.getString(R.string.no_password), tryLogin(login, "marko@example.com", ""));
		// Only a well-formed address with a password reaches the backend, which refuses the wrong
		// one, and nothing is stored.
		assertEquals(login.getString(R.string.login_failed), tryLogin(login, "marko@example.com", "pogresna"));
		assertFalse(halo().getBoolean("isLoged", false));
	}

	@Test
	public void aLoginIsStoredAndGoesToTheDashboardOrTheNewAdvert() {
		IndexActivity login = open(IndexActivity.class, "Login", 0, "", "");
		tryLogin(login, "marko@example.com", "lozinka1");
		until(() -> halo().getBoolean("isLoged", false));
		assertEquals("7", halo().getString("korisnikID", ""));
		// The hash is md5 of e-mail, password and salt joined in that order; the plain password is
		// not kept.
		assertEquals(Global.md5("marko@example.comlozinka1HASH_SALT_PLACEHOLDER"), halo().getString("securepassword", ""));
		assertFalse(halo().contains("password"));
		assertEquals(ProfileActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// A second Login screen fills the e-mail from the stored login but leaves the password
		// empty; with argument 1 it goes on to SubmitActivity.
		IndexActivity placeAd = open(IndexActivity.class, "Login", 1, "", "");
		assertEquals("marko@example.com", ((EditText) placeAd.findViewById(R.id.edit_login_email)).getText().toString());
		assertEquals("", ((EditText) placeAd.findViewById(R.id.edit_login_password)).getText().toString());
		((EditText) placeAd.findViewById(R.id.edit_login_password)).setText("lozinka1");
		placeAd.findViewById(R.id.btn_login).performClick();
		// peek waits without taking the intent, so the next assertion can take it.
		until(() -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(SubmitActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookLogsInWithTheAccountsEmail() {
		// The account's e-mail is user 7's, so the login stores 7 and the backend's first user
		// gets fbid fb-100.
		Session.setAccount("fb-100", "marko@example.com");
		IndexActivity login = open(IndexActivity.class, "Login", 1, "", "");
		login.findViewById(R.id.btn_facebook).performClick();
		until(() -> halo().getBoolean("isLoged", false));
		assertEquals("fb-100", login.getSharedString("my_fb", ""));
		assertEquals("7", halo().getString("korisnikID", ""));
		assertEquals("fb-100", server.backend.users.get(0).fbid);
		assertEquals(ProfileActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookWithoutAUserOnlyEndsTheProgress() {
		// With no account set, the click ends with the progress dialog closed, nothing stored and
		// no screen started.
		IndexActivity login = open(IndexActivity.class, "Login", 0, "", "");
		login.findViewById(R.id.btn_facebook).performClick();
		settle();
		assertFalse(dialog().isShowing());
		assertFalse(halo().getBoolean("isLoged", false));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/**
	 * The natural form takes e-mail and password; the legal form adds firm name, PIB and MB,
	 * filled in that order, so fields needs a value for each.
	 */
	private static String register(Activity screen, int button, String... fields) {
		int[] ids = button == R.id.btn_register_natural ? new int[] { R.id.edit_data_email_natural, R.id.edit_data_password_natural }
				: new int[] { R.id.edit_data_email_legal, R.id.edit_data_password_legal, R.id.edit_data_firm_name_legal, R.id.edit_data_pib_legal, R.id.edit_data_mb_legal };
		for (int i = 0; i < ids.length; i++) {
			((EditText) screen.findViewById(ids[i])).setText(fields[i]);
		}
		screen.findViewById(button).performClick();
		settle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aPersonRegistersThenGetsTheLogin() {
		IndexActivity screen = open(IndexActivity.class, "Registration");
		int natural = R.id.btn_register_natural;
		// Order of checks: empty e-mail, bad e-mail, then a password under 6 characters ("tajna"
		// has 5).
		assertEquals(screen.getString(R.string.no_email), register(screen, natural, "", "tajna123"));
		assertEquals(screen.getString(R.string.email_incorect), register(screen, natural, "ana@", "tajna123"));
		assertEquals("Lozinka mora imati najmanje 6 karaktera", register(screen, natural, "ana@example.com", "tajna"));
		// my_fb stored beforehand goes with the registration and becomes the new user's fbid.
		screen.putShared("my_fb", "fb-200");
		register(screen, natural, "ana@example.com", "tajna123");

		until(() -> dialogTexts().contains(screen.getString(R.string.registration_success)));
		// The new user is last in the backend's list; a person registers as type 2, a company as
		// type 1.
		Backend.User user = server.backend.users.get(server.backend.users.size() - 1);
		assertEquals("ana@example.com", user.email);
		assertEquals(2, user.type);
		assertEquals("fb-200", user.fbid);

		((ViewGroup) dialog().findViewById(R.id.popup_footer)).getChildAt(0).performClick();
		Activity login = follow();
		assertNotNull(login.findViewById(R.id.edit_login_email));
	}

	@Test
	public void aCompanyNeedsItsNameAndNumbers() {
		IndexActivity screen = open(IndexActivity.class, "Registration");
		int legal = R.id.btn_register_legal;
		// Traced: PIB must be digits only, and 9 pass while 8 are too few; MB must be digits only,
		// and 8 pass while 7 are too few.
		assertEquals(screen.getString(R.string.no_name), register(screen, legal, "firma@example.com", "tajna123", "", "123456789", "12345678"));
		assertEquals(screen.getString(R.string.no_pib), register(screen, legal, "firma@example.com", "tajna123", "Firma", "", "12345678"));
		assertEquals(screen.getString(R.string.no_pib), register(screen, legal, "firma@example.com", "tajna123", "Firma", "12345678a", "12345678"));
		assertEquals(screen.getString(R.string.pib_not_enough_digits), register(screen, legal, "firma@example.com", "tajna123", "Firma", "12345678", "12345678"));
		assertEquals(screen.getString(R.string.no_mb), register(screen, legal, "firma@example.com", "tajna123", "Firma", "123456789", ""));
		assertEquals(screen.getString(R.string.mb_not_all_digits), register(screen, legal, "firma@example.com", "tajna123", "Firma", "123456789", "1234567x"));
		assertEquals(screen.getString(R.string.mb_not_enough_digits), register(screen, legal, "firma@example.com", "tajna123", "Firma", "123456789", "1234567"));
		register(screen, legal, "firma@example.com", "tajna123", "Firma d.o.o.", "123456789", "12345678");

		until(() -> dialogTexts().contains(screen.getString(R.string.registration_success)));
		Backend.User user = server.backend.users.get(server.backend.users.size() - 1);
		assertEquals(1, user.type);
		assertEquals("Firma d.o.o.", user.profile.get("nazivFirme"));
		assertEquals("123456789", user.profile.get("pib"));
	}

	@Test
	public void aTakenEmailShowsTheBackendsError() {
		IndexActivity screen = open(IndexActivity.class, "Registration");
		register(screen, R.id.btn_register_natural, "marko@example.com", "tajna123");
		until(() -> dialogTexts().contains("Korisnik sa ovom e-mail adresom već postoji"));
	}

	@Test
	public void theCryptedIdNamesTheUserToTheBackend() {
		signIn(7, "marko@example.com", "lozinka1");
		IndexActivity screen = open(IndexActivity.class, "Login", 0, "", "");
		String id = screen.getCryptedId();
		assertTrue(id, id.matches("\\d{8,}"));
		assertEquals(7, Backend.decodeId(id, "127.0.0.1"));
		assertEquals(Global.md5("marko@example.comlozinka1HASH_SALT_PLACEHOLDER"), screen.getCryptedHash());
	}
}
