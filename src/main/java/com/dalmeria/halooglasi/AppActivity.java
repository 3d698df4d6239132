/*
 * Serves as the shared base activity: it opens the notice screen, wires the slide-in global menu
 * and toolbar buttons, and keeps login state and profile counters in the private preferences file
 * "halooglasi". The base class's action lifecycle drives it: beforeAction installs the default
 * frame layout, afterAction binds menu and toolbar clicks, and onAlways refreshes the menu
 * counters and switches between the logged-in and logged-out menu sections. Counters come from
 * local models (favourites, filters) or from cached preference values. When a cached profile value
 * is missing, updateMenuProfileCount fetches the dashboard on a background task, stores the
 * numbers and redraws the menu. The dialog helpers report button presses through listener fields
 * that must be set beforehand.
 */
package com.dalmeria.halooglasi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.halooglasi.advert.Advert;
import com.dalmeria.halooglasi.billing.BillingActivity;
import com.dalmeria.halooglasi.index.IndexActivity;
import com.dalmeria.halooglasi.local.LocalActivity;
import com.dalmeria.halooglasi.profile.ProfileActivity;
import com.dalmeria.halooglasi.search.filter.Filter;
import com.dalmeria.halooglasi.submit.SubmitActivity;
import com.dalmeria.studio.DevelopmentActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.XMLNode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base Application class, manages all Advert and application shared functionalities.
 * This class is also the first activity that is launched and continues to application initial state
 * 
 */
@SuppressLint({ "SimpleDateFormat", "Registered" })
public class AppActivity extends DalmeriaActivity {

	// Static, so one portal record is seen by every activity; it starts with id 0 and an empty
	// image, and setPortal replaces the whole record.
	public static Record mPortal = new Record("id", 0, "image", "");

	// Recognize the menu counter property
	public static final int MENU_COUNT_FAVORITES = 1;
	// Values are distinct powers of two, so they can be OR-ed into one mask for updateMenuCount;
	// for example 1|2 = 3 refreshes only favourites and filters.
	public static final int MENU_COUNT_FILTER = 2;
	public static final int MENU_COUNT_PUBLISHED = 4;
	public static final int MENU_COUNT_BALANCE = 8;
	// Passed as an argument to the Login action: PROFILE from the menu login button, ADVERT from
	// the place-ad buttons when the user is logged out.
	public static final int LOGIN_CONTINUE_PROFILE = 0;
	public static final int LOGIN_CONTINUE_ADVERT = 1;

	// Recognize the shared stored remote profile info
	public final static String SHARED_MY_NAME = "my_name";
	// Keys into getSharedHalo(); updateMenuProfileCount writes the counters and balance, and
	// updateMenuCount reads them with -1 meaning not fetched yet.
	public final static String SHARED_MY_EMAIL = "my_email";
	public final static String SHARED_MY_PHONE = "my_phone";
	public final static String SHARED_MY_BALANCE = "my_balance";
	public final static String SHARED_MY_ADVERTS_ACTIVE = "my_adverts_active";
	public final static String SHARED_MY_ADVERTS_PENDING = "my_adverts_pending";
	public final static String SHARED_MY_ADVERTS_EXPIRING = "my_adverts_expiring";
	public final static String SHARED_MY_FB = "my_fb";
	// Set through the setters below; while null, the matching dialog's confirm, editor and cancel
	// actions do nothing, not even dismiss.
	DialogClickListeners mDialogClickListeners;
	DialogEditClickListeners mDialogEditClickListeners;

	/**
	 * Initiate the application process
	 */
	@Override
	public void startApplication() {
		// The profile refresh that follows only contacts the server when the login flag is set.
		startActivity(new Intent(this, NoticeActivity.class));
		updateMenuProfileCount();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Any instance running this that is not a NoticeActivity finishes as soon as it resumes,
		// so the launcher instance does not stay behind the notice screen it opened.
		if (!(this instanceof NoticeActivity)) {
			finish();
		}
	}

