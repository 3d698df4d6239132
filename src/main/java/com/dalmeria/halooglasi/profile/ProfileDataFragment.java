/*
 * Loads the user's profile from a remote XML endpoint, fills an edit form with it, and lets the
 * user save changes or set a new password. onFirstResume starts the fetch, and its success
 * callback hands the record to showResults. showResults stores the record and its type in fields,
 * chooses the firm or name section, and only then attaches the save and password listeners.
 * saveChanges reads those fields along with the form views, so it depends on showResults having
 * run first. Every request sends the activity's crypted id and hash.
 */
package com.dalmeria.halooglasi.profile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.halooglasi.HaloDialog;
import com.dalmeria.halooglasi.PreloaderFragment;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.TryAgainListener;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;

public class ProfileDataFragment extends PreloaderFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dashboard__edit_my_data_frag, null);
        // The preloader is added as the last child of the inflated layout, so it is drawn above
        // the form until hidePreloader is called.
        view.addView(buildPreloader(inflater));
        return view;
    }

    @Override
    protected void onFirstResume() {
        super.onFirstResume();
        // Retrying calls onFirstResume again, which repeats the super call and starts a brand-new
        // fetch task instead of re-running the old one.
        setTryAgainListener(new TryAgainListener() {
            @Override
            public void tryAgain() {
                onFirstResume();
            }
        });

        new RemoteAsyncTask<Object, Record>() {
            @Override
            protected Record doInBackground(Object... params) {
                Record result = null;
                try {
                    // Any exception during the request or parsing is caught and printed, and
                    // doInBackground returns null in place of a record.
                    Record query = new Record("id", context.getCryptedId(), "hash", context.getCryptedHash());
                    result = RemoteContent.readXML("https://www.listings.example/xml/profile.aspx", query.toQuery()).toRecord("root");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                showPreloader("Čitanje ličnih podataka");
            }

            @Override
            protected void onSuccess(Record data) {
                hidePreloader();
                showResults(data);
            }

            // Cancelling the load closes the whole activity, because the form has nothing to show
            // without the profile record.
            @Override
            protected void onCancelled() {
                context.finish();
            }

            @Override
            protected void onError_NoActiveNetwork() {
                showNoNetwork();
            }

            @Override
            protected void onError_NetworkTimeout() {
                // A timeout is reported with the 404-style error view, not the generic network
                // error view.
                showError404();
            }

            @Override
            protected void onError_NetworkError() {
                showNetworkError();
            }
        }.execute();
    }

    /**
     * The record and type are set only by showResults; saveChanges reads data for "jmbg" and type
     * to decide which name field to send.
     */
    private Record data;
    private int type;

    protected void showResults(Record data) {
        View edit_container = context.findViewById(R.id.edit_container);
        edit_container.setVisibility(View.VISIBLE);
        this.data = data;

        // A type of 1 shows the firm section; any other value, including 2, shows the name
        // section.
        this.type = data.getInt("tipkorisnika");

        if (type == 1)  context.showView(R.id.firm_data_container);
        else context.showView(R.id.name_data_container);

        context.applyRecordOnLayout(data, edit_container);

        // Both listeners are attached here, after the data arrives, so the save button cannot
        // start saveChanges before data and type are set.
        handlePasswordChange();

        listeners();
    }

    private void listeners() {
        context.onClick(R.id.btn_save_changes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked at click time; with no network only a toast appears and
                // nothing is sent.
                if (Global.hasNetworkConnection()) saveChanges();
                else context.showToast(R.string.network_required);
            }
        });
    }

    protected void saveChanges() {

        // The views are looked up before the task starts and captured as finals so the anonymous
        // task can read their text.
        final EditText editName = (EditText) context.findViewById(R.id.edit_data_name);
        final EditText editPhone = (EditText) context.findViewById(R.id.edit_data_phone);
        final EditText editMobile = (EditText) context.findViewById(R.id.edit_data_mobile);
        final EditText editAddress = (EditText) context.findViewById(R.id.edit_data_address);
        final CheckBox checkMailExpiring = (CheckBox) context.findViewById(R.id.check_mail_expiring);
        final CheckBox checkMailNotification = (CheckBox) context.findViewById(R.id.check_mail_notification);
        final EditText edit_company = (EditText) context.findViewById(R.id.edit_data_company);

        // A plain AsyncTask is used here, so failures are not told apart: any exception ends as a
        // null result and the generic sending-error toast.
        new AsyncTask<Object, Integer, Record>() {
            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                // The task itself is passed so that cancelling the dialog can cancel this task.
                progress = context.showCancelableDialog(this, getString(R.string.message_sending));
            }

            @Override
            protected Record doInBackground(Object... params) {
                Record result = null;

                Record query = new Record("id", context.getCryptedId(), "hash", context.getCryptedHash());
                // Type 2 sends the person name as "ime"; every other type sends the company field
                // as "nazivFirme". For example, a type of 1 sends edit_company's trimmed text.
                if (type == 2) query.put("ime", editName.getText().toString().trim());
                else query.put("nazivFirme", edit_company.getText().toString().trim());

                // "jmbg" is copied unchanged from the loaded record, since the form has no field
                // for it.
                query.put("jmbg", data.get("jmbg"));
                query.put("mobilni", editMobile.getText().toString().trim());
                query.put("telefon", editPhone.getText().toString().trim());
                query.put("adresa", editAddress.getText().toString().trim());
                // Each checkbox is sent as 1 when checked and 0 when not.
                query.put("istice", checkMailExpiring.isChecked() ? 1 : 0);
                query.put("obavestenje", checkMailNotification.isChecked() ? 1 : 0);

                try {
                    result = RemoteContent.readXML("https://www.listings.example/xml/profilechange.aspx", query.toQuery()).toRecord("root");
                } catch (Exception e) {e.printStackTrace();}

                return result;
            }

            @Override
            protected void onPostExecute(Record result) {
                progress.dismiss();

                if (result != null)
                {
                    // Only an "odgovor" of 1 counts as success, and success also closes the
                    // activity; any other value leaves the form open for another try.
                    if (result.getInt("odgovor") == 1) {
                        context.showToast(R.string.change_success);
                        context.finish();
                    } else {
                        context.showToast(R.string.change_no_success);
                    }
                }
                else
                {
                    context.showToast(R.string.message_sending_error);
                }
            }
        }.execute();
    }

    private void handlePasswordChange() {
        // A non-empty shared "my_fb" value hides both password views. Otherwise one listener is
        // shared by the label and the field, so tapping either opens the change dialog.
        if (!getAppActivity().getSharedString("my_fb", "").equals(""))
        {
            getView().findViewById(R.id.txt_password).setVisibility(View.GONE);
            getView().findViewById(R.id.edit_password).setVisibility(View.GONE);
        }
        else
        {
            View.OnClickListener changePasswordListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HaloDialog d = new HaloDialog(getAppActivity(), R.string.password_change, R.layout.z_inc_password_change, true, true, new HaloDialog.OnReadyListener() {
                        @Override
                        public void onReady(Dialog dialog, View content) {
                            final EditText input = (EditText) dialog.findViewById(R.id.edit_password1);
                            // The input is focused first and the keyboard is requested 100 ms
                            // later through a runnable posted on the input itself.
                            input.requestFocus();
                            input.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager keyboard = (InputMethodManager) getAppActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    keyboard.showSoftInput(input, 0);
                                }
                            }, 100);
                        }
                    });

                    d.addButton("Izmeni lozinku", new HaloDialog.OnClickListener() {
                        @Override
                        public void onClick(final Dialog dialog, View button) {
                            final String password1 = ((TextView) dialog.findViewById(R.id.edit_password1)).getText().toString();
                            String password2 = ((TextView) dialog.findViewById(R.id.edit_password2)).getText().toString();
                            // Length is checked before matching. For example, "abc12" typed twice
                            // is rejected for being under 6 characters, and "abcdef" against
                            // "abcdeg" is rejected as a mismatch.
                            if (password1.length() < 6) getAppActivity().showToast("Lozinka mora biti dugačka najmanje 6 karaktera");
                            else if (!password1.equals(password2)) getAppActivity().showToast("Unešene lozinke se ne poklapaju");
                            else {
                                new RemoteAsyncTask<Integer, Boolean>() {

                                    @Override
                                    protected void onPreExecute() {
                                        // The progress dialog is tied to this task through
                                        // getTask, so cancelling the dialog targets the password
                                        // request.
                                        setProgressDialog(getAppActivity().showCancelableDialog(getTask(), getAppActivity().getString(R.string.please_wait___)));
                                    }

                                    @Override
                                    protected Boolean doInBackground(Integer... params) throws Exception {
                                        // The result is true only when the root "odgovor" value
                                        // equals the string "1".
                                        return RemoteContent.readXML("https://www.listings.example/xml/profilepassword.aspx",
                                                            new Record("id", context.getCryptedId(), "hash", context.getCryptedHash(), "password", password1).toQuery()
                                                       ).toRecord("root").get("odgovor").equals("1");
                                    }

                                    @Override
                                    protected void onSuccess(Boolean result) {
                                        if (result) {
                                            // On success the dialog closes and the password
                                            // field's text becomes the password_changed string. On
                                            // failure the dialog stays open with the entered
                                            // values.
                                            dialog.dismiss();
                                            context.showToast(R.string.your_password_has_been_successfully_updated);
                                            ((TextView) getView().findViewById(R.id.edit_password)).setText(R.string.password_changed);
                                        }
                                        else {
                                            context.showToast(R.string.change_no_success);
                                        }
                                    }

                                    // Cancelling does nothing more, so the password dialog stays
                                    // open.
                                    @Override
                                    protected void onCancelled() {

                                    }

                                    @Override
                                    protected void onError_NoActiveNetwork() {
                                        getAppActivity().showToast(R.string.network_not_available);
                                    }

                                    @Override
                                    protected void onError_NetworkTimeout() {
                                        // A timeout and a general network error show the same
                                        // toast.
                                        getAppActivity().showToast(R.string.network_error);
                                    }

                                    @Override
                                    protected void onError_NetworkError() {
                                        getAppActivity().showToast(R.string.network_error);
                                    }

                                }.execute();
                            }
                        }
                    });
                }
            };
            getView().findViewById(R.id.txt_password).setOnClickListener(changePasswordListener);
            getView().findViewById(R.id.edit_password).setOnClickListener(changePasswordListener);
        }
    }
}
