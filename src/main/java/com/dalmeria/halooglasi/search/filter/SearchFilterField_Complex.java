/*
 * Handles attributes whose options drill down: each chosen value fetches the next level's
 * definition from a remote XML service and appends it as another subfield. push builds a subfield
 * from a definition and seeds it with the matching pairs from the pending query. If a pair
 * matches, push calls onSubfieldUpdate to load the next level, so a saved query restores the whole
 * chain. Changing a level drops all deeper levels before loading. updateView redraws every
 * subfield, and toQuery merges the values of all subfields.
 */
package com.dalmeria.halooglasi.search.filter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.OrderedArray;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.XMLNode;

public class SearchFilterField_Complex extends SearchFilterField {
	
	/**
	 * Subfields in drill-down order; index i is the level reached after i selections.
	 */
	final OrderedArray<SearchFilterField> mSubFields = new OrderedArray<SearchFilterField>();
	private boolean mInitialized = false;
	/**
	 * Holds the query still being restored into new levels. It is cleared to "" once a level finds
	 * no match, which also lets updateView hide the progress bar.
	 */
	private String mQuery;
	private final Record mDefinition;
	private LinearLayout
		mParentView,
		mProgressBar
	;
	private AppActivity mContext;
	private ViewGroup mBaseView;
	
	public SearchFilterField_Complex(Record definition, String query) {
		super(definition, query);
		mQuery = query;
		mDefinition = definition;
	}
	
	private void push(Record definition, String query) {
		SearchFilterField subField;
		// A definition with sub-attributes gets a single-choice spinner whose updates load the
		// next level; a leaf definition gets a plain multi-select spinner.
		boolean complex = definition.getBool("podatributi");
		
		if (complex) {
			subField = new SearchFilterField_SpinnerSingle_Subfield(definition, query, mSubFields.size());
		} else {
			subField = new SearchFilterField_Spinner_Subfield(definition, query, mSubFields.size());
		}
		
		
		mSubFields.push(subField);

		// Discards whatever the subfield parsed in its own constructor and keeps only the pairs
		// whose key equals its code.
		subField.mValues = new RecordSet();
		
		if (!query.equals("")) {
			
			RecordSet queryRS = parseQuery(query);
		
			for (Record temp : queryRS) {
				if (temp.get("key").equals(subField.mCode)) {
		
					subField.mValues.add(temp);
					
				}
			}
		
			// A match means this level was chosen in the saved query, so the next level loads at
			// once; size() - 1 is the index of the subfield just pushed.
			if (!subField.mValues.isEmpty()) {
				onSubfieldUpdate(mContext, subField, mSubFields.size() - 1);
			} else {
				mQuery = "";
			}
		}
	}
	
