/*
 * Stores favorite adverts in a local table and formats advert records for lists and detail
 * screens. saveAdvert packs a record's numbered image URLs (urlSlike1 to urlSlikeN) into one
 * newline-joined urlSlika column before saving. read unpacks them again into numbered keys. find
 * keeps only the first URL, under urlSlike, and copies tekst into opis; the static prepareImage
 * and preparePrice then turn those values into an image object and styled text in place. The
 * remaining static helpers build attribute summaries, send account actions to the server on a
 * background task, and map status codes to labels.
 */
package com.dalmeria.halooglasi.advert;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.style.StyleSpan;
import android.view.animation.AnimationUtils;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.AppModel;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.profile.ProfileActivity;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.Locale;

public class Advert extends AppModel {

	private static final long serialVersionUID = 1L;

	public Advert(Context context) {
		super(context);
	}

	@Override
	protected void setup() {
		super.setup();

		// setup gives the AppModel base its table name, default ordering and column list.
		// saveAdvert iterates columnDefinition, so keys not declared as columns are not copied
		// when saving.
		table = "favorites";
		order = "id ASC";

		columns = new String[] { 
				"portalId INTEGER", 
				"naslov VARCHAR(32)", 
				"tekst TEXT", 
				"ukratko TEXT",
				"cena VARCHAR(16)", 
				"datumObjave VARCHAR(32)", 
				"istice VARCHAR(32)", 
				"status TINYINT(1) DEFAULT 0", 
				"liked TINYINT(1) DEFAULT 0", 
				"pregleda INTEGER", 
				"tipOglasa VARCHAR(32)", 
				"urlSlika VARCHAR(128)", 
				"share_link VARCHAR(32)", 
				"gps VARCHAR(32)",  
				"kontakt_telefon VARCHAR(32)", 
				"kontakt_mail VARCHAR(32)", 
				"oglasivac_id INTEGER", 
				"oglasivac_naziv VARCHAR(32)", 
				"brojSlika INTEGER" 
		};
	}

