/*
 * Lets the user pick an advert type for a section, loading the available types once from a remote
 * XML feed and caching them in mTypes for later visits. populate decorates each record with a
 * formatted price and title, then binds them to a list. A click stores the chosen id, price and
 * title, rebuilds the confirmation step after this one and advances the wizard. The id and section
 * form the query, and the title and price form the summary.
 */
package com.dalmeria.halooglasi.submit;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.View;

import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class SubmitField_AdvertType extends SubmitField {
    private String mPrice, mType;
    private final Integer mSectionId;

    /**
     * Null until the first successful load; after that onShow reuses the already decorated records
     * without a network call.
     */
    private RecordSet mTypes = null;

    public SubmitField_AdvertType(SubmitActivity context, Integer sectionId) {
        super(context);
        mSectionId = sectionId;
    }

    @Override
    public View getView() {
        return View.inflate(getActivity(), R.layout.submit__field_type, null);
    }

    @Override
    public void onShow(final SubmitFragment fragment) {
        if (mTypes != null) {
            populate(mTypes, fragment);
        } else {
            // Registering the task lets Back on the activity cancel it; cancellation changes
            // nothing on screen.
            getActivity().setRunningTask(new RemoteAsyncTask<Object, RecordSet>() {
                @Override
                protected void onPreExecute() {
                    fragment.showPreloader(R.string.please_wait___);
                }

                @Override
                protected RecordSet doInBackground(Object... params) throws Exception {
                    // The section id goes into the request as rubrikaid, and the nodes at
                    // root/tipoglasa become the records.
                    return RemoteContent.readXML("http://www.classifieds.example/xml/tipovi.aspx?" + new Record("rubrikaid", mSectionId).toQuery()).toRecordSet("root/tipoglasa");
                }

                @Override
                protected void onSuccess(RecordSet result) {
                    populate(result, fragment);
                }

                @Override
                protected void onCancelled() {
                }

                @Override
                protected void onError_NoActiveNetwork() {
                    fragment.showNoNetwork();
                }

                @Override
                protected void onError_NetworkTimeout() {
                    fragment.showNetworkError();
                }

                @Override
                protected void onError_NetworkError() {
                    fragment.showNetworkError();
                }
            }).execute();
        }
    }

    private void populate(RecordSet types, SubmitFragment fragment) {
        mTypes = types;
        // changeStep showed a preloader before calling onShow, so both the cached path and the
        // loaded path hide it here.
        fragment.hidePreloader();

        setLabel("Izaberite vrstu oglasa");
        // Next stays hidden because clicking a list item is what moves the wizard forward.
        disableNextButton();

        for (Record type : types) {
            SpannableBuilder price = new SpannableBuilder();
            // A price of "0" gets the free wording; any other value, e.g. "500", becomes a bold
            // "Cena: " followed by "500 RSD".
            if (type.get("cena").equals("0")) {
                price.append("besplatan oglas");
            } else {
                price.append("Cena: ", new StyleSpan(Typeface.BOLD));
                price.append(type.get("cena") + " RSD");
            }
            type.put("price", price.toSpannable());

            SpannableBuilder title = new SpannableBuilder(type.get("naslov"));
            // A non-empty duration is appended once, e.g. "Standard" with trajanje "30" becomes
            // "Standard - 30 dana"; a revisit finds the title already built.
            if (!type.get("trajanje").equals("") && !(type.getObject("naslov") instanceof Spannable)) {
                title.append(" - " + type.get("trajanje") + " dana");
            }
            type.put("naslov", title.toSpannable());
        }

        new RecordSetAdapter(getActivity(), types, R.layout.submit__field_type_item, R.id.list) {
            @Override
            public void onClick(Record record, Integer i, View item, View view) {
                mValue  = record.get("id");
                // A zero price is stored as null, which toSummary turns into the free wording.
                mPrice = !record.get("cena").equals("0") ? record.get("cena") : null;
                mType = record.get("naslov");
                try {
                    // Steps after this one are cut off before a new SubmitField_Confirm is pushed,
                    // so picking a type again rebuilds the next step rather than adding another.
                    getForm().truncateForward();
                    getForm().push(new SubmitField_Confirm(getActivity()));
                    getActivity().goNext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public View each(Record record, Integer i, View item, View view) {
                // The check mark shows only on the row whose id equals the stored choice.
                item.findViewById(R.id.checked).setVisibility(record.get("id").equals(mValue) ? View.VISIBLE : View.GONE);

                return item;
            }
        };
    }

    @Override
    public boolean onHide(SubmitFragment fragment, int direction) {
        // Leaving is never refused; moving forward happens through the list click.
        return true;
    }

    @Override
    public String toQuery() {
        return new Record("tip", mValue, "rubrika", mSectionId).toQuery();
    }

    @Override
    public String toString() {
        return "SubmitFieldType: [ sectionId: " + (mSectionId != null ? "" + mSectionId : " - NULL -") + " ]";
    }

    @Override
    public boolean onBackPressed() {
        // Back is not consumed here, so the activity steps back to the previous field.
        return false;
    }

    @Override
    public Record toSummary() {
        return new Record("type", mType, "price", mPrice != null ? (mPrice + " RSD") : "besplatan");
    }
}
