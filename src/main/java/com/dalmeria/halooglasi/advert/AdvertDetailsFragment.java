/*
 * Loads one advert as a Record and shows it. The record comes from local storage through
 * Advert.read, or from a remote XML service when it is not saved locally. readAdvert runs an
 * AsyncTask whose background step reports its outcome through the three progress codes, handled on
 * the UI thread. onPostExecute then adds images, spannables and formatted strings to the record
 * and binds it to the layout. The same step wires the favorite, map, email, phone, gallery and
 * swipe controls, plus owner-only options that lead to the extend, edit and delete dialogs, each
 * ending in Advert.executeAction. mFavorite is shared between the progress handler and the
 * favorite button.
 */
package com.dalmeria.halooglasi.advert;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.GalleryActivity;
import com.dalmeria.halooglasi.HaloDialog;
import com.dalmeria.halooglasi.PreloaderFragment;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.TryAgainListener;
import com.dalmeria.halooglasi.local.LocalActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.view.OnSwipeListener;

/**
 * Fragment for showing Details view of specified ad.
 */
public class AdvertDetailsFragment extends PreloaderFragment  {

    /**
     * Codes sent through publishProgress in doInBackground and matched in onProgressUpdate; only
     * these three values are ever published.
     */
    public static final Integer NETWORK_ERROR = -1,
                                NO_NETWORK = 0,
                                FAVORITE = 1;

