/*
 * Shows one section-choice step of the submit form and, after a pick, pushes the step that
 * follows. A list passed to the constructor is shown at once. Otherwise onShow fetches the list as
 * XML: the top-level list when mSectionId is null, or that section's children when it is set.
 * populate caches the list in mSections, so a later onShow skips the fetch. A click stores the
 * record's naziv as mValue, trims the form ahead of this step, pushes either a nested section step
 * or an attribute step, and then advances.
 */
package com.dalmeria.halooglasi.submit;

import android.view.View;

import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class SubmitField_Section extends SubmitField {

	/**
	 * Null until a list is passed in or fetched. Once populate stores it, onShow rebuilds the list
	 * from here without a network call.
	 */
	private RecordSet mSections = null;
	final Integer mSectionId;

	public SubmitField_Section(SubmitActivity context, Integer sectionId, RecordSet sections) {

		super(context);

		this.mSections = sections;
		this.mSectionId = sectionId;

	}

	public SubmitField_Section(SubmitActivity context, Integer sectionId) {

		this(context, sectionId, null);

	}

	@Override
	public View getView() {

		return View.inflate(getActivity(), R.layout.submit__field_section, null);

	}

	@Override
	public void onShow(final SubmitFragment fragment) {

		if (mSections != null) {

			populate(mSections, fragment);

		} else {

			getActivity().setRunningTask(new RemoteAsyncTask<Object, RecordSet>() {

				@Override
				protected void onPreExecute() {

					fragment.showPreloader(R.string.please_wait___);

				}

				@Override
				protected RecordSet doInBackground(Object... params) throws Exception {

					// A null id asks for every top-level section, read from root/rubrike/rubrika.
					// An id adds a rubrika_id query and reads that section's children from
					// root/rubrika/children/child.
					if (mSectionId == null) {

						return RemoteContent.readXML("http://www.classifieds.example/xml/rubrike.aspx").toRecordSet("root/rubrike/rubrika");

					} else {

						return RemoteContent.readXML("http://www.classifieds.example/xml/rubrike.aspx?" + new Record("rubrika_id", mSectionId).toQuery()).toRecordSet("root/rubrika/children/child");

					}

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

	private void populate(RecordSet sections, final SubmitFragment fragment) {

		mSections = sections;

		fragment.hidePreloader();

		setLabel("Izaberite rubriku", true);

		// Next is enabled only when a field follows the pointer. With 3 fields, pointer 1 gives 1
		// < 2 and enables it, while pointer 2 disables it.
		if (getForm().getPointerPosition() < getForm().size() - 1) {

			enableNextButton();

		} else {

			disableNextButton();

		}

		for (Record section : sections) {

			section.put("name", section.get("naziv"));
			
			section.put("image", new ImageRecord(getActivity(), section.get("image"), 45, 45, true, "c", R.drawable.no_photo));

		}

		new RecordSetAdapter(getActivity(), sections, R.layout.submit__field_section_item, R.id.list) {

			@Override
			public void onClick(Record record, Integer index, View item, View view) {

				try {

					// The name is kept, not the id, so toSummary reports the name and each() marks
					// the checked row by comparing names.
					mValue = record.get("naziv");

					getForm().truncateForward();

					// The checks run in order. A true podrubrike flag makes the next step fetch by
					// id, embedded children are handed over ready-made, and anything else ends in
					// an attribute step. The getObject null test keeps getBool off a missing key.
					if (record.getObject("podrubrike") != null && record.getBool("podrubrike")) {

						getForm().push(new SubmitField_Section(getActivity(), record.getInt("id")));

					} else if (record.getRecord("children") != null) {

						getForm().push(new SubmitField_Section(getActivity(), record.getInt("id"), record.getRecord("children").getRecordSet("child")));

					} else {

						getForm().push(new SubmitField_Attribute(getActivity(), fragment, record.getInt("id"), null));

					}

					getActivity().goNext();

				} catch (Exception e) {

					e.printStackTrace();

				}

			}

			@Override
			public View each(Record section, Integer index, View item, View view) {

				item.findViewById(R.id.checked).setVisibility(
						section.get("naziv").equals(mValue) ? View.VISIBLE : View.GONE);

				item.findViewById(R.id.img_section).setVisibility(
						((ImageRecord) section.getObject("image")).isEmpty() ? View.GONE : View.VISIBLE);

				return item;

			}

		};

	}

	@Override
	public boolean onHide(SubmitFragment fragment, int direction) {

		return true;

	}

	@Override
	public String toQuery() {

		return null;

	}

	@Override
	public String toString() {

		// With id 12 this gives "SubmitFieldSection: [ id: 12 ]"; with null it gives
		// "SubmitFieldSection: [ id:  - NULL - ]".
		return "SubmitFieldSection: [ id: " + (mSectionId != null ? "" + mSectionId : " - NULL -") + " ]";

	}

	@Override
	public Record toSummary() {

		return new Record("section", mValue);

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

}
