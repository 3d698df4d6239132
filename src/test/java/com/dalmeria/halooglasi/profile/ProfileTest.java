/*
 * Drives the profile screens in Robolectric against a local backend held by a JUnit rule, with one
 * user signed in before each test. Each test opens a ProfileActivity for an action name, waits
 * with until for its asynchronous loads to show, and then checks the rendered texts, stored
 * preferences, started intents or the user data the backend recorded. Navigation is checked
 * through started, which reads the next intent Robolectric queued for the application. The tests
 * cover the dashboard and its menu, the advert tabs and search, the data form for a person and a
 * company, and the password dialog.
 */
package com.dalmeria.halooglasi.profile;

import static com.dalmeria.halooglasi.Screens.app;
import static com.dalmeria.halooglasi.Screens.dialog;
import static com.dalmeria.halooglasi.Screens.follow;
import static com.dalmeria.halooglasi.Screens.open;
import static com.dalmeria.halooglasi.Screens.settle;
import static com.dalmeria.halooglasi.Screens.signIn;
import static com.dalmeria.halooglasi.Screens.texts;
import static com.dalmeria.halooglasi.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.halooglasi.BackendRule;
import com.dalmeria.halooglasi.HaloListPanel;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.billing.BillingActivity;
import com.dalmeria.halooglasi.index.IndexActivity;
import com.dalmeria.halooglasi.submit.SubmitActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Gives each test its own backend; tests read server.backend afterwards to see what the
	 * screens sent.
	 */
	@Rule
	public final BackendRule server = new BackendRule();

	@Before
	public void signInMarko() {
		// Runs before every test, so each screen opens as user 7 unless a test signs in again, as
		// aCompanySeesItsFirmName does.
		signIn(7, "marko@example.com", "lozinka1");
	}

	/** The screen and action the last started intent names. */
	private static String started() {
		// getNextStartedActivity takes the intent off the queue, so each call consumes exactly one
		// started screen; that is why every click below is followed by a single started().
		android.content.Intent intent = shadowOf(app()).getNextStartedActivity();
		// Joins the two extras with a dot so the result compares directly with a class name plus
		// action, for example BillingActivity's name followed by ".Outbound".
		return intent.getStringExtra("_activity") + "." + intent.getStringExtra("_action");
	}

	@Test
	public void theDashboardShowsTheAccountAndStoresTheMenuCounters() {
		ProfileActivity dashboard = open(ProfileActivity.class, "Dashboard");
		// The dashboard view stays hidden until its data has arrived, so the text checks must wait
		// for it.
		until(() -> dashboard.findViewById(R.id.dashboard).getVisibility() == View.VISIBLE);
		// The whole screen text is passed as the assertion message so a failure shows what was
		// actually rendered.
		assertTrue(texts(dashboard), texts(dashboard).contains("Moj račun: 2500 RSD\nMoji oglasi: 5\nNa čekanju : 1\nIstiče: 2"));
		// The default of -1 means the balance was never stored, so reading 2500 proves the
		// dashboard wrote it to shared preferences.
		assertEquals(2500, (int) dashboard.getSharedInt("my_balance", -1));
		// The menu's published counter shows 3, a separate figure from the 5 adverts in total on
		// the dashboard.
		assertEquals("Moji oglasi (3)", ((TextView) dashboard.findViewById(R.id.menu_published)).getText().toString());
		assertEquals("Moj račun (2500 RSD)", ((TextView) dashboard.findViewById(R.id.menu_account)).getText().toString());

		dashboard.findViewById(R.id.btn_profile_edit).performClick();
		assertEquals(ProfileActivity.class.getName() + ".MyData", started());
		dashboard.findViewById(R.id.profile_account).performClick();
		assertEquals(BillingActivity.class.getName() + ".Outbound", started());
		dashboard.findViewById(R.id.profile_ads).performClick();
		assertEquals(ProfileActivity.class.getName() + ".MyAdverts", started());
		dashboard.findViewById(R.id.btn_profile_ad_add).performClick();
		assertEquals(SubmitActivity.class.getName() + ".Index", started());

		// Logging out must both clear the login state and start the home screen.
		dashboard.findViewById(R.id.btn_profile_logout).performClick();
		assertFalse(dashboard.getLoginState());
		assertEquals(IndexActivity.class.getName() + ".Home", started());
	}

	@Test
	public void theMenuLogsOut() {
		ProfileActivity dashboard = open(ProfileActivity.class, "Dashboard");
		// The signed-in part of the menu is visible only because the sign-in before the test took
		// effect.
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.logged_in).getVisibility());
		dashboard.findViewById(R.id.menu_logout).performClick();
		assertFalse(dashboard.getLoginState());
		assertEquals(IndexActivity.class.getName() + ".Home", started());
	}

	/**
	 * The panel's first child is its ListView; a list with no adapter yet counts as 0 so until
	 * keeps polling instead of throwing, and footer rows are left out of the count.
	 */
	private static int rows(View panel) {
		ListView list = (ListView) ((HaloListPanel) panel).getChildAt(0);
		return list.getAdapter() == null ? 0 : list.getCount() - list.getFooterViewsCount();
	}

	@Test
	public void myAdvertsAreListedByStatusAndSearched() {
		ProfileActivity adverts = open(ProfileActivity.class, "MyAdverts");
		// Pages and counts are paired by index: all 5, active 2, waiting 1, expired 2.
		int[] pages = { R.id.dashboard_adverts_all, R.id.dashboard_adverts_active, R.id.dashboard_adverts_on_wait, R.id.dashboard_adverts_expires };
		int[] counts = { 5, 2, 1, 2 };
		for (int i = 0; i < pages.length; i++) {
			View panel = adverts.findViewById(pages[i]).findViewById(R.id.list);
			int count = counts[i];
			// The count is copied into a local that never changes so the lambda can capture it.
			until(() -> rows(panel) == count);
		}
		// Removing the "Svi" label leaves only the three tabs that carry a count.
		assertEquals("Aktivni (2)\nNa čekanju (1)\nIstekli (2)\n", texts(adverts.findViewById(R.id.tabs)).replace("Svi\n", ""));
		View expired = adverts.findViewById(R.id.dashboard_adverts_expires).findViewById(R.id.list);
		assertTrue(texts(expired), texts(expired).contains("Fiat Punto") && texts(expired).contains("Status: Istekao"));

		// Opens the search field; the search then starts another screen, which follow returns.
		adverts.findViewById(R.id.ac_search_my).performClick();
		((EditText) adverts.findViewById(R.id.edit_search_my_ads)).setText("Fiat Punto");
		adverts.findViewById(R.id.btn_search_my_ads).performClick();
		Activity found = follow();
		View list = found.findViewById(R.id.list);
		// Only the one advert whose title matches is expected in the result list.
		until(() -> rows(list) == 1);
		assertTrue(texts(list).contains("Fiat Punto"));
	}

	@Test
	public void myDataIsShownAndSaved() {
		ProfileActivity data = open(ProfileActivity.class, "MyData");
		// The edit form stays hidden until the user's data has loaded.
		until(() -> data.findViewById(R.id.edit_container).getVisibility() == View.VISIBLE);
		// For a personal account the name block shows and the firm block is gone; the company test
		// checks the opposite.
		assertEquals(View.VISIBLE, data.findViewById(R.id.name_data_container).getVisibility());
		assertEquals(View.GONE, data.findViewById(R.id.firm_data_container).getVisibility());
		assertEquals("Marko Marković", ((EditText) data.findViewById(R.id.edit_data_name)).getText().toString());
		assertTrue(((CheckBox) data.findViewById(R.id.check_mail_expiring)).isChecked());

		((EditText) data.findViewById(R.id.edit_data_phone)).setText("011 999 888");
		((CheckBox) data.findViewById(R.id.check_mail_notification)).setChecked(true);
		// Saving is asynchronous, so the test waits for the success toast before reading the
		// backend.
		data.findViewById(R.id.btn_save_changes).performClick();
		until(() -> data.getString(R.string.change_success).equals(ShadowToast.getTextOfLatestToast()));
		// The first backend user is the one signed in here; phone is the new value, the checked
		// box is stored as "1", and the name is kept unchanged.
		Backend.User marko = server.backend.users.get(0);
		assertEquals("011 999 888", marko.profile.get("telefon"));
		assertEquals("1", marko.profile.get("obavestenje"));
		assertEquals("Marko Marković", marko.profile.get("ime"));
	}

	@Test
	public void aCompanySeesItsFirmName() {
		// Signs in as user 8, replacing the sign-in done before the test.
		signIn(8, "prodaja@stanovi.example", "lozinka2");
		ProfileActivity data = open(ProfileActivity.class, "MyData");
		until(() -> data.findViewById(R.id.edit_container).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, data.findViewById(R.id.firm_data_container).getVisibility());
		assertEquals("Stanovi d.o.o.", ((EditText) data.findViewById(R.id.edit_data_company)).getText().toString());
	}

	@Test
	public void thePasswordChangesAfterItsChecks() {
		ProfileActivity data = open(ProfileActivity.class, "MyData");
		until(() -> data.findViewById(R.id.edit_container).getVisibility() == View.VISIBLE);
		// Tapping the password text opens a dialog whose first footer button submits the change.
		data.findViewById(R.id.txt_password).performClick();
		View change = ((ViewGroup) dialog().findViewById(R.id.popup_footer)).getChildAt(0);

		((EditText) dialog().findViewById(R.id.edit_password1)).setText("kratk");
		// "kratk" has five characters, one short of the six-character minimum, so the change is
		// refused with a toast.
		change.performClick();
		assertEquals("Lozinka mora biti dugačka najmanje 6 karaktera", ShadowToast.getTextOfLatestToast());
		((EditText) dialog().findViewById(R.id.edit_password1)).setText("novalozinka");
		((EditText) dialog().findViewById(R.id.edit_password2)).setText("novalozink");
		// Both fields are long enough but differ by one letter, so the mismatch message is shown.
		change.performClick();
		assertEquals("Unešene lozinke se ne poklapaju", ShadowToast.getTextOfLatestToast());
		((EditText) dialog().findViewById(R.id.edit_password2)).setText("novalozinka");
		// With matching passwords the change is sent to the backend.
		change.performClick();

		until(() -> data.getString(R.string.your_password_has_been_successfully_updated).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("novalozinka", server.backend.users.get(0).password);
		// After success the field shows the password_changed text rather than the password itself.
		assertEquals(data.getString(R.string.password_changed), ((TextView) data.findViewById(R.id.edit_password)).getText().toString());
		settle();
	}
}
