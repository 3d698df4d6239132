/*
 * Lists the signed-in user's adverts for one status, fetched from the server as XML one page at a
 * time. The activity sets the status before the fragment resumes. On first resume the fragment
 * configures the list panel, starts loading, reads the last known counts from shared storage and
 * writes them into the tab titles. Each page fetch updates the page total and the active, pending
 * and expiring counters. These counters are pushed to the profile menu and, through prepare, to
 * the tab titles again. Tapping a row opens advert details with the ids of every row loaded so
 * far.
 */
package com.dalmeria.halooglasi.profile;

import android.accounts.NetworkErrorException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.halooglasi.HaloListPanel;
import com.dalmeria.halooglasi.ListPanel;
import com.dalmeria.halooglasi.PreloaderFragment;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.advert.Advert;
import com.dalmeria.halooglasi.advert.AdvertActivity;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.XMLNode;

import java.nio.channels.NoConnectionPendingException;

public class ProfileAdvertsFragment extends PreloaderFragment {

    /**
     * 0 means all adverts. Values 1 to 3 are sent to the server as a status filter and also choose
     * the empty-list text.
     */
    private int     mStatus        = 0;
    /**
     * mPage is the next page to request and mPages is the last page the server reported. Starting
     * both at 1 lets the first request go through before any total is known.
     */
    private int     mPage          = 1;
    private int     mPages         = 1;
    private int     mActiveAds     = 0;
    private int     mPendingAds    = 0;
    private int     mExpiringAds   = 0;

    public void setStatus(int status){
        this.mStatus = status;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.dashboard__adverts_frag, null);
        return view;
    }

    @Override
    protected void onFirstResume() {
        super.onFirstResume();
        HaloListPanel panel = getHaloSearchListPanel(R.id.list);
        // Loading starts before the stored counts are read. The counts shown at first come from
        // shared storage and are replaced once a page brings fresh ones.
        panel.loadList(new Record(), true, "Učitavanje liste");

        mActiveAds		= context.getSharedInt("my_adverts_active", 0);
        mPendingAds		= context.getSharedInt("my_adverts_pending", 0);
        mExpiringAds	= context.getSharedInt("my_adverts_expiring", 0);
        updateTabs();

    }


    // Listu oglasa
    public HaloListPanel getHaloSearchListPanel(int target){
        // Collects the id of every row loaded across all pages, in load order, so a tap can pass
        // the full id list to the details screen.
        final RecordSet ids;
        ids = new RecordSet();

        HaloListPanel listPanel = (HaloListPanel)getView().findViewById(target);
        // Opcionalno podesavanje layouta
        listPanel.setResources(context, R.layout.z_inc_list, R.layout.dashboard__adverts_list_item);
        // Builds the empty-list text from mStatus. Status 1 gives Trenutno nema aktivnih oglasa,
        // status 2 gives Trenutno nema oglasa na čekanju, and status 0 gives Trenutno nema oglasa.
        StringBuilder empty = new StringBuilder("Trenutno nema")
                .append(mStatus == 1 ? " aktivnih" : (mStatus == 3 ? " isteklih" : ""))
                .append(" oglasa")
                .append(mStatus == 2 ? " na čekanju" : "");

        listPanel.setEmpty(R.layout.z_inc_empty, empty.toString());

        // Podesavanja liste
        listPanel.setListPanelAdapter(new ListPanel.ListPanelAdapter(){

            // Ignores offset and fetches the page given by the fragment's own counter. Once mPage
            // passes mPages it returns an empty set. For example, with brojXmlova 3, pages 1 to 3
            // are fetched and the fourth call returns nothing.
            @Override
            public RecordSet getData(Record params, int offset)  throws NoConnectionPendingException, NetworkErrorException, Exception {
                //   1. Generisi query
                //	2. Ucitaj xml sa servera
                //	3. Vrati RecordSet

                if (mPage > mPages) {
                    return new RecordSet();
                }

                String status = "";
                // The encrypted id and hash travel as the query data, while the page and status go
                // in the URL.
                Record query = new Record("id", context.getCryptedId(), "hash", context.getCryptedHash());
                if (mStatus > 0) {
                    status = "&status=" + mStatus;
                }
                XMLNode node = RemoteContent.readXML("https://www.adsportal.example/xml/ads.aspx?xml=" + mPage + status, query.toQuery()).getChild("root");

                Record rec;
                rec = node.toRecord();

                RecordSet records;

                mActiveAds     = rec.getInt("aktivnihoglasa");
                mPendingAds    = rec.getInt("nacekanjuoglasa");
                mExpiringAds   = rec.getInt("isticeoglasa");
                context.updateMenuProfileCount(null, mActiveAds, mPendingAds, mExpiringAds);

                // The page total is refreshed from every response, so if the server's count
                // changes, the point where paging stops changes with it.
                mPages = rec.getInt("brojXmlova");
                records = rec.getRecordSet("oglas");
                // A page with no oglas children yields an empty set rather than null.
                if (records == null) {
                    records = new RecordSet();
                }

                for (Record record : records) {
                    ImageRecord image;

                    // Each image URL is replaced by a 90x90 ImageRecord that falls back to
                    // no_photo.
                    image = new ImageRecord(context, record.get("urlSlike"), 90, 90, true, "cz", R.drawable.no_photo);

                    record.put("urlSlike", image);

                    record.formatDate("datumObjave", "dd. MM. yyyy.");
                    // A publish date that formats to 01. 01. 0001. is treated as unset and shown
                    // blank. Any other date is prefixed with Objavljen:.
                    record.put("datumObjave", record.get("datumObjave").matches("^01\\. 01\\. 0001\\..*") ? "" : "Objavljen: " + record.get("datumObjave"));
                    record.put("status_text", "Status: " + Advert.getStatus(record.getInt("status")));
                    ids.add(new Record("id", record.getInt("id")));
                }
                // The page counter advances only after a page has been read and processed. If an
                // exception escapes earlier, the next call requests the same page again.
                mPage++;
                return records;
            }

            @Override
            public View each(Record item, Integer position, View convertView, View context) {
                return convertView;
            }

            @Override
            public void onClick(Record record, Integer position, View convertView, View context) {
                ProfileAdvertsFragment.this.context.triggerAction(AdvertActivity.class, "Details", record.getInt("id"), ids);
            }

            // Called with the loaded records; it refreshes the tab titles with the counters that
            // getData just set.
            @Override
            public RecordSet prepare(RecordSet records, ListView the_list) {
                // Update Tabs
                updateTabs();
                return records;
            }

        });

        return listPanel;
    }


    /**
     * Update tabs
     *
     */
    protected void updateTabs(){
        // The tab views belong to the hosting activity. Any failure while finding or setting them,
        // such as a layout without these tabs, is caught and printed so the list keeps working.
        try{
            TextView	ad;
            ad = (TextView)context.findViewById(R.id.tab_active);
            ad.setText(getString(R.string.active_ads) + " (" + mActiveAds + ")");

            ad = (TextView)context.findViewById(R.id.tab_on_wait);
            ad.setText(getString(R.string.on_wait_ads) + " (" + mPendingAds + ")");

            ad = (TextView)context.findViewById(R.id.tab_expires);
            ad.setText(getString(R.string.expires_ads) + " (" + mExpiringAds + ")");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
