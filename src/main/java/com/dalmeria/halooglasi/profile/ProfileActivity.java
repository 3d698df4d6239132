/*
 * Hosts the profile area, where each double-underscore method replaces the content view with a
 * different layout. __MyAdverts places four ProfileAdvertsFragment instances, one per status from
 * 0 to 3, into their containers in a single fragment transaction. It also binds the search icon to
 * showFilterDialog, which toggles a filter bar. The bar's button reopens this activity through the
 * FilterMyAds action with the typed keyword. That action loads a layout holding a
 * ProfileSearchAdvertsFragment and hands it the term.
 */
package com.dalmeria.halooglasi.profile;

import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.MyCustomAnimation;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.StandardTabNavigator;

public class ProfileActivity extends AppActivity {

    /**
     * The status codes run from 0 to 3 without gaps. The loop in __MyAdverts walks this range, and
     * each fragment sends any non-zero value to the server as its status filter.
     */
    private final int STATUS_ALL = 0;
    private final int STATUS_ACTIVE = 1;
    private final int STATUS_ON_WAIT = 2;
    private final int STATUS_EXPIRED = 3;


    /**
     * Index
     *
     */
    public void __Dashboard() {
        // Postavi pravi layout
        setContentView(R.layout.dashboard__index);
    }


    /**
     * Edit my data
     *
     */
    public void __MyData() {
        setContentView(R.layout.dashboard__edit_my_data);
    }


    /**
     * The layout set here must contain a fragment with id frag_dashboard_my of type
     * ProfileSearchAdvertsFragment, because getFragment's result is cast and used directly.
     */
    public void __FilterMyAds(final String keyword) {
        setContentView(R.layout.dashboard__adverts_my);
        ProfileSearchAdvertsFragment profileMyAdvertsFragment = (ProfileSearchAdvertsFragment)getFragment(R.id.frag_dashboard_my);
        profileMyAdvertsFragment.setTerm(keyword);
    }


    /**
     * Manage my adverts
     *
     */
    public void __MyAdverts() {

        // The four-panel layout is set first because the navigator and the fragment containers
        // below are looked up in it.
        setContentView(R.layout.dashboard__adverts);


        StandardTabNavigator tabsNavigator = new StandardTabNavigator(this, null, R.id.panelsController, R.id.tabs);
        showView(R.id.ac_search_my);

        // Postavi fragmente za:
        // a) Svi oglasi
        // b) Aktivni oglasi
        // c) Oglasi na cekanju
        // d) Isteceni oglasi

        FragmentTransaction transition;
        transition = getSupportFragmentManager().beginTransaction();
        // Each pass creates a fresh fragment, tags it with its status and puts it in the matching
        // container. For example, status 2 goes into dashboard_adverts_on_wait.
        for (int status = STATUS_ALL; status <= STATUS_EXPIRED; status++) {
            ProfileAdvertsFragment advert_frag = new ProfileAdvertsFragment();
            advert_frag.setStatus(status);
            // Dodaj fragment
            switch (status) {
                case STATUS_ALL:
                    transition.replace(R.id.dashboard_adverts_all, advert_frag);
                    break;

                case STATUS_ACTIVE:
                    transition.replace(R.id.dashboard_adverts_active, advert_frag);
                    break;

                case STATUS_ON_WAIT:
                    transition.replace(R.id.dashboard_adverts_on_wait, advert_frag);
                    break;

                case STATUS_EXPIRED:
                    transition.replace(R.id.dashboard_adverts_expires, advert_frag);
                    break;
            }


        }
        // All four replacements are committed together with a single fade transition.
        transition.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transition.commit();
        // Each tap on the search icon toggles the filter bar.
        onClick(R.id.ac_search_my, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });



    }


    /**
     * If the filter bar is GONE it expands; otherwise it collapses. Both directions use
     * MyCustomAnimation with duration argument 100.
     */
    protected void showFilterDialog() {
        View adverts_filter = findViewById(R.id.adverts_filter);

        // Scales the base height of 50 by the display density. For example, 50 x 2.0 gives 100 px
        // on a density-2 screen, and the int cast drops any fraction. Only the expand path uses
        // this height.
        float pxHeight = 50;
        float scale = getResources().getDisplayMetrics().density;
        int height = (int) (pxHeight * scale);

        if (adverts_filter.getVisibility() == View.GONE) {
            // Expand the filter bar
            MyCustomAnimation animation;
            animation = new MyCustomAnimation(adverts_filter, 100, MyCustomAnimation.EXPAND, MyCustomAnimation.HEIGHT);
            animation.setHeight(height);
            adverts_filter.startAnimation(animation);

            // The search button listener is attached again each time the bar expands. It passes
            // the trimmed text of edit_search_my_ads to the FilterMyAds action.
            onClick(R.id.btn_search_my_ads, new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    triggerAction(ProfileActivity.class, "FilterMyAds", ((EditText)findViewById(R.id.edit_search_my_ads)).getText().toString().trim());
                }
            });

            // Returning here means the collapse code below runs only when the bar was not GONE.
            return;
        }

        // Collapse the filter bar
        MyCustomAnimation animation;
        animation = new MyCustomAnimation(adverts_filter, 100, MyCustomAnimation.COLLAPSE, MyCustomAnimation.HEIGHT);
        int h = animation.getHeight();
        adverts_filter.startAnimation(animation);

    }

}
