/*
 * Shows a two-tab screen of locally stored items: favourite adverts and saved search filters. Each
 * public entry point calls show with a tab index. show sets the layout, builds a tab navigator
 * over the panel scroller and tab strip, fills both lists from local records, and then scrolls the
 * panel view to the requested tab. Each list is bound through a RecordSetAdapter. A click opens
 * the item in another activity, and a long click opens a dialog whose delete button removes both
 * the row and the stored record.
 */
package com.dalmeria.halooglasi.local;

import android.app.Dialog;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.HaloDialog;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.advert.Advert;
import com.dalmeria.halooglasi.advert.AdvertActivity;
import com.dalmeria.halooglasi.search.SearchActivity;
import com.dalmeria.halooglasi.search.filter.Filter;
import com.dalmeria.studio.StandardTabNavigator;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

public class LocalActivity extends AppActivity {

    protected static final Object SHOW_FAVORITES = null;

    /**
     * These indices are passed straight to setPosition in show, so each value selects the panel at
     * that position in the scroller.
     */
    private static final int TAB_FAVORITES   = 0;
    private static final int TAB_FILTERS     = 1;

    public void __Favorites(){
        show(TAB_FAVORITES);
    }

    public void __Filters(){
        show(TAB_FILTERS);
    }

    /**
     * Rebuilds the whole screen on every call. The layout must be set first because the navigator,
     * both adapters and the panel lookup all find their views by id inside it. The panel position
     * is set last, after both lists are filled.
     */
    private void show(int toTab){
        // Postavi pravi layout
        setContentView(R.layout.local__index);

        // Built from the panel scroller and tab strip ids of the layout just set.
        StandardTabNavigator tabsNavigator = new StandardTabNavigator(this, null, R.id.panelsController, R.id.tabs);

        // Favorite Ads
        handleFavoriteAds();
        // Saved filters
        handleSavedFilter();

        LockingHorizontalScrollView panelsController;
        panelsController = (LockingHorizontalScrollView) findViewById(R.id.panelsController);
        panelsController.setPosition(toTab);
    }

    /**
     * Loads every stored favourite advert with the listed columns, prepares the image and price
     * fields in place, and then binds the records to the favourites list.
     */
    private void handleFavoriteAds() {
        RecordSet ads = new Advert(this).find(new String[]{"id", "portalId", "naslov", "tekst", "cena", "urlSlika"});

        // Images are prepared in one call over the whole set, while prices are formatted record by
        // record.
        Advert.prepareImage(this, ads);
        for (Record ad : ads) {
            Advert.preparePrice(this, ad);
        }

        final RecordSetAdapter adapterAds;
        adapterAds = new RecordSetAdapter(this, ads, R.layout.search__section_ad_item, R.id.list_favorites){
            @Override
            public void onClick(final Record advert, final Integer i, View convertView, View item) {
                // Passes the advert id together with the whole loaded set, so the details screen
                // gets the full favourites list along with the tapped id.
                triggerAction(AdvertActivity.class, "Details", advert.getInt("id"), ads);
            }
            @Override
            public boolean onLongClick(final Record advert, final Integer i, View convertView, View item) {
                // The dialog is titled with the advert's naslov field and offers a single delete
                // action.
                HaloDialog dialog = new HaloDialog(LocalActivity.this, R.string.choose_action, advert.get("naslov"), true, true, null);
                dialog.addButton(R.string.delete, new HaloDialog.OnClickListener(){
                    @Override
                    public void onClick(Dialog dialog, View button) {
                        dialog.dismiss();
                        // The stored favourite is deleted by id before the row at position i is
                        // removed from the adapter. Here i is the position captured when the long
                        // click happened.
                        new Advert(LocalActivity.this).delete(advert.getInt("id"));
                        remove((int) i);
                        showToast(R.string.advert_has_been_removed_from_favorites);
                    }
                });
                return true;
            }
        };
    }

    /**
     * Loads the saved filters and replaces each image value with a 60x60 ImageRecord that falls
     * back to R.drawable.empty. It also rewrites modified as a day-month-year string before the
     * filters are bound to their list.
     */
    private void handleSavedFilter() {
        RecordSet filters = new Filter(this).find(new String[]{"id", "section_id", "name", "image", "query", "modified"});

        for (Record filter : filters) {
            ImageRecord image;
            image = new ImageRecord(this, filter.get("image"), 60, 60, true, "1", R.drawable.empty);
            image.setAnimation(AnimationUtils.loadAnimation(this, R.anim.image_list));
            // From here on, the image key holds an ImageRecord object instead of the string it was
            // loaded with.
            filter.put("image", image);
            filter.formatDate("modified", "dd. MM. yyyy.");
        }

        final RecordSetAdapter adapterSavedFilter;
        adapterSavedFilter = new RecordSetAdapter(this, filters, R.layout.local__favorites_item, R.id.list_saved_filters){
            @Override
            public void onClick(final Record filter, final Integer i, View convertView, View item) {
                // The portal is set from the filter's section id and image before navigating. The
                // Section action then receives the whole filter record.
                setPortal(filter.getInt("section_id"), filter.get("image"));
                // Idi na rezultat
                triggerAction(SearchActivity.class, "Section", filter.getInt("section_id"), filter);
            }
            @Override
            public boolean onLongClick(final Record filter, final Integer i, View convertView, View item) {
                // The portal is set as soon as the long click happens, so either dialog choice
                // starts from the filter's section.
                setPortal(filter.getInt("section_id"), filter.get("image"));
                HaloDialog dialog = new HaloDialog(LocalActivity.this, R.string.choose_action, filter.get("name"), true, true, null);
                // Modify opens the search screen's Filter action with the same section and record,
                // instead of the Section action a plain click uses.
                dialog.addButton(R.string.modify, new HaloDialog.OnClickListener(){
                    @Override
                    public void onClick(Dialog dialog, View button) {
                        dialog.dismiss();
                        // Go to filters
                        triggerAction(SearchActivity.class, "Filter", filter.getInt("section_id"), filter);
                    }
                });
                dialog.addButton(R.string.delete, new HaloDialog.OnClickListener(){
                    @Override
                    public void onClick(Dialog dialog, View button) {
                        dialog.dismiss();
                        // Here the row is removed before the stored filter is deleted, the reverse
                        // of the favourites order. Position i is the one captured when the dialog
                        // opened.
                        remove((int) i);
                        new Filter(LocalActivity.this).delete(filter.getInt("id"));
                        showToast(R.string.saved_filter_has_beed_deleted);
                    }
                });
                return true;
            }
        };
    }

}
