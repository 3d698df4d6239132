/*
 * Shows a search filter form for one section. set() stores the section id and filter, and on first
 * resume the field definitions are fetched from the server in the background and turned into
 * SearchFilterField views. Option blocks of the group type are gathered into one group field
 * appended after the others. Both buttons join the fields' query parts: one saves the filter
 * locally under a name the user enters, the other starts a search with it.
 */
package com.dalmeria.halooglasi.search.filter;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.PreloaderFragment;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.TryAgainListener;
import com.dalmeria.halooglasi.local.LocalActivity;
import com.dalmeria.halooglasi.search.SearchActivity;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.util.ArrayList;

public class SearchFilterFragment
	extends PreloaderFragment
{
	/**
	 * Section and filter to edit; set() must be called before the first resume, since a zero id or
	 * a null filter means no form is loaded.
	 */
	SearchFilter mFilter;
	int mSectionId;
	
	/**
	 * Every built field, in form order; both button handlers read their query parts from this
	 * list.
	 */
	final ArrayList<SearchFilterField> filterFields = new ArrayList<SearchFilterField>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.search__filter_frag, null);
		view.addView(buildPreloader(inflater));
			
		return view;
	}
	
	@Override
	protected void onFirstResume()
	{
		super.onFirstResume();
		// Retrying after a network error repeats the whole first-resume load.
		setTryAgainListener(new TryAgainListener()
		{
			@Override
			public void tryAgain() {
				onFirstResume();
			}
		});

		// Load layout from server if we have data
		if(mSectionId != 0 && mFilter != null)
		{
			showForm(mSectionId, mFilter);
		}
	}
	
	public void set(int sectionId, SearchFilter filter)
	{
		mFilter = filter;
		mSectionId = sectionId;
	}
	
	protected void showForm(final int sectionId, final SearchFilter filter)
	{
		super.onFirstResume();

		new RemoteAsyncTask<Object, RecordSet>()
		{
			@Override
			protected void onPreExecute() {
				showPreloader(getActivity().getString(R.string.loading_filter));
			}

			protected RecordSet doInBackground(Object... args)
					throws Exception {
				// Each filter element under root/filteri becomes one record describing a field.
				return RemoteContent.readXML("http://www.classifieds.example/xml/atributi.aspx?filter=1&rubrika_id="+sectionId)
						.toRecordSet("root/filteri/filter");
			}

			protected void onSuccess(RecordSet result) {
				if(result.size() == 0)
				{
					// An empty result means the section offers no extra filters, so the activity
					// closes with that message.
					context.finish(R.string.this_section_cannot_be_additionally_filtered);
				}
				
				// The fragment may have been destroyed while loading, so the form is built only if
				// it is still alive.
				if(! isDestroyed())
				{
					// Hide preloader and build layout into the empty container
					hidePreloader();					
					buildForm((LinearLayout) getView().findViewById(R.id.form), result, filter);
				}
			}
			
			@Override
			protected void onCancelled(){
				context.finish();
			}			

			@Override
			protected void onError_NoActiveNetwork() {
				showNoNetwork();
			}

			@Override
			protected void onError_NetworkTimeout() {
				showNetworkError();
			}

			@Override
			protected void onError_NetworkError() {
				showNetworkError();
			}
		}.execute();
	}	
	
	/********************
	 *  BUILD UI METHOD
	 *******************/
	private void buildForm(LinearLayout formContainer, RecordSet result, final SearchFilter filter)
	{
		RecordSet group = new RecordSet();
		for(Record resultOptionBlock : result)
		{
			// Group-type blocks are not built as fields here; each becomes an option whose id
			// comes from key and whose naziv serves as both label and value.
			if(resultOptionBlock.getInt("tip") == SearchFilterField.TYPE_GROUP)
			{
				group.add(new Record("id", resultOptionBlock.getInt("key"),
						"naziv", resultOptionBlock.get("naziv"),
						"value", resultOptionBlock.get("naziv"),
						"code", resultOptionBlock.get("code")));
				
				continue;
			}
			
			SearchFilterField filterField = SearchFilterField.factory(resultOptionBlock, filter.getQuery());
			filterFields.add(filterField);
			formContainer.addView(filterField.getView(context));			
		}	
		
		// Collect all type 1 options into a single group field
		if(group.size() > 0)
		{
			SearchFilterField filterField = new SearchFilterField_Group(group, filter.getQuery());
			filterFields.add(filterField);
			formContainer.addView(filterField.getView(context));
		}

		/*******************
		 * FORM OPERATIONS
		 ******************/
		getView().findViewById(R.id.btn_filterSave).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only a non-empty query is stored on the filter, after which the user is asked
				// for a name to save it under.
				String newFilterQuery = getQuery(filterFields);
				if(newFilterQuery.length() > 0)
				{
					filter.setQuery(newFilterQuery);
					selectName();
				}
				else
				{
					context.showToast(R.string.please_select_at_least_one_search_criteria);
				}
			}
		});
		
		getView().findViewById(R.id.btn_filterGo).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String newFilterQuery = getQuery(filterFields);
				if(newFilterQuery.length() > 0)
				{
					filter.setQuery(newFilterQuery);
					// Opens the search screen for this section, passing the updated filter as a
					// record.
					context.triggerAction(SearchActivity.class, "Section", mSectionId, filter.toRecord());					
				}
				else
				{
					context.showToast(R.string.please_select_at_least_one_search_criteria);
				}
			}
		});		
	}	
	
	/*****************
	 * DATA GETTERS
	 ****************/
	private String getQuery(ArrayList<SearchFilterField> filterFields)
	{
		// Empty parts are skipped, so fields returning "a=1", "" and "b=2" give "a=1&b=2".
		StringBuilder queryToSend = new StringBuilder();
		for(SearchFilterField filterField : filterFields)
		{
			if( ! filterField.toQuery().equals(""))
			{
				if(queryToSend.length() > 0)
				{
					queryToSend.append("&");
				}
				
				queryToSend.append(filterField.toQuery());
			}			
		}
		
		return queryToSend.toString();		
	}	
	
	/*****************
	 * SAVE PREPARATIONS
	 ****************/
	private void selectName()
	{
		// The helper returns the dialog and its text input as elements 0 and 1 of an array.
		Object[] relatedObjects = context.showInputDialog(R.string.please_enter_a_name_for_this_filter_so_you_can_regonize_it_later, R.string.save_filter);
		final AlertDialog alert = (AlertDialog) relatedObjects[0];
		final EditText input = (EditText) relatedObjects[1];
		
		// The keyboard action and the positive button both lead to the same save.
		context.setDialogClickListeners(new AppActivity.DialogClickListeners() {			
			@Override
			public void onEditorActionListener() {
				save(input, alert);
			}
			
			@Override
			public void OnPositiveButtonClick() {
				save(input, alert);
			}
		});
		
		// DEFAUT DATA
		input.setText(mFilter.getName());
	}		
	
	private void save(EditText input, AlertDialog alert)
	{
		String name = input.getText().toString();
		// An empty name leaves the dialog open and shows a prompt instead.
		if( ! name.equals(""))
		{
			mFilter.setName(name);
			// The filter is tagged with the current portal's image before saving.
			mFilter.setImage(AppActivity.mPortal.get("image"));
			// Only a successful save dismisses the dialog, opens the saved filters list and closes
			// this activity; on failure the dialog stays open.
			if(new Filter(context).save(mFilter))
			{
				context.showToast(R.string.filter_has_been_saved);
				alert.dismiss();
				context.triggerAction(LocalActivity.class, "Filters");
				context.finish();
			}
			else
			{
				context.showToast(R.string.unknown_error_occured);
			}
		}
		else
		{
			context.showToast(R.string.please_enter_the_name_of_the_filter);
		}		
	}
	
	public void showPreloader(String loadingText)
	{
		super.showPreloader(loadingText);
		// The button row stays hidden while loading and is shown again by hidePreloader once the
		// form is built.
		getView().findViewById(R.id.buttons).setVisibility(View.GONE);
	}
	
	public void hidePreloader()
	{
		super.hidePreloader();
		getView().findViewById(R.id.buttons).setVisibility(View.VISIBLE);
	}
}
