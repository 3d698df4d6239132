/*
 * Drives the advert screens against the backend replacement that BackendRule runs. Each test opens
 * a screen, clicks, waits with until or settle, and then reads the shown texts, started intents,
 * dialogs, toasts or what the backend recorded. It covers stepping through related adverts,
 * dialling, the map and the gallery, the message form's checks in order, and favourites that stay
 * readable after the backend stops.
 */
package com.dalmeria.halooglasi.advert;

import static com.dalmeria.halooglasi.Screens.app;
import static com.dalmeria.halooglasi.Screens.dialog;
import static com.dalmeria.halooglasi.Screens.dialogTexts;
import static com.dalmeria.halooglasi.Screens.follow;
import static com.dalmeria.halooglasi.Screens.open;
import static com.dalmeria.halooglasi.Screens.settle;
import static com.dalmeria.halooglasi.Screens.texts;
import static com.dalmeria.halooglasi.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmeria.halooglasi.BackendRule;
import com.dalmeria.halooglasi.GalleryActivity;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.local.LocalActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdvertTest {

	@Rule
	public final BackendRule server = new BackendRule();

	/**
	 * The related ids go in as a RecordSet of id records, the second argument of the Details
	 * action; open returns after a fixed settle time, so details also waits until btn_favorites
	 * can be found.
	 */
	static AdvertActivity details(int id, int... related) {
		RecordSet ids = new RecordSet();
		for (int other : related) {
			ids.add(new Record("id", other));
		}
		AdvertActivity screen = open(AdvertActivity.class, "Details", id, ids);
		until(() -> screen.findViewById(R.id.btn_favorites) != null);
		return screen;
	}

	@Test
	public void showsTheAdvertAndStepsThroughTheRelatedOnes() {
		AdvertActivity screen = details(501, 501, 502);
		String texts = texts(screen);
		assertTrue(texts, texts.contains("Dvosoban stan na Vračaru\n95000 EUR\nObjavljen: "));
		assertTrue(texts, texts.contains("Marko Marković\nOpis\nBeograd, dvosoban, 54, 3, lift\nDodatni opis\nRenoviran stan, blizu parka.\nGalerija: 3 fotografija"));
		// With 501, the first related id, on screen there is no previous advert, so btn_prev is
		// gone.
		assertEquals(View.GONE, screen.findViewById(R.id.btn_prev).getVisibility());

		screen.findViewById(R.id.btn_next).performClick();
		until(() -> texts(screen).contains("Trosoban stan na Novom Beogradu"));
		// settle gives the rest of the load time to land after the title shows, before btn_prev's
		// visibility is read.
		settle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_prev).getVisibility());

		// A swipe to the right, over the texts, goes back.
		View wrapper = screen.findViewById(R.id.adDetailsWrapper);
		// The touch moves 200 pixels right, from x 50 to 250, and only 10 down within 100 ms, and
		// this takes the screen back to 501.
		wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 200, 0));
		wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 250, 210, 0));
		until(() -> texts(screen).contains("Dvosoban stan na Vračaru"));
	}

	@Test
	public void callsMapsAndShowsTheGallery() {
		AdvertActivity screen = details(501, 501);
		screen.findViewById(R.id.btn_phone).performClick();
		Intent dial = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:064111222", dial.getDataString());

		// btn_map is clicked only once map_loading is gone; the expected geo URI holds the
		// coordinates twice, zoom 18 and the title as the label.
		until(() -> screen.findViewById(R.id.map_loading).getVisibility() == View.GONE);
		screen.findViewById(R.id.btn_map).performClick();
		assertEquals("geo:44.80,20.47?z=18&q=44.80,20.47(Dvosoban stan na Vračaru)", shadowOf(app()).getNextStartedActivity().getDataString());

		// Clicking the second of three thumbnails opens the gallery at index 1, which its label
		// shows as "2/3".
		until(() -> ((ViewGroup) screen.findViewById(R.id.gallery)).getChildCount() == 3);
		((ViewGroup) screen.findViewById(R.id.gallery)).getChildAt(1).performClick();
		GalleryActivity gallery = (GalleryActivity) follow();
		until(() -> texts(gallery).contains("2/3"));
		// The pager rests on the page the label names.
		LockingHorizontalScrollView pager = gallery.findViewById(R.id.gallery_view);
		settle();
		// Each page is as wide as the pager, so resting on index 1 means a scroll of exactly one
		// width.
		assertEquals(pager.getWidth(), pager.getScrollX());
	}

	@Test
	public void theGalleryPagesOnlyTheImagesWithAnAddress() {
		// Blanking the second image address leaves two images with an address, so the first is
		// labelled "1/2"; for advert 504 the test only waits for the preloader to be hidden.
		server.backend.adverts.get(0).images.set(1, "");
		GalleryActivity gallery = open(GalleryActivity.class, "Index", 501, 0);
		until(() -> texts(gallery).contains("1/2"));

		GalleryActivity none = open(GalleryActivity.class, "Index", 504, 0);
		until(() -> none.findViewById(R.id.gallery_preloader).getVisibility() == View.GONE);
	}

	@Test
	public void messagesTheSellerAfterTheChecks() {
		AdvertActivity screen = details(501, 501);
		screen.findViewById(R.id.btn_email).performClick();
		// The first child of popup_footer acts as submit; the checks run name, then e-mail format,
		// then message, each refused with its own toast.
		View submit = ((ViewGroup) dialog().findViewById(R.id.popup_footer)).getChildAt(0);

		submit.performClick();
		assertEquals(screen.getString(R.string.please_enter_your_name), ShadowToast.getTextOfLatestToast());
		((EditText) dialog().findViewById(R.id.edit_name)).setText("Pera Perić");
		((EditText) dialog().findViewById(R.id.edit_phone)).setText("063 123 456");
		((EditText) dialog().findViewById(R.id.edit_email)).setText("pera@");
		submit.performClick();
		assertEquals(screen.getString(R.string.supplied_email_address_doesnt_seems_to_be_valid), ShadowToast.getTextOfLatestToast());
		((EditText) dialog().findViewById(R.id.edit_email)).setText("pera@example.com");
		submit.performClick();
		assertEquals(screen.getString(R.string.please_enter_the_message), ShadowToast.getTextOfLatestToast());
		((EditText) dialog().findViewById(R.id.edit_message)).setText("Da li je stan još dostupan?");
		submit.performClick();

		// The backend keeps the message with the ad id as the string "501" under adid, and the
		// typed name is kept in shared storage as my_name.
		until(() -> dialogTexts().contains(screen.getString(R.string.your_message_has_been_sent)));
		Map<String, String> message = server.backend.messages.get(0);
		assertEquals("501", message.get("adid"));
		assertEquals("Da li je stan još dostupan?", message.get("poruka"));
		assertEquals("Pera Perić", screen.getSharedString("my_name", ""));
	}

	@Test
	public void aFavouriteIsKeptListedAndReadWithTheBackendGone() {
		AdvertActivity screen = details(501, 501);
		screen.findViewById(R.id.btn_favorites).performClick();
		// The favourite is stored locally by the click itself, so read finds it at once and the
		// menu count shows 1.
		assertNotNull(new Advert(screen).read(501));
		assertEquals("Omiljeni oglasi (1)", ((android.widget.TextView) screen.findViewById(R.id.menu_favorites)).getText().toString());

		// With the backend stopped, the list and the opened details can come only from the local
		// store.
		server.backend.stop();
		LocalActivity favourites = open(LocalActivity.class, "Favorites");
		ListView list = favourites.findViewById(R.id.list_favorites);
		until(() -> list.getChildCount() == 1);
		assertTrue(texts(list), texts(list).contains("Dvosoban stan na Vračaru\nRenoviran stan, blizu parka.\nCena: 95000 EUR"));

		list.getChildAt(0).findViewById(R.id.item).performClick();
		Activity local = follow();
		until(() -> texts(local).contains("Dvosoban stan na Vračaru"));
		assertTrue(texts(local).contains("Beograd, dvosoban, 54, 3, lift"));

		// A long click asks to remove the favourite; the first footer button confirms, which
		// empties both the store and the list.
		list.getChildAt(0).findViewById(R.id.item).performLongClick();
		((ViewGroup) dialog().findViewById(R.id.popup_footer)).getChildAt(0).performClick();
		assertNull(new Advert(favourites).read(501));
		assertFalse(texts(list).contains("Dvosoban"));
	}
}