	public void setPortal(int id, String image) {
		mPortal = new Record("id", id, "image", image);
	}

	/**
	 * Retrieve application preferences file
	 * @return
	 */
	public SharedPreferences getSharedHalo() {
		// One private file holds the login flag, user id, stored hash and the cached menu
		// counters.
		return getSharedPreferences("halooglasi", MODE_PRIVATE);
	}

	public boolean getLoginState() {
		// Reads the key exactly as spelled; with no stored value the user counts as logged out.
		return getSharedHalo().getBoolean("isLoged", false);
	}

	public void setLoginState(boolean loggedIn) {
		// commit() writes synchronously, so a getLoginState call right after, as in the logout
		// handler, already sees the new value.
		getSharedHalo().edit().putBoolean("isLoged", loggedIn).commit();
	}

	// Returns no extra items to the base resume hook; its only side effect is closing a still-open
	// menu without animation.
	@Override
	protected String[] triggerOnResume() {
		// Closing drawer on onResume activity if open.
		if (findViewById(R.id.global_menu_container) != null && findViewById(R.id.global_menu_container).getVisibility() == View.VISIBLE) {
			toggleMenu(false, false);
		}

		return (new String[] {});
	}

	@Override
	protected void beforeAction() {
		// Installs z_layout_default as the frame, passing R.id.content as the container id for the
		// action's own content.
		setContentLayout(R.layout.z_layout_default, R.id.content);
	}

	@Override
	protected void onAlways() {
		// Mask 1|2|4|8 = 15 refreshes all four counters, then the matching login or logout menu
		// section is bound.
		updateMenuCount(MENU_COUNT_FAVORITES | MENU_COUNT_FILTER | MENU_COUNT_PUBLISHED | MENU_COUNT_BALANCE);
		menuLoggedInForm();
	}

