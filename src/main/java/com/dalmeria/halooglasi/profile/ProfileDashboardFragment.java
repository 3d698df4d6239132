/*
 * Loads the signed-in user's dashboard summary from the server in a background task and fills the
 * dashboard layout with it. A preloader is shown while the request runs. On success, the record's
 * fields are rewritten into display values (photo, balance text and advert totals) and applied to
 * the layout by key. The buttons are then wired to edit data, billing, advert management, logout
 * and adding an advert. Network failures switch to matching error views, and the try-again
 * listener restarts the whole first-resume sequence.
 */
package com.dalmeria.halooglasi.profile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.halooglasi.PreloaderFragment;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.TryAgainListener;
import com.dalmeria.halooglasi.billing.BillingActivity;
import com.dalmeria.halooglasi.index.IndexActivity;
import com.dalmeria.halooglasi.submit.SubmitActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.XMLNode;

public class ProfileDashboardFragment extends PreloaderFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.dashboard__index_frag, null);
        // The preloader view is added to the inflated layout so it can stand in for the dashboard
        // until data arrives.
        view.addView(buildPreloader(inflater));
        return view;
    }

    @Override
    protected void onFirstResume() {
        super.onFirstResume();
        // Retrying re-runs onFirstResume, which calls the superclass again and starts a new
        // request.
        setTryAgainListener(new TryAgainListener(){
            @Override
            public void tryAgain() {
                onFirstResume();
            }
        });
        new RemoteAsyncTask<Object, Record>(){
            @Override
            protected Record doInBackground(Object... arg0) {
                Record record = null;
                // Exceptions are printed and swallowed here, so a failed read returns a null
                // record. RemoteAsyncTask decides which callback runs after that.
                try{
                    Record params = new Record("id", context.getCryptedId(), "hash", context.getCryptedHash());
                    XMLNode xmlNode = RemoteContent.readXML("https://www.adsportal.example/xml/dashboard.aspx", params.toQuery());
                    record = xmlNode.toRecord("root");

                }catch (Exception e) {
                    e.printStackTrace();
                }

                return record;
            }

            @Override
            protected void onPreExecute() {
                showPreloader("Čitanje podataka");
            }

            @Override
            protected void onSuccess(Record record) {
                hidePreloader();
                showResults(record);
            }
            // Cancelling the request finishes the hosting activity.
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
                showError404();
            }
            @Override
            protected void onError_NetworkError() {
                showNetworkError();
            }
        }.execute();
    }

    /**
     * Rewrites response fields in place before applyRecordOnLayout binds them. By the time the
     * layout is filled, keys such as urlslike and kredit hold display objects instead of raw
     * strings.
     */
    protected void showResults(Record response) {
        View dashboard = context.findViewById(R.id.dashboard);
        dashboard.setVisibility(View.VISIBLE);

        // The menu counters are updated from the raw values before kredit is replaced with styled
        // text below.
        context.updateMenuProfileCount(response.get("kredit"), response.getInt("aktivni"), response.getInt("nacekanju"), response.getInt("istice"));

        ImageRecord photo;

        // Photo
        photo = new ImageRecord(getAppActivity(), response.get("urlslike"), 92, 92, true, "0", R.drawable.no_photo);
        photo.setAnimation(R.anim.fade_in);
        response.put("urlslike", photo);


        // Balance
        SpannableBuilder spannable = new SpannableBuilder("Moj račun: ");
        spannable.append(response.get("kredit") + " RSD",
                new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)),
                new StyleSpan(Typeface.BOLD)
        ).toSpannable();
        response.put("kredit", spannable.toSpannable());

        // Profile
        int active =  response.get("aktivni").equals("")  ? 0 : response.getInt("aktivni");
        int onWait =  response.get("nacekanju").equals("") ? 0 : response.getInt("nacekanju");
        int expires = response.get("istice").equals("")    ? 0 : response.getInt("istice");

        int sum = active + onWait + expires;
        spannable = new SpannableBuilder("Moji oglasi: ");
        spannable.append(String.valueOf(sum),
                new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)),
                new StyleSpan(Typeface.BOLD)
        ).toSpannable();
        response.put("profile_ads_count", spannable.toSpannable());

        // Repeats the empty check for istice instead of reusing expires; both give the same
        // number.
        response.put("profile_ads_all_count", "Na čekanju : " + onWait + "\nIstiče: " + (response.get("istice").equals("") ? 0 : response.getInt("istice")));

        context.applyRecordOnLayout(response, dashboard);
        listeners();






    }


    /**
     * Wires the dashboard buttons through the hosting activity. Editing personal data needs a
     * network connection and shows a toast without one.
     */
    private void listeners() {
        context.onClick(R.id.btn_profile_edit, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Global.hasNetworkConnection()) {
                    context.triggerAction(ProfileActivity.class, "MyData");
                } else {
                    context.showToast(R.string.network_required);
                }
            }
        });

        context.onClick(R.id.profile_account, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.triggerAction(BillingActivity.class, "Outbound");
            }
        });

        context.onClick(R.id.profile_ads, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                context.triggerAction(ProfileActivity.class, "MyAdverts");
            }
        });

        context.onClick(R.id.btn_profile_logout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout clears the login state first, then opens the home screen and finishes
                // this activity so that Back does not return to the profile.
                context.setLoginState(false);
                context.triggerAction(IndexActivity.class, "Home");
                context.finish();
            }
        });

        context.onClick(R.id.btn_profile_ad_add, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the fragment's own triggerAction, while the other buttons go through the
                // activity's.
                triggerAction(SubmitActivity.class, "Index");
            }
        });
    }

}