    /**
     * Id of the advert to show. It is stored by set() and loaded on first resume only when
     * non-null. The gallery click handlers also read it as the gallery's advert id.
     */
    Integer mAdvertId;
    /**
     * Becomes true when the advert was found locally. The FAVORITE progress update is posted
     * before onPostExecute runs on the UI thread, so the favorite icon sees this value. The
     * favorite button flips it on each click.
     */
    boolean mFavorite = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The preloader view is then appended on top so that
        // showPreloader and hidePreloader can cover or reveal the layout.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.advert__details_frag, null);
        view.addView(buildPreloader(inflater));
        return view;
    }

    @Override
    protected void onFirstResume() {
        super.onFirstResume();

        // Automatic loading happens only when set() supplied an id before the first resume;
        // otherwise the fragment keeps showing its preloader.
        if(mAdvertId != null) {
            readAdvert(mAdvertId);
        }
    }

    /**
     * Stores the id without loading. It must be called before the fragment first resumes to take
     * effect there, or followed by readAdvert.
     */
    public void set(Integer id) {
        mAdvertId = id;
    }

    /**
     * Registers a retry handler, shows the preloader, then starts the load. Both the retry handler
     * and the task capture the same id.
     */
    public void readAdvert(Integer id) {
        setTryAgainListener(new TryAgainListener() {
            public void tryAgain() {
                // Retry reloads only when a connection exists. Otherwise it shows a toast and
                // leaves the current preloader or error state as it is.
                if(!Global.hasNetworkConnection()) {
                    context.showToast(R.string.network_not_available);
                }
                else {
                    readAdvert(id);
                }
            }
        });
        showPreloader("Čitanje podataka oglasa");

        // Builds the query for the remote request, holding the single key adid.
        final Record searchParams = new Record("adid", id);

        new AsyncTask<Object, Integer, Record>() {

            @Override
            protected Record doInBackground(Object... params) {
                Record mAdvert = null;

                try {
                    // The local store is checked first. A non-null result means the advert was
                    // saved as a favorite and needs no network.
                    mAdvert = new Advert(context).read(id);

                    // Null from the local read means the advert is not stored. A remote read is
                    // attempted only with a connection; without one, NO_NETWORK is published and
                    // null is returned.
                    if(mAdvert == null) {
                        // Not saved locally, download it
                        if(Global.hasNetworkConnection()) {
                            mAdvert = RemoteContent
                                    .readXML("http://ads.example/xml/addetails.aspx?" + searchParams.toQuery())
                                    .toRecord("root/oglas");
                        }
                        else publishProgress(NO_NETWORK);
                    }
                    // Saved locally, so it is a favorite
                    else {
                        // Published instead of setting mFavorite directly, because this method
                        // runs off the UI thread.
                        publishProgress(FAVORITE);
                    }

                } catch (Exception e) {
                    // Any exception, from the local read or the remote one, publishes
                    // NETWORK_ERROR. mAdvert is still null at that point, so onPostExecute shows
                    // nothing and the error view stays up.
                    publishProgress(NETWORK_ERROR);
                    e.printStackTrace();
                }
                return mAdvert;
            }

            @Override protected void onProgressUpdate(Integer... i) {

                // Runs on the UI thread for each publishProgress call. Only the first element is
                // read, since exactly one code is passed per call.
                if(i[0] == NETWORK_ERROR) showNetworkError();
                else if(i[0] == FAVORITE) {
                    mFavorite = true;
                }
                else if(i[0] == NO_NETWORK) {
                    showNoNetwork();
                }
            }

            @SuppressLint("DefaultLocale")
            @Override protected void onPostExecute(final Record result) {
                try {
                    // A null result leaves the preloader or error view in place. All the work
                    // below happens only for a loaded advert.
                    if(result != null) {
                        // A ViewStub can be inflated only once. A second successful load into the
                        // same view finds no stub, and the outer catch swallows the resulting
                        // exception.
                        final View advert = ((ViewStub)getView().findViewById(R.id.stub_advert)).inflate();
                        hidePreloader();

                        // Original advert
                        result.put("id", id);
                        // The copy is taken after the id is added but before any display-only
                        // values (image, spannables, formatted dates). The favorite button
                        // therefore saves plain data.
                        final Record originalAdvert = (Record)result.clone();

                        // A thumbnail is set up only when the first image URL is non-empty. It is
                        // 100x100 with no_photo as the fallback and is bound later by
                        // applyRecordOnLayout.
                        if(!result.get("urlSlike1").equals("")) {
                            // Display slika
                            ImageRecord image = new ImageRecord(context, result.get("urlSlike1"), 100, 100, true, "1", R.drawable.no_photo);
                            image.setAnimation(AnimationUtils.loadAnimation(context, R.anim.image_list));
                            result.put("image", image);
                        }

                        // Atributi and ukratko
                        if( result.getRecord("atributi") != null &&
                            result.getRecord("atributi").getRecordSet("atribut") != null) {

                            // Packs the attribute record set into the single ukratko value and
                            // strips HTML from it. This runs only when both the atributi record
                            // and its atribut set exist.
                            result.put("ukratko", Advert.packAttributes(result.getRecord("atributi").getRecordSet("atribut")));
                            result.removeHTML("ukratko");
                        }
                        // The copy gets the plain-text ukratko here, before the next step replaces
                        // it in result with a spannable.
                        originalAdvert.put("ukratko", result.get("ukratko"));

                        // For non-empty text, the value becomes a blue "description" heading, a
                        // newline, then the text; for example "Abc" becomes heading + "\nAbc". An
                        // empty value is left as is.
                        if(!result.get("ukratko").equals("")) {
                            SpannableBuilder ukratko = new SpannableBuilder();
                            ukratko.append(context.getString(R.string.description), new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
                            ukratko.append("\n" + result.get("ukratko"));
                            result.put("ukratko", ukratko.toSpannable());
                        }

                        // Same heading-plus-newline treatment for tekst, using the "additional
                        // description" heading.
                        if(!result.get("tekst").equals("")) {
                            SpannableBuilder tekst = new SpannableBuilder();
                            tekst.append(context.getString(R.string.additional_description), new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
                            tekst.append("\n" + result.get("tekst"));
                            result.put("tekst", tekst.toSpannable());
                        }

                        // Datum
                        result.formatDate("datumObjave", "dd. MM. yyyy. | HH:mm");
                        // A formatted date that starts with "01. 01. 0001." gets the
                        // not-yet-published text. Any other date is prefixed with the published
                        // label.
                        result.put("datumObjave", !result.get("datumObjave").matches("^01\\. 01\\. 0001\\..*")
                                                    ? "Objavljen: " + result.get("datumObjave")
                                                    : "Oglas još nije objavljen");

                        // Button "Favorites"
                        ImageView btnFavorite = (ImageView) advert.findViewById(R.id.btn_favorites);
                        // The icon starts active only when the advert came from local storage.
                        // Otherwise the layout's default icon stays.
                        if(mFavorite) btnFavorite.setImageResource(R.drawable.btn_ic_fav_active);
                        btnFavorite.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View button) {

                                // Toggles between deleting by id and saving the clean copy. Both
                                // paths refresh the Favorites action of LocalActivity. The flag
                                // flips after the branch so the next click does the opposite, and
                                // the favorites menu count is refreshed each time.
                                if(mFavorite) {
                                    new Advert(context).delete(id);
                                    ((ImageView) button).setImageResource(R.drawable.btn_ic_fav_inactive);
                                    context.revalidateAction(LocalActivity.class, "Favorites");
                                }
                                else {
                                    new Advert(context).saveAdvert(originalAdvert);
                                    ((ImageView) button).setImageResource(R.drawable.btn_ic_fav_active);
                                    context.revalidateAction(LocalActivity.class, "Favorites");
                                }
                                mFavorite = !mFavorite;
                                context.updateMenuCount(AppActivity.MENU_COUNT_FAVORITES);
                            }
                        });

                        // Map
                        final View map = advert.findViewById(R.id.map_wrapper);
                        Button btnMap = (Button) advert.findViewById(R.id.btn_map);

                        // gps is expected as two comma-separated numbers. For example "A,B" yields
                        // "geo:A,B?z=18&q=A,B(" + naslov + ")", which opens at zoom 18 with a
                        // labelled pin.
                        if(!result.get("gps").equals("")) {
                            // Catches a value without a comma (index out of range) and unparsable
                            // numbers. A parse failure happens after the map button is already
                            // shown and wired, while the preview wrapper stays hidden.
                            try {
                                String [] sp = result.get("gps").split(",");
                                final String uri = "geo:" + sp[0] + "," + sp[1] + "?z=18&q=" + sp[0] + "," + sp[1] + "(" + result.get("naslov") + ")";

                                btnMap.setVisibility(View.VISIBLE);
                                btnMap.setOnClickListener(showMap(uri));

                                // Fetches a static preview for the coordinates. The loading
                                // indicator is hidden on both success and error, so it never stays
                                // visible once loading ends.
                                ImageRecord mapPreview = context.getMapPreview(Float.parseFloat(sp[0]), Float.parseFloat(sp[1]));
                                mapPreview.showImage((ImageView) advert.findViewById(R.id.map));
                                mapPreview.setOnLoadingCompleteListener(new TaskListener<Boolean>() {
                                    public void onSuccess(Boolean result) {
                                        advert.findViewById(R.id.map_loading).setVisibility(View.GONE);
                                    }
                                    public void onError(int error) {
                                        advert.findViewById(R.id.map_loading).setVisibility(View.GONE);
                                    }
                                });

                                // The preview wrapper opens the same geo URI as the button.
                                map.setVisibility(View.VISIBLE);
                                map.setOnClickListener(showMap(uri));

                            } catch(Exception e) { e.printStackTrace(); }
                        }

                        // Email
                        Button btnEmail = (Button) advert.findViewById(R.id.btn_email);

                        // The contact button appears only when the advert has a non-empty email.
                        if(!result.get("kontakt_mail").equals("")) {
                            btnEmail.setVisibility(View.VISIBLE);
                            btnEmail.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {

                                    // The dialog's ready callback prefills name, email and phone
                                    // from the values saved by the last successful submit,
                                    // defaulting to empty.
                                    final HaloDialog contactDialog = new HaloDialog(context, R.string.contact, R.layout.advert__contact, true, true,
                                            new HaloDialog.OnReadyListener() {
                                                public void onReady(Dialog dialog, View content) {
                                                    // Prefill inputs with saved contact data
                                                    ((EditText)dialog.findViewById(R.id.edit_name)).setText(context.getSharedString("my_name", ""));
                                                    ((EditText)dialog.findViewById(R.id.edit_email)).setText(context.getSharedString("my_email", ""));
                                                    ((EditText)dialog.findViewById(R.id.edit_phone)).setText(context.getSharedString("my_phone", ""));
                                                }
                                            });
                                    contactDialog.addButton(R.string.submit, new HaloDialog.OnClickListener() {
                                        public void onClick(Dialog dialog, View button) {

                                            String editName = ((EditText)dialog.findViewById(R.id.edit_name)).getText().toString();
                                            String editEmail = ((EditText)dialog.findViewById(R.id.edit_email)).getText().toString();
                                            String editPhone = ((EditText)dialog.findViewById(R.id.edit_phone)).getText().toString();
                                            String editMessage = ((EditText)dialog.findViewById(R.id.edit_message)).getText().toString();

                                            // Checks run in order: name, phone, email present,
                                            // email format, message. The first failure shows a
                                            // toast and keeps the dialog open with its input
                                            // intact.
                                            if(editName.trim().equals(""))
                                                context.showToast(R.string.please_enter_your_name);
                                            else if(editPhone.trim().equals(""))
                                                context.showToast(R.string.please_enter_your_phone_number);
                                            else if(editEmail.trim().equals(""))
                                                context.showToast(R.string.please_enter_your_email_address);
                                            else if(!Patterns.EMAIL_ADDRESS.matcher(editEmail).matches())
                                                context.showToast(R.string.supplied_email_address_doesnt_seems_to_be_valid);
                                            else if(editMessage.trim().equals(""))
                                                context.showToast(R.string.please_enter_the_message);
                                            else {
                                                // Contact data is stored before sending, so it is
                                                // prefilled next time even if the send fails.
                                                context.putShared("my_name", editName);
                                                context.putShared("my_email", editEmail);
                                                context.putShared("my_phone", editPhone);

                                                // Sends the form off the UI thread through
                                                // RemoteAsyncTask, which routes outcomes to
                                                // onSuccess or to the network error callbacks below.
                                                new RemoteAsyncTask<Record, Record>() {

                                                    private ProgressDialog progress;

                                                    @Override protected void onPreExecute() {
                                                        // The progress dialog is cancelable and tied to this
                                                        // task through getTask().
                                                        progress = context.showCancelableDialog(getTask(), getActivity().getString(R.string.message_is_sending_please_wait___));
                                                    }

                                                    @Override protected Record doInBackground(Record... params) throws Exception {

                                                        // Here result is the outer advert record, whose id
                                                        // was added earlier. A true odgovor in the response
                                                        // root becomes a response record; anything else
                                                        // returns null.
                                                        return RemoteContent.readXML(
                                                                "https://ads.example/xml/contact.aspx",
                                                                new Record("adid", result.getInt("id"), "name", editName, "email", editEmail, "telefon", editPhone, "poruka", editMessage).toQuery()
                                                        ).toRecord("root").getBool("odgovor")
                                                                ? new Record("response", true)
                                                                : null;
                                                    }

                                                    // Only success closes the contact dialog. The error
                                                    // callbacks dismiss just the progress dialog, so the
                                                    // user can retry with the same text.
                                                    @Override protected void onSuccess(Record result) {
                                                        progress.dismiss();
                                                        contactDialog.getDialog().dismiss();
                                                        context.showMessage(R.string.contact, R.string.your_message_has_been_sent);
                                                    }

                                                    // Cancelling does nothing extra.
                                                    @Override protected void onCancelled() { }

                                                    @Override protected void onError_NoActiveNetwork() {
                                                        progress.dismiss();
                                                        context.showMessage(R.string.error, R.string.network_not_available);
                                                    }

                                                    @Override protected void onError_NetworkTimeout() {
                                                        progress.dismiss();
                                                        context.showMessage(R.string.error, R.string.network_error);
                                                    }

                                                    @Override protected void onError_NetworkError() {
                                                        progress.dismiss();
                                                        context.showMessage(R.string.error, R.string.network_error);
                                                    }

                                                }.execute(new Record("ASd", "yes"));
                                            }
                                        }
                                    });


                                    // Focuses the name field. The keyboard request is deferred 100
                                    // ms so it runs after the dialog window is up.
                                    final EditText input = (EditText)contactDialog.getDialog().findViewById(R.id.edit_name);
                                    input.requestFocus();
                                    input.postDelayed(new Runnable() {
                                        public void run() {
                                            InputMethodManager keyboard = (InputMethodManager)
                                                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            keyboard.showSoftInput(input, 0);
                                        }
                                    }, 100);

                                    // Resize mode lets the keyboard shrink the dialog. Clearing
                                    // both flags lets the dialog window take focus and keyboard
                                    // input.
                                    contactDialog.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                    contactDialog.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                }
                            });
                        }

                        // Phone
                        Button btnPhone = (Button) advert.findViewById(R.id.btn_phone);
                        // The phone button appears only when a contact number exists.
                        if(!result.get("kontakt_telefon").equals("")) {
                            btnPhone.setVisibility(View.VISIBLE);
                            btnPhone.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {
                                    // Strips every non-digit before dialing; for example "+1 (2)
                                    // 3-4" dials "1234", dropping the plus sign.
                                    context.triggerIntent(Intent.ACTION_DIAL, "tel:" + result.get("kontakt_telefon").replaceAll("[^0-9]", ""));
                                }
                            });
                        }

                        // Gallery
                        if(!result.get("brojSlika").equals("0")) {
                            // A count of "0" skips the gallery. Otherwise the count is parsed and
                            // replaced by display text, for example 3 becomes "3 " + the
                            // photographs string.
                            final int size = result.getInt("brojSlika");
                            result.put("brojSlika", size + " " + context.getString(R.string.photographs));
                            SpannableBuilder gallery = new SpannableBuilder();
                            gallery.append(context.getString(R.string.gallery) + ": ", new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
                            gallery.append(result.get("brojSlika"));
                            result.put("gallery", gallery.toSpannable());

                            LinearLayout galleryWrapper = (LinearLayout) advert.findViewById(R.id.gallery);
                            // Walks urlSlike1 through urlSlikeN and skips empty URLs. Each kept
                            // image gets a 90x90 thumbnail with 5 px right padding.
                            for(int i=1; i<=size; i++) {
                                String imageUrl = result.get("urlSlike"+i);
                                if(!imageUrl.equals("")) {
                                    ImageView item = new ImageView(context);
                                    item.setPadding(0, 0, 5, 0);
                                    galleryWrapper.addView(item);

                                    // Gallery positions are zero-based, so urlSlike2 opens the
                                    // gallery at index 1. Opening it requires a connection.
                                    final int position = i - 1;
                                    item.setOnClickListener(new OnClickListener() {
                                        public void onClick(View v) {
                                            if(Global.hasNetworkConnection()) {
                                                context.triggerAction(GalleryActivity.class, "Index", mAdvertId, position);
                                            }
                                            else {
                                                context.showToast(R.string.network_required);
                                            }
                                        }
                                    });

                                    ImageRecord image = new ImageRecord(context, imageUrl, 90, 90, true, "1", R.drawable.no_photo);
                                    image.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
                                    image.showImage(item);
                                }
                            }

                            // Also makes the main advert image open the gallery at its first
                            // picture.
                            galleryListeners(mAdvertId, 0);

                            advert.findViewById(R.id.gallery_wrapper).setVisibility(View.VISIBLE);
                        }
                        // Cleared in every case. The count text set above survives only inside the
                        // gallery spannable.
                        result.put("brojSlika", "");

                        // Options box
                        boolean isOwner = result.getInt("oglasivac_id") == context.getUserId();

                        if(isOwner) {
                            result.formatDate("istice", "dd.MM.yyyy.");
                            // For owners, an expiry date that formats to "01.01.0001." gives an
                            // empty string; any other date gets the expiry label.
                            result.put("expires", !result.get("istice").equals("01.01.0001.")
                                    ? "Ističe: " + result.get("istice")
                                    : "");
                        }
                        // Binds every value put into the record onto the inflated layout. All puts
                        // above must come before this call to appear. Owner options are set
                        // afterwards so their visibility changes are not overridden.
                        context.applyRecordOnLayout(result, advert);

                        if(isOwner) {
                            handleOwnerOptions(result);
                        }

                        // Implementing swipe
                        getView().findViewById(R.id.adDetailsWrapper).setOnTouchListener(new OnSwipeListener(40, 40) {
                            public boolean onSwipeLeft() {
                                ((AdvertActivity)getActivity()).swipe(AdvertActivity.SWIPE_NEXT);
                                return true;
                            }

                            public boolean onSwipeRight() {
                                ((AdvertActivity)getActivity()).swipe(AdvertActivity.SWIPE_PREV);
                                return true;
                            }

                        });
                    }

                } catch(Exception e) {
                    // Any failure while building the view is printed and swallowed, which can
                    // leave the advert partly built.
                    e.printStackTrace();

                }
            }

        }.execute();
    }

    /**
     * Swaps the public options box for the owner box, then adjusts buttons by status. Statuses
     * other than the three handled keep the layout's default edit and extend visibility.
     */
    private void handleOwnerOptions(final Record advert) {
        getView().findViewById(R.id.options_owner).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.options_public).setVisibility(View.GONE);

        switch(advert.getInt("status")) {
            case Advert.STATUS_STOPPED:
                getView().findViewById(R.id.btn_edit).setVisibility(View.GONE);
                break;

            case Advert.STATUS_EXPIRED:
                getView().findViewById(R.id.btn_edit).setVisibility(View.GONE);
                getView().findViewById(R.id.btn_extend).setVisibility(View.VISIBLE);
                break;

            case Advert.STATUS_EXPIRING:
                getView().findViewById(R.id.btn_extend).setVisibility(View.VISIBLE);
                break;
        }

        // Click listeners are registered through the activity by view id. Each one forwards the
        // same advert record to its action.
        context.onClick(R.id.btn_extend, new OnClickListener() { public void onClick(View view) {
            executeExtend(advert);
        }});

        context.onClick(R.id.btn_edit, new OnClickListener() { public void onClick(View view) {
            executeEdit(advert, Advert.ACTION_EDIT);
        }});

        context.onClick(R.id.btn_delete, new OnClickListener() { public void onClick(View view) {
            executeDelete(advert);
        }});

        // Status
        ImageView imgStatus = (ImageView) getView().findViewById(R.id.img_status);

        // Only active, pending and expiring statuses get a status image; other statuses keep the
        // layout's default.
        switch(advert.getInt("status")) {
            case Advert.STATUS_ACTIVE:
                imgStatus.setImageResource(R.drawable.status_aktivan);
                break;

            case Advert.STATUS_PENDING:
                imgStatus.setImageResource(R.drawable.status_ceka);
                break;

            case Advert.STATUS_EXPIRING:
                imgStatus.setImageResource(R.drawable.status_istice);
                break;
        }
    }

    /**
     * Makes the main image open the advert's gallery at index 0, or show a toast when there is no
     * connection.
     */
    private void galleryListeners(final int mAdvertId, final int image_position) {
        context.onClick(R.id.img_advert, new OnClickListener() {

            public void onClick(View v) {
                if(Global.hasNetworkConnection()) {
                    context.triggerAction(GalleryActivity.class, "Index", mAdvertId, 0);
                } else {
                    context.showToast(R.string.network_required);
                }
            }
        });
    }

    private void executeExtend(final Record advert) {
        // Confirmation dialog. "No" only dismisses; "extend" sends ACTION_EXTEND with an empty
        // parameter record.
        HaloDialog extendConfirm = new HaloDialog(context, R.string.extend_advert, getString(R.string.extend_this_advert), true, false, null);

        extendConfirm.addButton(R.string.no, new HaloDialog.OnClickListener() {
            public void onClick(Dialog dialog, View button) {
                dialog.dismiss();
            }
        });

        extendConfirm.addButton(R.string.extend, new HaloDialog.OnClickListener() {

            public void onClick(Dialog dialog, View button) {
                Advert.executeAction(
                        getAppActivity(),
                        advert, Advert.ACTION_EXTEND, R.string.advert_has_been_extended, new Record()
                );
            }
        });
    }

    /**
     * showEditDialog returns a two-element array, the dialog first and the price field second. The
     * editor action and the positive button save a typed price, while the agreement action saves
     * with no price.
     */
    private void executeEdit(final Record advert, final int action) {
        Object[] components = context.showEditDialog(R.string.please_supply_a_new_price, R.string.change_ad);
        final AlertDialog alert = (AlertDialog)components[0];
        final EditText input = (EditText)components[1];

        context.setDialogEditClickListeners(new AppActivity.DialogEditClickListeners() {
            public void onEditorActionListener() {
                save(advert, action, false, input, alert);
            }
            public void onAgreementActionListener() {
                save(advert, action, true, input, alert);
            }
            public void OnPositiveButtonClick() {
                save(advert, action, false, input, alert);
            }
        });
    }
    /**
     * Sends the new price or the agreement choice. With byAgreement the typed text is ignored and
     * po_dogovoru "1" with an empty cena is sent.
     */
    private void save(Record advert, int action, boolean byAgreement, EditText input, AlertDialog alert) {
        String price = input.getText().toString();

        if(byAgreement) {
            Advert.executeAction(getAppActivity(), advert, action, R.string.advert_has_been_edited, new Record("po_dogovoru", "1", "cena", ""));
            alert.dismiss();
        }
        else {
            // A typed value such as "1500" is sent as cena "1500" with po_dogovoru "0" and no
            // numeric check. Empty input keeps the dialog open with a toast.
            if(!price.equals("")) {
                Advert.executeAction(getAppActivity(), advert, action, R.string.advert_has_been_edited, new Record("po_dogovoru", "0", "cena", price));
                alert.dismiss();
            }
            else {
                context.showToast("Molimo unesite cenu ili izaberite opciju 'Po dogovoru'");
            }
        }
    }

    private void executeDelete(final Record advert) {
        // The dialog is shown before setContentView because an AlertDialog installs its own
        // content when first shown, which would replace a view set earlier.
        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.show();

        View view = View.inflate(context, R.layout.popup__favorite_edit, null);
        ((TextView)view.findViewById(R.id.header_title)).setText(advert.get("naslov"));
        ((TextView)view.findViewById(R.id.message)).setText(getString(R.string.are_you_sure_you_want_to_delete_this_add_));
        alert.setContentView(view);

        view.findViewById(R.id.btn_popup_cancel).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        // Delete sends ACTION_DELETE with an empty parameter record. Cancel only dismisses the
        // popup.
        view.findViewById(R.id.btn_popup_delete).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Advert.executeAction(getAppActivity(),
                        advert, Advert.ACTION_DELETE, R.string.advert_has_been_deleted, new Record());
            }
        });
    }

    /**
     * One listener factory serves both the map button and the preview. A connection is checked at
     * click time, not when the listener is built.
     */
    private OnClickListener showMap(final String uri) {
        return new OnClickListener() {
            public void onClick(View v) {

                if(!Global.hasNetworkConnection()) {
                    context.showToast(R.string.network_required);
                }
                else {
                    context.triggerIntent(uri);
                }
            }
        };
    }

}