	public void onSubfieldUpdate(final AppActivity context, final SearchFilterField subField, int position) {
		// getView makes sure mParentView and mProgressBar exist, because this method can run
		// during restore before the form has asked for the view.
		getView((AppActivity) Global.context);
		
		// Removes every level deeper than the changed one: changing level 1 of 4 leaves levels 0
		// and 1.
		while (mSubFields.size() > position + 1) {
			try {
				mSubFields.remove(position + 1);
			} catch (Exception e) {}
		}
		
		updateView(context); // hide empty field
		mProgressBar.setVisibility(View.VISIBLE);

		new RemoteAsyncTask<Integer, RecordSet>() {

			@Override
			protected void onPreExecute() {}

			@Override
			protected RecordSet doInBackground(Integer... params) throws Exception {
				final RecordSet result;
				
				int value = -1;
				
				// The remote lookup needs an option id, so the first selected value is matched to
				// its option; with no match, value stays -1, the result is empty and the chain
				// ends there.
				for(Record r : subField.mOptions) {
					if (r.get("value").equals(subField.mValues.get(0).get("value"))) {
						value = r.getInt("id");
						break;
					}
				}
				
				if (value == -1) {
					result = new RecordSet();
				} else {
					XMLNode response = RemoteContent.readXML("http://www.listings.example/xml/atributi.aspx?filter=1&value=" + value);
					// Child definitions are read from root/filteri/filter, and only the first one
					// is pushed.
					result = response.toRecordSet("root/filteri/filter");
				}
				
				return result;
			}

			@Override
			protected void onSuccess(RecordSet result) {
				mProgressBar.setVisibility(View.GONE);
				// An empty result means the selected value has no deeper level.
				if (!result.isEmpty()) {
					// mQuery is passed along so that a restore in progress continues into the new
					// level.
					push(result.get(0), mQuery);
					updateView(mContext);
				}
			}

			@Override
			protected void onCancelled() {}

			@Override
			protected void onError_NoActiveNetwork() {
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			protected void onError_NetworkTimeout() {
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			protected void onError_NetworkError() {
				mProgressBar.setVisibility(View.GONE);
			}
		}.execute();
	}
	
	@Override
	public ViewGroup getFieldView(AppActivity context, ViewGroup viewBase) {
		try {
			mContext = context;
			
			mBaseView = viewBase;
			
			this.mParentView = (LinearLayout) mBaseView.findViewById(R.id.type_multiple);
			this.mProgressBar = (LinearLayout) mBaseView.findViewById(R.id.type_multiple_progress);

			mParentView.setVisibility(View.VISIBLE);
			
			viewBase.findViewById(R.id.label).setVisibility(View.GONE);
			
			// The first level is pushed only once, after mContext and the view fields set above
			// exist, because push and onSubfieldUpdate use them.
			if (!this.mInitialized) {
				mInitialized = true;
				push(mDefinition, mQuery);
			}
			
			return mBaseView;
		} catch (Exception e) {
			e.printStackTrace();
			// If building the view fails, an empty container is returned so the form can still lay
			// out.
			return new FrameLayout(context);
		}
	}
	
	@Override
	protected RecordSet parseFieldQuery(RecordSet values) {
		// Keeps all pairs from the query; each subfield picks out its own pairs later, in push.
		mValues = values;
		
		return values;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void updateView(Context context) {
		// Rebuilds from scratch. Each subfield gets a freshly inflated layout as its mView before
		// getFieldView runs, and refresh fills it without the subfield's own updateView override.
		// Redrawing therefore does not start another remote load.
		mParentView.removeAllViews();
		
		for (int i = 0; i < mSubFields.size(); i++) {
			try {
				ViewGroup vg = (ViewGroup) View.inflate(mContext, R.layout.z_inc_filter_field, null);
				((TextView) vg.findViewById(R.id.label)).setText(mSubFields.get(i).mName);
				mSubFields.get(i).mView = vg;
				mParentView.addView(mSubFields.get(i).getFieldView(mContext, vg));
				((ManualRefresh) mSubFields.get(i)).refresh(mContext);
			} catch (Exception e) {}
		
		}
		
		if (mQuery.equals("")) {
			mProgressBar.setVisibility(View.GONE);
		}
	}
	
	private RecordSet getValues() {
		RecordSet values = new RecordSet();

		for (int i = 0; i < mSubFields.size(); i++) {
			try {
				values.merge(mSubFields.get(i).mValues);
			} catch (Exception e) {}
		}

		return values;
	}
	
	@Override
	public String toQuery() {
		// Rebuilt from the subfields on every call, so the query reflects the current choice at
		// each level.
		mValues = getValues();
		return super.toQuery();
	}

	private interface ManualRefresh {
		public void refresh(Context context);
	}
	
	private class SearchFilterField_Spinner_Subfield extends SearchFilterField_Spinner implements ManualRefresh {

		public SearchFilterField_Spinner_Subfield(Record definition, String query, int position) {
			super(definition, query);
		}

		@Override
		public void refresh(Context context) {
			super.updateView(context);
		}
	}
	
	private class SearchFilterField_SpinnerSingle_Subfield extends SearchFilterField_SpinnerSingle implements ManualRefresh {
		private final int mPosition;

		public SearchFilterField_SpinnerSingle_Subfield(Record definition, String query, int position) {
			super(definition, query);
			mPosition = position;
		}

		/**
		 * After each redraw of this level through its own updateView, all levels below it are
		 * dropped and reloaded from the new choice.
		 */
		@Override
		public void updateView(Context context) {
			super.updateView(context);
			SearchFilterField_Complex.this.onSubfieldUpdate((AppActivity) context, this, mPosition);
		}

		/**
		 * Redraws this level without triggering the reload; the parent's updateView uses this.
		 */
		@Override
		public void refresh(Context context) {
			super.updateView(context);
		}
	}
}
