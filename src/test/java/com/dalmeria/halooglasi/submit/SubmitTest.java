/*
 * Walks the new-advert wizard of SubmitActivity through its steps against a local backend, signed
 * in as user 7. Before each test a content provider under the "media" authority answers every
 * query with the path of a JPEG written to the cache, so a picked photo's Uri leads to a real
 * file, and the camera notice is dismissed for good. The helpers work on the current step, the
 * first child of panelsWrapper, and settle after each move. The tests check step order, input
 * types, validation toasts, the summary, and the advert, image and payout the backend records.
 */
package com.dalmeria.halooglasi.submit;

import static com.dalmeria.halooglasi.Screens.app;
import static com.dalmeria.halooglasi.Screens.dialog;
import static com.dalmeria.halooglasi.Screens.dialogTexts;
import static com.dalmeria.halooglasi.Screens.open;
import static com.dalmeria.halooglasi.Screens.settle;
import static com.dalmeria.halooglasi.Screens.signIn;
import static com.dalmeria.halooglasi.Screens.texts;
import static com.dalmeria.halooglasi.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalmeria.halooglasi.BackendRule;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.advert.AdvertActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmitTest {

	@Rule
	public final BackendRule server = new BackendRule();

	/** The host's media store: a picked photo's content Uri gives its file. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; start sets the path before any
		 * query reads it.
		 */
		static String path;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each query returns one row holding the path, whatever the Uri; the projection must
			// have exactly one column, or addRow throws for the length mismatch.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		/**
		 * The type is always image/jpeg, and insert, delete and update change nothing.
		 */
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Opened in start and used by every helper below.
	 */
	private SubmitActivity wizard;

	@Before
	public void start() throws Exception {
		signIn(7, "marko@example.com", "lozinka1");
		// Registered under "media", the authority of the Uri pickPhoto returns.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File photo = new File(app().getCacheDir(), "IMG_0001.jpg");
		// A 640 by 480 blue bitmap compressed at quality 90; the class's native graphics mode
		// makes compress write real JPEG data, which the backend must later receive as a non-empty
		// image.
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MediaStoreProvider.path = photo.getAbsolutePath();

		// The first footer button closes the notice with its "not again" box checked.
		wizard = open(SubmitActivity.class, "Index");
		// The camera notice: not again.
		((CheckBox) dialog().findViewById(R.id.check_box)).setChecked(true);
		((ViewGroup) dialog().findViewById(R.id.popup_footer)).getChildAt(0).performClick();
	}

	private View step() {
		// Steps are replaced as the wizard moves, so each helper fetches the current one again
		// instead of keeping it.
		return ((ViewGroup) wizard.findViewById(R.id.panelsWrapper)).getChildAt(0);
	}

	private String label() {
		return texts(wizard.findViewById(R.id.label)).trim();
	}

	/** Taps the row of the step's list that shows the text. */
	private void tap(String text) {
		// Waits until the step has a list with rows before searching it.
		until(() -> step().findViewById(R.id.list) != null && ((ViewGroup) step().findViewById(R.id.list)).getChildCount() > 0);
		AbsListView list = step().findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matching the text plus a line break keeps "Serija 3" from matching a row that only
			// starts with those words, such as "Serija 30".
			if (texts(list.getChildAt(i)).startsWith(text + "\n")) {
				list.getChildAt(i).findViewById(R.id.item).performClick();
				settle();
				return;
			}
		}
		// Fails with the list's text when no row matches.
		throw new AssertionError(text + " not in " + texts(list));
	}

	private void next() {
		wizard.findViewById(R.id.btn_next).performClick();
		settle();
	}

	private void back() {
		wizard.findViewById(R.id.btn_prev).performClick();
		settle();
	}

	/**
	 * Fills a field of the current step.
	 */
	private void type(int field, String text) {
		((EditText) step().findViewById(field)).setText(text);
	}

	private void pickPhoto() {
		step().findViewById(R.id.gallery).post(() -> { });
		until(() -> ((ViewGroup) step().findViewById(R.id.gallery)).getChildCount() > 0);
		ViewGroup gallery = step().findViewById(R.id.gallery);
		// Taps the last gallery cell, which must start a pick intent.
		gallery.getChildAt(gallery.getChildCount() - 1).findViewById(R.id.item).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(wizard).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(wizard).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		settle();
	}

	private int photos() {
		ViewGroup gallery = step().findViewById(R.id.gallery);
		int photos = 0;
		for (int i = 0; i < gallery.getChildCount(); i++) {
			// Only cells with a visible image count, so a cell without a photo is left out.
			if (gallery.getChildAt(i).findViewById(R.id.image).getVisibility() == View.VISIBLE) photos++;
		}
		return photos;
	}

	@Test
	public void aNewAdvertGoesThroughEveryStepToTheBackend() {
		until(() -> label().equals("Izaberite rubriku *"));
		tap("Vozila");
		// Subsections are chosen on a step with the same label as the top level.
		until(() -> label().equals("Izaberite rubriku *"));
		tap("Automobili");

		until(() -> label().equals("Marka *"));
		tap("BMW");
		until(() -> label().equals("Model *"));
		tap("Serija 3");
		// The model's checklist option is the step's second line, listed directly after the label.
		assertEquals("Pogon na sve točkove", texts(step()).split("\n")[1]);
		tap("Pogon na sve točkove");
		// The checklist step does not advance on a tap, so next is needed.
		next();
		assertEquals("Godište", label());
		tap("2012");
		assertEquals("Opis stanja", label());
		// The help dialog starts with the step's title and description; its delete button closes
		// it.
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.ac_help).getVisibility());
		wizard.findViewById(R.id.ac_help).performClick();
		assertTrue(dialogTexts(), dialogTexts().startsWith("Opis stanja\nKratak opis stanja vozila.\n"));
		dialog().findViewById(R.id.btn_popup_delete).performClick();
		// The free-text description field accepts several lines.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, ((EditText) step().findViewById(R.id.form_value)).getInputType());
		type(R.id.form_value, "Bez ogrebotina.");
		next();
		assertEquals("Registrovan do", label());
		// The registration step is left empty and passed over.
		next();
		assertEquals("Dodatne opcije", label());
		tap("Klima");
		next();

		// Map and photos
		wizard.findViewById(R.id.map_image).performClick();
		// The map fragment is added asynchronously, so the test waits for it.
		until(() -> ((ViewGroup) wizard.findViewById(R.id.map_fragment_frame)).getChildCount() > 0);
		View map = wizard.findViewById(R.id.map_fragment_frame);
		while (!map.isClickable()) map = ((ViewGroup) map).getChildAt(0);
		// Descends through first children until it reaches the clickable map view.
		map.performClick();
		wizard.findViewById(R.id.btn_map_save).performClick();
		// Saving the point hides the map container.
		assertEquals(View.GONE, wizard.findViewById(R.id.map_frame_container).getVisibility());
		pickPhoto();
		assertEquals(1, photos());
		next();

		// Basics, with the required fields
		assertEquals("Osnovne informacije", label());
		// Required fields are reported one at a time: title, then phone, then price.
		next();
		assertEquals(wizard.getString(R.string.advert_title_is_a_required_field), ShadowToast.getTextOfLatestToast());
		type(R.id.form_title, "BMW 320d");
		next();
		assertEquals(wizard.getString(R.string.phone1_is_a_required_field), ShadowToast.getTextOfLatestToast());
		type(R.id.form_phone1, "064 111 222");
		next();
		assertEquals(wizard.getString(R.string.please_enter_the_price), ShadowToast.getTextOfLatestToast());
		type(R.id.form_price, "9500");
		step().findViewById(R.id.form_currency_eur).performClick();
		type(R.id.form_comment, "Prodajem zbog selidbe.");

		// Back to the photos and on again: the photo stays.
		back();
		assertEquals(1, photos());
		next();
		assertEquals("BMW 320d", ((EditText) step().findViewById(R.id.form_title)).getText().toString());
		next();

		assertEquals("Izaberite vrstu oglasa", label());
		tap("Istaknuti oglas - 30 dana");
		until(() -> label().equals("Novi oglas"));
		// Going back from the summary and choosing the type again must reach the summary once
		// more.
		back();
		tap("Istaknuti oglas - 30 dana");
		until(() -> label().equals("Novi oglas"));
		String summary = texts(step());
		assertTrue(summary, summary.contains("BMW 320d\nVozila - Automobili\n"));
		assertTrue(summary, summary.contains("Cena: 9500 EUR\nProdajem zbog selidbe.\nTelefon: 064 111 222\n"));
		assertTrue(summary, summary.contains("klima") && summary.contains("pogon na sve točkove"));
		assertTrue(summary, summary.contains("Istaknuti oglas - 30 dana\nCena: 300 RSD"));

		step().findViewById(R.id.btn_confirm).performClick();
		// Confirming sends the advert; the test waits for the sent dialog.
		until(() -> dialogTexts().contains(wizard.getString(R.string.your_advert_has_been_sent)));
		// The last advert in the backend is the one just sent; the test waits until its status is
		// 1.
		Backend.Advert advert = server.backend.adverts.get(server.backend.adverts.size() - 1);
		until(() -> Backend.status(advert) == 1);
		assertEquals("BMW 320d", advert.title);
		assertEquals(21, advert.section);
		assertEquals(2, advert.type);
		// The attributes hold every answered step, including the checked extras stored as "1".
		assertEquals("{marka=BMW, godiste=2012, klima=1, model=Serija 3, stanje=Bez ogrebotina., xdrive=1}", advert.attributes.toString());
		assertEquals("44.816257,20.460327", advert.gps);
		assertEquals(1, advert.images.size());
		assertTrue(server.backend.images.get(advert.images.get(0)).length > 0);
		// The recorded payout matches the 300 RSD shown for the chosen advert type.
		assertEquals("300", server.backend.payouts.get(server.backend.payouts.size() - 1).amount);

		((ViewGroup) dialog().findViewById(R.id.popup_footer)).getChildAt(0).performClick();
		// The dialog's first footer button opens the user's adverts.
		Intent myAdverts = shadowOf(app()).getNextStartedActivity();
		assertEquals("MyAdverts", myAdverts.getStringExtra("_action"));

		// Opens the new advert's details to check it shows with its single photo.
		AdvertActivity details = open(AdvertActivity.class, "Details", advert.id, new RecordSet(new Record("id", advert.id)));
		until(() -> texts(details).contains("BMW 320d\n9500 EUR\nObjavljen: "));
		assertTrue(texts(details), texts(details).contains("Galerija: 1 fotografija"));
	}

	@Test
	public void aPhotoThatIsNotSentIsReported() {
		tap("Posao");
		tap("Ponude posla");
		until(() -> label().equals("Plata (RSD)"));
		next();
		pickPhoto();
		next();
		type(R.id.form_title, "Prodavac");
		type(R.id.form_phone1, "064 111 222");
		type(R.id.form_price, "90000");
		next();
		tap("Standardni oglas - 30 dana");
		until(() -> label().equals("Novi oglas"));
		// The photo file is deleted before confirming, so the advert is still sent but the result
		// reports the photos were not.
		new File(MediaStoreProvider.path).delete();
		step().findViewById(R.id.btn_confirm).performClick();
		until(() -> dialogTexts().contains(wizard.getString(R.string.your_advert_has_been_sent)));
		assertTrue(dialogTexts(), dialogTexts().contains(wizard.getString(R.string.photos_were_not_sent)));
	}

	@Test
	public void attributeStepsFollowTheirTypesAndANewChoiceReplacesTheSubAttributes() {
		// A model with sub-attributes of its own: choosing one keeps the checklist beside it.
		for (Backend.Attribute attribute : server.backend.attributes) {
			if (attribute.key == 12) attribute.subattributes = true;
		}
		tap("Posao");
		tap("Ponude posla");
		until(() -> label().equals("Plata (RSD)"));
		// The salary field takes numbers and the step shows no list.
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) step().findViewById(R.id.form_value)).getInputType());
		assertEquals(View.GONE, step().findViewById(R.id.list).getVisibility());

		// Two steps back return to the top-level sections.
		back();
		back();
		tap("Vozila");
		tap("Automobili");
		until(() -> label().equals("Marka *"));
		// The brand step hides next; a tap on a row moves on.
		assertEquals(View.GONE, wizard.findViewById(R.id.btn_next).getVisibility());
		tap("BMW");
		until(() -> label().equals("Model *"));
		tap("Serija 3");
		until(() -> label().equals("Dodatne opcije"));
		back();
		back();
		tap("Audi");
		until(() -> label().equals("Model *"));
		// After changing the brand to Audi the model list holds its models, not BMW's, and A6
		// leads straight to Godište.
		assertTrue(texts(step()), texts(step()).contains("A4\n") && !texts(step()).contains("X5"));
		tap("A6");
		assertEquals("Godište", label());
	}

	@Test
	public void backAndCloseWalkTheSteps() {
		tap("Vozila");
		until(() -> texts(step()).contains("Automobili\n"));
		// Pressing back on the subsection list returns to the top level, where next is visible.
		wizard.onBackPressed();
		settle();
		assertTrue(texts(step()), texts(step()).contains("Nekretnine\n"));
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.btn_next).getVisibility());

		wizard.findViewById(R.id.ac_close).performClick();
		assertTrue(dialogTexts(), dialogTexts().contains(wizard.getString(R.string.are_you_sure_you_want_to_cancel_new_advert)));
		((ViewGroup) dialog().findViewById(R.id.popup_footer)).getChildAt(0).performClick();
		// Confirming the cancel question with the first footer button closes the dialog.
		assertTrue(!dialog().isShowing());
	}
}