	/**
	 * Builds a fresh record from the column keys only, so extra keys on advert are dropped. For
	 * example, brojSlika 2 with urlSlike1 "a" and urlSlike2 "b" gives urlSlika "a\nb\n". When
	 * brojSlika is 0 or below, urlSlika is copied as is. Save failures are printed and not
	 * rethrown, so callers get no signal.
	 */
	public void saveAdvert(Record advert) {
		Record new_advert = new Record();
		
		int UrlNumber = advert.getInt("brojSlika");
		
		for (String column : this.columnDefinition.keySet()) {
			if (column.equals("urlSlika") && UrlNumber > 0) {
				StringBuilder urls = new StringBuilder();
				for (int i = 1 ; i <= UrlNumber ; i ++) {
					urls.append(advert.get("urlSlike" + i) + "\n");
				}
				new_advert.put(column, urls.toString());
			}
			else if (column.equals("id") || column.equals("portalId")) {
				// id and portalId are stored through getInt as integers rather than as the raw
				// string value.
				new_advert.put(column, advert.getInt(column));
			}
			else {
				new_advert.put(column, advert.get(column));
			}
		}
		try {
			save(new_advert);
		}
		catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every column of one row. A null result is returned unchanged and skips image
	 * unpacking.
	 */
	public Record read(Integer id) {
		Record advert = super.read(new String[] { "*" }, id);
		if (advert != null) prepareImages(advert);
		return advert;
	}

	/**
	 * Reverses the packing in saveAdvert: "a\nb\n" splits into "a" and "b", which become urlSlike1
	 * and urlSlike2. Empty pieces are skipped but still use up an index, so a blank line shifts
	 * the later numbers.
	 */
	private void prepareImages(Record advert) {
		String[] split = advert.get("urlSlika").split("\n");
		for (int i = 0 ; i < split.length ; i ++) {
			if (!split[i].equals("")) {
				advert.put("urlSlike" + (i + 1), split[i]);
			}
		}
	}

	@Override
	public RecordSet find(String[] fields) {
		RecordSet ads = super.find(fields);
		// Each list row keeps only its first image under urlSlike, which prepareImage later
		// replaces. split returns at least one element, so an empty urlSlika yields an empty
		// urlSlike.
		for (Record ad : ads) {
			String [] urls = ad.get("urlSlika").split("\n");
			if (urls.length > 0) {
				ad.put("urlSlike", urls[0]);
			}
			ad.put("opis", ad.get("tekst"));
		}
		return ads;
	}

	@Override
	public void delete(Integer id) {
		// After the row is removed, the favorites counter in the menu is refreshed. context must
		// be an AppActivity or the cast fails.
		super.delete(id);
		((AppActivity)context).updateMenuCount(AppActivity.MENU_COUNT_FAVORITES);
	}

	/**
	 * Replaces the urlSlike string in every record with a 60x60 ImageRecord that falls back to
	 * no_photo and plays the image_list animation. It must run after find has set urlSlike.
	 */
	public static void prepareImage(Context context, RecordSet ads) {
		for (Record ad : ads) {
			ImageRecord image = new ImageRecord(
					context,
					ad.get("urlSlike"),
					60, 60,
					true, "1",
					R.drawable.no_photo
			);
			image.setAnimation(AnimationUtils.loadAnimation(context, R.anim.image_list));
			ad.put("urlSlike", image);
		}
	}

	/**
	 * Only a non-empty cena is rewritten. For example, "100" becomes the price label, then ": ",
	 * then a bold "100", as a spannable. An empty price stays an empty string.
	 */
	public static void preparePrice(Context context, Record ad) {
		if (!ad.get("cena").equals("")) {
			SpannableBuilder spannableBuilder = new SpannableBuilder(context.getString(R.string.price) + ": ");
			spannableBuilder.append(ad.get("cena"), new StyleSpan(Typeface.BOLD));
			ad.put("cena", spannableBuilder.toSpannable());
		}
	}

	/**
	 * Returns the row count of the table, or -1 if the query or reading its result fails for any
	 * reason.
	 */
	public int getCount() {
		int i = -1;
		try {
			RecordSet rs = this.query("SELECT Count(*) AS `count` FROM `" + this.table + "`");
			i = rs.get(0).getInt("count");
		}
		catch (Exception e) {}
		return i;
	}

	public static final int TYPE_NORMAL = 1;
	public static final int TYPE_HIGHLIGHTED = 2;
	public static final int TYPE_TOP = 3;
	public static final int TYPE_PREMIUM = 4;

	public static final int STATUS_ACTIVE = 1;    
	public static final int STATUS_PENDING = 2;    
	public static final int STATUS_STOPPED = 4;
	public static final int STATUS_EXPIRED = 5;
	public static final int STATUS_EXPIRING = 999;
	
	public static final int ACTION_EXTEND = 1;    
	public static final int ACTION_RENEW = 2;    
	public static final int ACTION_EDIT = 3;
	public static final int ACTION_DELETE = 4;
	public static final int ACTION_ACTIVATE = 6;

	/**
	 * Bit flags tested against each attribute's prikaz field in packAttributes.
	 */
	public static final int TRANSFORM_NO_LOWER = 1;
	public static final int TRANSFORM_NO_COMMA = 2;

	/**
	 * Joins attribute values into one line, with the Grad value placed first. A value of "0" skips
	 * the attribute, and a value of "1" uses its name instead. For example, Grad=Novi Sad, then
	 * Sobe=3 and Lift=1, give "Novi Sad, 3, lift". NO_COMMA drops the separator before that value,
	 * and NO_LOWER keeps its case.
	 */
	public static String packAttributes(RecordSet attributes) {
		StringBuilder summary = new StringBuilder();
		StringBuilder text = new StringBuilder();
		String city = "";

		for (Record attribute : attributes) {

			boolean noLower = false, noComma = false;
			try {
				// If prikaz is missing or not a number, both flags stay false and the attribute
				// gets the default formatting.
				int show = attribute.getInt("prikaz");
				noLower = (show & TRANSFORM_NO_LOWER) > 0;
				noComma = (show & TRANSFORM_NO_COMMA) > 0;
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if (attribute.get("name").equals("Grad") && attribute.get("value") != "") {
				city = attribute.get("value");
			}
			else if (!attribute.get("value").equals("0")) {

				String value = attribute.get(attribute.get("value").equals("1") ? "name" : "value");
				if (!value.equals("")) {
					if (!noComma && summary.length() > 0) summary.append(", ");
					if (!noLower) value = value.toLowerCase(Locale.getDefault());
					summary.append(value);
				}
			}
		}

		if (summary.length() > 0 || city != null) {
			if (city != null) text.append(city);
			if (summary.length() > 0) {
				if (text.length() > 0) text.append(", ");
				text.append(summary.toString());
			}
		}
		return text.toString();
	}

	/**
	 * Sends action, the user's encrypted id and hash, the advert id and any extra fields from data
	 * to the server, with a cancelable wait dialog shown meanwhile. doInBackground returns null on
	 * success. Otherwise it returns the server's meta error text, or a generic network error
	 * string when there is no such text or any exception occurs. On success with a nonzero
	 * message, MyAdverts is revalidated, the toast shown and the activity finished; a zero message
	 * leaves the screen open. The profile menu count is refreshed in every case.
	 */
	public static void executeAction(final AppActivity context, final Record advert, final int action, final int message, final Record data) {
		new AsyncTask<Void, Void, String>() {

			private final ProgressDialog progress = context.showCancelableDialog(this, context.getString(R.string.please_wait));

			@Override
			protected String doInBackground(Void... arg0) {
				try {

					String query = new Record(
					"id", context.getCryptedId(),
					"hash", context.getCryptedHash(),
					"akcija", action,
					"adid", advert.getInt("id")
					).merge(data).toQuery();

					Record response = RemoteContent.readXML("https://www.classifieds.example/xml/adchange.aspx", query).toRecord("root");
					if (response.getBool("odgovor")) return null;
					else if (!response.getRecord("meta").get("error").equals("")) {
						return response.getRecord("meta").get("error");
					}
					else throw new Exception("No meta error");
				} catch (Exception e) {
				}

				return context.getString(R.string.error_occured__please_check_your_network_connection);
			}

			@Override
			protected void onPostExecute(String error) {
				if (progress != null) progress.dismiss();

				if (error == null) {
					if (message != 0) {
						context.revalidateAction(ProfileActivity.class, "MyAdverts");
						context.showToast(message);
						context.finish();
					}
				}
				else {
					context.showMessage(R.string.error, error);
				}

				context.updateMenuProfileCount();
			}
		}.execute();
	}

	/**
	 * Maps status codes to display labels. Codes 3, 6, 7 and 9 have no named constant, and unknown
	 * codes give an empty string.
	 */
	public static String getStatus(int status) {
		switch (status) {
		case STATUS_ACTIVE: return "Aktivan";
		case STATUS_PENDING: return "Na čekanju";
		case 3: return "Nepotpun";
		case STATUS_STOPPED: return "Stopiran";
		case STATUS_EXPIRED: return "Istekao";
		case 6: return "Čeka plaćanje";
		case 7: return "Čeka na objavu (AKTIVAN)";
		case 9: return "Stopiran Posle Objave";
		case STATUS_EXPIRING: return "Ističe";

		default: return "";
		}
	}
}