	// Shows the Login form if not already loged
	private void menuLoggedInForm() {
		// Only the buttons of the visible section get listeners; hidden views keep whatever they
		// had.
		if (!getLoginState()) {
			hideView(R.id.logged_in);
			showView(R.id.logged_out);

			onClick(R.id.btn_menu_login, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					triggerAction(IndexActivity.class, "Login", LOGIN_CONTINUE_PROFILE, "", "");
				}
			});

		} else {
			showView(R.id.logged_in);
			hideView(R.id.logged_out);

			onClick(R.id.menu_dashboard, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					triggerAction(ProfileActivity.class, "Dashboard");
				}
			});

			onClick(R.id.menu_published, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					triggerAction(ProfileActivity.class, "MyAdverts");
				}
			});

			onClick(R.id.menu_account, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					triggerAction(BillingActivity.class, "Outbound");
				}
			});

			onClick(R.id.menu_logout, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The flag is cleared before navigating so the Home screen's onAlways already
					// draws the logged-out menu.
					setLoginState(false);
					triggerAction(IndexActivity.class, "Home");
				}
			});
		}

	}

	@Override
	protected void afterAction() {

		// Both the menu button and the container tap call toggleMenu(null), which flips the
		// current visibility with animation.
		onClick(R.id.ac_menu, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu(null);
			}
		});

		onClick(R.id.global_menu_container, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu(null);
			}
		});

		onClick(R.id.menu_home, triggerActionOnClick(IndexActivity.class, "Home"));
		onClick(R.id.menu_favorites, triggerActionOnClick(LocalActivity.class, "Favorites"));
		onClick(R.id.menu_help_and_support, triggerActionOnClick(HelpSupportActivity.class, "Index"));
		onClick(R.id.menu_filters, triggerActionOnClick(LocalActivity.class, "Filters"));

		onClick(R.id.logo, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A debug build sends the logo tap to the development screen instead of Home.
				if (Global.isDebugValue(Global.DEBUG)) {
					triggerAction(DevelopmentActivity.class, "Index");
				} else {
					triggerAction(IndexActivity.class, "Home");
				}
			}
		});

		// Shared by the toolbar and menu buttons; a logged-out user is sent to Login with the
		// ADVERT continuation instead of the submit screen.
		View.OnClickListener placeAd = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getLoginState()) {
					triggerAction(SubmitActivity.class, "Index");
				} else {
					triggerAction(IndexActivity.class, "Login", LOGIN_CONTINUE_ADVERT, "", "");
				}
			}
		};

		onClick(R.id.ac_add, placeAd);
		onClick(R.id.btn_menu_place_ad, placeAd);
	}

	/**
	 * Generelized messages
	 * @param title
	 * @param message
	 */
	public HaloDialog showMessage(int title, int message) {
		// Resolves the message resource, then uses the String overload.
		return showMessage(title, getString(message));
	}

	/**
	 * Generelized messages
	 * @param title
	 * @param message
	 */
	public HaloDialog showMessage(int title, String message) {
		// Builds a dialog whose single Proceed button only dismisses it; the dialog is returned to
		// the caller.
		HaloDialog dialog = new HaloDialog(this, title, message, true, true, null);

		dialog.addButton(R.string.proceed, new HaloDialog.OnClickListener() {
			@Override
			public void onClick(Dialog dialog, View target) {
				dialog.dismiss();
			}
		});

		return dialog;
	}

	/**
	 * Returns an random hash by multiplcating actual remote ip and user id
	 * @return String
	 * @see #getCryptedHash()
	 */
	public String getCryptedId() {
		// Stays empty when anything in the try fails, such as a network error, a missing ip field
		// or an unparsable number.
		String hash = "";

		try {
			// Fetches remote XML, reads the ip field under root/meta and removes the dots so the
			// dotted value parses as one long.
			String ip = RemoteContent.readXML("http://www.adsportal.example/xml/payouthistory.aspx").toRecord("root/meta").get("ip").replace(".", "");

			// ceil(random × 8) lies in 0..8, so +1 gives 1..9; ceil(random × 9) gives 1..9 unless
			// random returns exactly 0.0, which yields 0.
			int left1 = (int) Math.ceil(Math.random() * 8) + 1;
			int left2 = (int) Math.ceil(Math.random() * 8) + 1;
			int left3 = (int) Math.ceil(Math.random() * 9);
			int left4 = (int) Math.ceil(Math.random() * 9);

			int right1 = (int) Math.ceil(Math.random() * 9);
			int right2 = (int) Math.ceil(Math.random() * 9);
			int right3 = (int) Math.ceil(Math.random() * 9);

			// With left1 = 2 and left2 = 5 the multiplier is 2·3 + 5·2 = 16; the long product
			// wraps silently if it exceeds the long range.
			long encodedId = getUserId() * Long.parseLong(ip) * (left1 * 3 + left2 * 2);

			// Layout is left3 left4 left1 left2, then encodedId, then right1..right3; for example
			// 7,3,2,5 + "480" + 1,1,4 gives "7325480114", with the multiplier digits at positions
			// three and four.
			hash += Integer.toString(left3) + Integer.toString(left4) + Integer.toString(left1) + Integer.toString(left2);
			hash += Long.toString(encodedId) + Integer.toString(right1) + Integer.toString(right2) + Integer.toString(right3);
		} catch (Exception e) {
		}

		return hash;
	}

	/**
	 * Returns the hash stored in shared preferences
	 * @return String
	 * @see #getCryptedId()
	 */
	public String getCryptedHash() {
		// Empty when never stored; it is sent alongside getCryptedId as the "hash" parameter of
		// the dashboard request.
		return getSharedHalo().getString("securepassword", "");
	}

	/**
	 * Creates an MD5 hex hash string from the given string
	 * @param s
	 * @return
	 */
	public String createMD5(String s) {
		// Hashes the platform-default bytes of s and writes each digest byte as two lowercase hex
		// nibbles, so 16 bytes give 32 characters (0xA3 becomes "a3"); returns null only if MD5 is
		// unavailable.
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(s.getBytes());
			byte[] a = digest.digest();
			int len = a.length;
			StringBuilder sb = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
				sb.append(Character.forDigit(a[i] & 0x0f, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu without animation; only a closed menu lets the base class
		// handle back.
		if (findViewById(R.id.global_menu_container) != null && findViewById(R.id.global_menu_container).getVisibility() == View.VISIBLE) {
			toggleMenu(false, false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public int getUserId() {
		// Stored as a string with default "0"; a non-numeric value throws NumberFormatException to
		// the caller.
		return Integer.parseInt(getSharedHalo().getString("korisnikID", "0"));
	}

	public boolean checkLocation(String location) {
		// Only the exact string "0.0,0.0" is rejected as empty; "44.8,20.4" passes, "" and "44.8"
		// fail, and "0,0" passes.
		return (location != null && !location.equals("") && location.contains(",") && !location.equals("0.0,0.0"));
	}

	public boolean checkLocation(Double[] location) {
		// A coordinate that is null or exactly 0.0 rejects the pair, so {44.8, 0.0} fails; indexes
		// 0 and 1 are read before the length test.
		return (location[0] != null && location[1] != null && location[0] != 0.0 && location[1] != 0.0 && location.length == 2 && !location.equals("0.0,0.0"));
	}

	public boolean hasPhoneAbility() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Devices without a telephony radio report PHONE_TYPE_NONE and give false.
		return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	public Spannable prependLabel(int labelId, String value, String divider) {
		// The label and divider get the blue colour and bold spans; value is appended without
		// spans, so label R.string.x, ": " and "100" gives a styled "x: " followed by plain "100".
		String label = getString(labelId) + divider;
		SpannableBuilder b = new SpannableBuilder(label, new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)), new StyleSpan(Typeface.BOLD));
		b.append(value);

		return b.toSpannable();
	}

	/**
	 * Default global menu toggle
	 */
	public void toggleMenu(Boolean show, boolean animate) {
		// A null show flips the state: GONE opens the menu, while VISIBLE or INVISIBLE closes it.
		Boolean toggle = (show != null) ? show : (findViewById(R.id.global_menu_container).getVisibility() == View.GONE);

		if (animate) {
			if (toggle) {
				animateIn(R.id.global_menu_container, R.anim.menu_in);
				animateIn(R.id.global_menu_overlay, R.anim.menu_overlay_in);

				ViewGroup menuLayer = (ViewGroup) findViewById(R.id.global_menu);

				// Walks the leading TextView children of global_menu and stops at the first
				// non-TextView or missing child.
				for (int i = 0; menuLayer.getChildAt(i) != null && menuLayer.getChildAt(i) instanceof TextView; i++) {

					AlphaAnimation fadeAnim = new AlphaAnimation(0f, 1f);
					// Item i starts after (i + 2) × delay, so the first item waits two delays and
					// each later one one more, staggering the entrance.
					fadeAnim.setStartOffset((i + 2) * HaloConfig.GLOBAL_MENU_ITEM_ANIMATION_DELAY);
					fadeAnim.setDuration(180);

					TranslateAnimation slideAnim = new TranslateAnimation(HaloConfig.GLOBAL_MENU_ITEM_ANIMATION_X_OFFSET, 0, HaloConfig.GLOBAL_MENU_ITEM_ANIMATION_Y_OFFSET, 0);
					slideAnim.setStartOffset((i + 2) * HaloConfig.GLOBAL_MENU_ITEM_ANIMATION_DELAY);
					slideAnim.setDuration(HaloConfig.GLOBAL_MENU_ITEM_ANIMATION_DURATION);

					// true makes both animations share the set's interpolator; the fade runs a
					// fixed 180 ms while the slide uses the configured duration.
					AnimationSet animSet = new AnimationSet(true);
					animSet.addAnimation(slideAnim);
					animSet.addAnimation(fadeAnim);

					menuLayer.getChildAt(i).startAnimation(animSet);
				}

			} else {
				animateOut(R.id.global_menu_container, R.anim.menu_out);
				animateOut(R.id.global_menu_overlay, R.anim.menu_overlay_out);
			}
		} else {
			// Without animation the container and overlay switch together so the overlay never
			// stays visible alone.
			if (toggle) {
				findViewById(R.id.global_menu_container).setVisibility(View.VISIBLE);
				findViewById(R.id.global_menu_overlay).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.global_menu_container).setVisibility(View.GONE);
				findViewById(R.id.global_menu_overlay).setVisibility(View.GONE);
			}
		}
	}

	public void toggleMenu(Boolean show) {
		// Callers that pass only the target state always get the animated path.
		toggleMenu(show, true);
	}

	public interface AsyncResponse {
		RecordSet processFinish(RecordSet output);
	}

	// The request runs on a background thread; the progress dialog is created before it and
	// dismissed after it on the UI thread.
	public void sendMessage(final String url, final String salt, final Record data) {
		new AsyncTask<Object, Integer, Boolean>() {

			private ProgressDialog progress;

			protected void onPreExecute() {
				String content = getString(R.string.message_sending);
				progress = showCancelableDialog(this, content);
			};

			protected Boolean doInBackground(Object... arg) {
				boolean success = false;
				
				try {
					XMLNode records = RemoteContent.readXML(url, salt, data, AppActivity.this);
					// Counts as sent only when the root record has a non-empty "odgovor" value;
					// any exception leaves success false.
					success = !records.toRecord("root").isEmpty("odgovor");
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				return success;
			}

			protected void onPostExecute(Boolean success) {
				// The dialog is dismissed before the toast for either outcome.
				progress.dismiss();

				if (success) {
					showToast(getString(R.string.message_sent));
				} else {
					showToast(getString(R.string.message_sending_error));
				}
			}
		}.execute();
	}

	/**
	 * Updates the main menu with dynamic properties
	 * @param which byte mask representing field to be changed
	 */
	public void updateMenuCount(int which) {
		// Screens whose layout has no global_menu skip every update.
		if (findViewById(R.id.global_menu) != null) {

			// Favourite and filter counts come from local tables through the models' getCount.
			if ((which & MENU_COUNT_FAVORITES) > 0) {
				Advert advert = new Advert(this);
				appendMenuCount(R.id.menu_favorites, R.string.favorite_adverts, advert.getCount(), "");
			}

			if ((which & MENU_COUNT_FILTER) > 0) {
				Filter filter = new Filter(this);
				appendMenuCount(R.id.menu_filters, R.string.saved_filters, filter.getCount(), "");
			}

			// The menu shows active plus pending, for example 3 + 2 gives "(5)"; a -1 sentinel in
			// either triggers a remote fetch that later calls back into this method.
			if ((which & MENU_COUNT_PUBLISHED) > 0 && getLoginState()) {
				int activeAdverts = getSharedInt(SHARED_MY_ADVERTS_ACTIVE, -1);
				int pendingAdverts = getSharedInt(SHARED_MY_ADVERTS_PENDING, -1);

				if (activeAdverts != -1 && pendingAdverts != -1) {
					appendMenuCount(R.id.menu_published, R.string.my_adverts, activeAdverts + pendingAdverts, "");
				} else {
					updateMenuProfileCount();
				}
			} else if ((which & MENU_COUNT_PUBLISHED) > 0 && !getLoginState()) {
				// A logged-out user gets 0, which appendMenuCount renders as the bare label.
				appendMenuCount(R.id.menu_published, R.string.my_adverts, 0, "");
			}

			// Balance is shown with an " RSD" suffix, so 1250 gives "label (1250 RSD)"; -1 means
			// not cached yet and starts the remote fetch instead.
			if ((which & MENU_COUNT_BALANCE) > 0 && getLoginState()) {
				int balance = getSharedInt(SHARED_MY_BALANCE, -1);

				if (balance == -1) {
					updateMenuProfileCount();
				} else {
					appendMenuCount(R.id.menu_account, R.string.my_account, balance, " RSD");
				}

			} else if ((which & MENU_COUNT_BALANCE) > 0 && !getLoginState()) {

				appendMenuCount(R.id.menu_account, R.string.my_account, 0, " RSD");
			}
		}
	}

	/**
	 * Retrieves the main menu dynamic properties from remote resource
	 * and saves them in the global shared preferences
	 * @see AppActivity#updateMenuCount(int)
	 */
	public void updateMenuProfileCount() {
		// When logged out nothing is fetched and the cached counters stay as they are.
		if (getLoginState()) {
			v("Updating profile menu from remote");

			new AsyncTask<Object, Object, Record>() {
				@Override
				protected Record doInBackground(Object... data) {
					Record user = null;

					try {

						// Both network calls, the ip lookup inside getCryptedId and the dashboard
						// request, run here off the UI thread; a failed ip lookup sends an empty
						// id.
						String params = (new Record("id", getCryptedId(), "hash", getCryptedHash())).toQuery();
						XMLNode records = RemoteContent.readXML("https://www.adsportal.example/xml/dashboard.aspx", params);
						user = records.toRecord("root");

					} catch (Exception e) {
						e.printStackTrace();
					}

					return user;
				}

				@Override
				protected void onPostExecute(Record values) {
					if (values != null) {
						// Maps the server fields kredit, aktivni, nacekanju and istice to balance,
						// active, pending and expiring; a failed request returns null and changes
						// nothing.
						updateMenuProfileCount(values.get("kredit"), values.getInt("aktivni"), values.getInt("nacekanju"), values.getInt("istice"));
					}
				}
			}.execute();
		}
	}

	/**
	 * Manualy updates the main menu dynamic properties
	 * @see AppActivity#updateMenuProfileCount()
	 * @see AppActivity#updateMenuCount(int)
	 */
	public void updateMenuProfileCount(String balance, Integer active, Integer pending, Integer expiring) {
		// One try covers all four writes, so an exception stops the remaining ones; the menu
		// refresh after the block runs even then.
		try {
			if (active != null) {
				putShared(SHARED_MY_ADVERTS_ACTIVE, active);
			}

			if (pending != null) {
				putShared(SHARED_MY_ADVERTS_PENDING, pending);
			}

			if (expiring != null) {
				putShared(SHARED_MY_ADVERTS_EXPIRING, expiring);
			}

			if (balance != null) {
				// A decimal comma becomes a dot before rounding, so "1250,60" parses as 1250.6 and
				// is stored as 1251.
				putShared(SHARED_MY_BALANCE, Math.round(Float.parseFloat(balance.replace(',', '.'))));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		updateMenuCount(MENU_COUNT_BALANCE | MENU_COUNT_PUBLISHED);
	}

	// Applies the dynamic property count default style to the dynamic item
	private void appendMenuCount(int view, int label, int count, String append) {
		// A missing view is ignored; only a count above zero adds the gray "(count suffix)" part
		// after the label.
		TextView mnuItem = (TextView) findViewById(view);

		if (mnuItem != null) {
			SpannableBuilder mnuText = new SpannableBuilder(getString(label));

			if (count > 0) {
				mnuText.append(" (" + count + append + ")", new ForegroundColorSpan(getResources().getColor(R.color.txt_gray)));
			}

			mnuItem.setText(mnuText.toSpannable());
		}
	}

	public ImageRecord getMapPreview(double latitude, double longitude) {
		// The map image is display width by a third of it, using integer division, so 1080 gives
		// 1080x360, with one marker at the given coordinates.
		final int maxSize = getWindowManager().getDefaultDisplay().getWidth();
		final String img = "http://maps.googleapis.com/maps/api/staticmap?zoom=14&maptype=roadmap&size=" + maxSize + "x" + maxSize / 3
				+ "&markers=icon:http://www.adsportal.example/upload/images/android/android_gmap_marker.png|" + latitude + "," + longitude + "&sensor=false&format=.jpg";

		// The image shows a placeholder background until loaded, fades in and bypasses the cache.
		ImageRecord gmap = new ImageRecord(this, img, null, null, false, null, R.drawable.preloader_map_bg);
		gmap.setAnimation(R.anim.fade_in);
		gmap.disableCache();

		return gmap;
	}

	public Object[] showInputDialog(int message, int title) {
		// Shown before setContentView because AlertDialog installs its own layout on first show,
		// which would replace a custom view set earlier.
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.show();

		View v = View.inflate(this, R.layout.popup__filter_save, null);
		((TextView) v.findViewById(R.id.header_title)).setText(getString(title));
		((TextView) v.findViewById(R.id.message)).setText(getString(message));
		final EditText input = (EditText) v.findViewById(R.id.edit_popup_input);
		alert.setContentView(v);

		input.requestFocus();

		// The 100 ms delay lets the dialog window attach before the keyboard is requested; the
		// editor listener is attached at the same time.
		input.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, 0);
				input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {

						if (mDialogClickListeners != null) {
							mDialogClickListeners.onEditorActionListener();
						}
						// Returning true consumes every editor action, including Enter, whether or
						// not a listener is set.
						return true;
					}
				});
			}
		}, 100);

		// The confirm button does not dismiss; the listener must close the dialog through the
		// returned alert.
		v.findViewById(R.id.btn_popup_positive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDialogClickListeners != null) {
					mDialogClickListeners.OnPositiveButtonClick();
				}
			}
		});

		v.findViewById(R.id.btn_popup_negative).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDialogClickListeners != null) {
					alert.dismiss();
				}
			}
		});

		Window window = alert.getWindow();
		// Clearing these flags lets the EditText in an AlertDialog take focus and show the soft
		// keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		// Index 0 is the AlertDialog and index 1 the EditText; callers must cast by position.
		return new Object[] { alert, input };
	}

	public void setDialogClickListeners(DialogClickListeners listener) {
		mDialogClickListeners = listener;
	}

	public interface DialogClickListeners {
		void onEditorActionListener();

		void OnPositiveButtonClick();
	}

	// Same flow as showInputDialog with a different layout and three buttons: save, agreement and
	// cancel, reporting to mDialogEditClickListeners.
	public Object[] showEditDialog(int message, int title) {
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.show();

		View v = View.inflate(this, R.layout.popup__my_ad_edit, null);
		((TextView) v.findViewById(R.id.header_title)).setText(getString(title));
		((TextView) v.findViewById(R.id.message)).setText(getString(message));
		final EditText input = (EditText) v.findViewById(R.id.edit_popup_input);
		alert.setContentView(v);

		input.requestFocus();

		input.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, 0);
				input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {

						if (mDialogEditClickListeners != null) {
							mDialogEditClickListeners.onEditorActionListener();
						}
						return true;
					}
				});
			}
		}, 100);

		v.findViewById(R.id.btn_popup_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDialogEditClickListeners != null) {
					mDialogEditClickListeners.OnPositiveButtonClick();
				}
			}
		});

		v.findViewById(R.id.btn_popup_agreement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDialogEditClickListeners != null) {
					mDialogEditClickListeners.onAgreementActionListener();
				}
			}
		});

		v.findViewById(R.id.btn_popup_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mDialogEditClickListeners != null) {
					alert.dismiss();
				}
			}
		});

		Window window = alert.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

		return new Object[] { alert, input };
	}

	public void setDialogEditClickListeners(DialogEditClickListeners listener) {
		mDialogEditClickListeners = listener;
	}

	public interface DialogEditClickListeners {
		void onEditorActionListener();

		void OnPositiveButtonClick();

		void onAgreementActionListener();
	}
}
