/*
 * Shows a paged list of adverts that match a search term given through setTerm before the fragment
 * first resumes. On first resume, if a term is set, the list panel is configured and loaded with
 * the term as "pojam". Each getData call fetches the next XML page, decorates every row, and
 * records the row's id. After the last page reported by the server, getData returns an empty set.
 * Clicking a row opens the details action with that id and every id gathered so far.
 */
package com.dalmeria.halooglasi.profile;

import android.accounts.NetworkErrorException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalmeria.halooglasi.HaloListPanel;
import com.dalmeria.halooglasi.ListPanel;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.advert.Advert;
import com.dalmeria.halooglasi.advert.AdvertActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.XMLNode;

import java.nio.channels.NoConnectionPendingException;

public class ProfileSearchAdvertsFragment extends DalmeriaFragment {

    /**
     * Null means no search was set, and onFirstResume then loads nothing.
     */
    private String mTerm;
    /**
     * mPage is the next 1-based page to request. mPages starts at 1, so the first getData call
     * fetches page 1 even before the server reports a count.
     */
    private int mPage = 1;
    private int mPages = 1;

    public void setTerm(String term) {
        mTerm = term;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dashboard__adverts_frag, null);
        return view;
    }

    @Override
    protected void onFirstResume() {
        super.onFirstResume();
        if (mTerm!=null) {
            getHaloFilterListPanel(R.id.list).loadList(new Record("pojam", mTerm), true, "Učitavanje liste");
        }
    }

    //  HElPERS

    private HaloListPanel getHaloFilterListPanel(int list) {
        HaloListPanel listPanel = (HaloListPanel) context.findViewById(list);
        listPanel.setResources(context, R.layout.z_inc_list, R.layout.dashboard__adverts_list_item);
        listPanel.setEmpty(R.layout.z_inc_empty, "Nema oglasa po datoj ključnoj reči");

        listPanel.setListPanelAdapter(new ListPanel.ListPanelAdapter () {

            // This set keeps growing across pages, and the whole set is passed to the details
            // action on every click.
            final RecordSet related = new RecordSet();

            @Override
            public RecordSet getData(Record searchParams, int offset) throws NoConnectionPendingException, NetworkErrorException, Exception {
                RecordSet data;
                // The offset argument is ignored; paging relies only on mPage and mPages. For
                // example, if "brojXmlova" is 3, calls fetch pages 1, 2 and 3, and the fourth
                // returns an empty set.
                if (mPage<=mPages) {
                    // UTILS: query object
                    Record query = new Record("id", context.getCryptedId(), "hash", context.getCryptedHash());

                    //  Step 1. read
                    XMLNode xml = RemoteContent.readXML("https://www.listings.example/xml/ads.aspx?" + searchParams.toQuery().replace(" ", "+") + "&xml=" + mPage, query.toQuery()).getChild("root");
                    Record xmlData = xml.toRecord();

                    // Step 2. query data
                    data = xmlData.getRecordSet("oglas");
                    // A page with no "oglas" entries gives an empty set, but mPages is still
                    // updated and mPage still advances.
                    if (data==null)
                        data = new RecordSet();
                    //  Step 2. set pages
                    mPages = xmlData.getInt("brojXmlova");

                    //  Step 3. resolve thumbnail images
                    for (Record e: data) {
                        // The image URL string is replaced with a 90x90 ImageRecord that falls
                        // back to no_photo.
                        e.put("urlSlike", new ImageRecord(context, e.get("urlSlike"), 90, 90, true, "cz", R.drawable.no_photo));
                        e.formatDate("datumObjave", "dd. MM. yyyy.");
                        // A date that formats to "01. 01. 0001." becomes an empty string; any
                        // other date gets the "Objavljen: " prefix.
                        e.put("datumObjave", !(e.get("datumObjave").matches("^01\\. 01\\. 0001\\..*"))
                                ? "Objavljen: " + e.get("datumObjave")
                                : "");
                        e.put("status_text", "Status: " + Advert.getStatus(e.getInt("status")));

                        // Step 4. update related
                        related.add(new Record("id", e.getInt("id")));
                    }

                    //  Step 5. increment page
                    mPage++;
                } else {
                    data = new RecordSet();
                }

                return data;
            }

            @Override
            public void onClick(Record e, Integer pos, View view, View convert) {
                // The clicked row's id and the accumulated related set go to the details action
                // together.
                context.triggerAction(AdvertActivity.class, "Details", e.getInt("id"), related);
            }

            @Override
            public View each(Record e, Integer pos, View view, View convert) {
                // Rows are returned unchanged, so no per-row work happens here.
                return view;
            }

            @Override
            public RecordSet prepare(RecordSet data, ListView list) {
                return data;
            }
        });
        return listPanel;
    }
}
