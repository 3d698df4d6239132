/*
 * Shows the home grid of ad sections along with a search field. On the first resume, sections
 * cached by Home are drawn at once if there are any, and a fresh list is always requested from the
 * server. The fresh list is always saved to the cache. It is drawn, and its errors are shown, only
 * when no grid exists yet, and mSectionsAdapter marks that state. Searches open SearchActivity
 * once the trimmed term is long enough.
 */
package com.dalmeria.halooglasi.index;

import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dalmeria.halooglasi.HaloConfig;
import com.dalmeria.halooglasi.PreloaderFragment;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.TryAgainListener;
import com.dalmeria.halooglasi.search.SearchActivity;
import com.dalmeria.halooglasi.search.filter.SearchFilter;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class IndexHomeFragment extends PreloaderFragment {
	/**
	 * Holds the sections from the cache or from the server. printSectionsToGrid rewrites br_oglasa
	 * and image inside these records.
	 */
	private RecordSet mSections;
	/**
	 * Stays null until a grid has been built. The remote callbacks check it so a cached grid is
	 * not redrawn or covered by an error view.
	 */
	private RecordSetAdapter mSectionsAdapter;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.index__home_frag, null);
				
	    // Default content
	    view.addView(buildPreloader(inflater));

	    return view;
	}

	@Override
    protected void onFirstResume() {
		// Try again restarts the Home action and finishes the current activity, so the screen is
		// built again from scratch.
		setTryAgainListener(new TryAgainListener() {
			@Override
			public void tryAgain() {
				triggerAction(IndexActivity.class, "Home");
				
				context.finish();
			}
        });
		
		// ======= SECTIONS ==========================================================================================================================================
		
		mSections = new Home(context).getSections();
		if (mSections != null && mSections.size() > 0) {
			context.v("Sections loaded from database cache");
			
			printSectionsToGrid();
		}

		new RemoteAsyncTask<Object, RecordSet>() {			
			@Override
			protected void onPreExecute() {
				if (mSectionsAdapter == null) {
					showPreloader(R.string.please_wait);
				}
			}

			@Override
			protected RecordSet doInBackground(Object... arg0) throws Exception {
				// Each rubrika element under root/rubrike becomes one record of the returned set.
				RecordSet sections = RemoteContent.readXML("http://www.classifieds.example/xml/rubrike.aspx").toRecordSet("root/rubrike/rubrika");
				
				return sections;
			}			
			
			@Override
			protected void onCancelled() {
				context.finish();
			}

			@Override
			protected void onSuccess(RecordSet sections) {
				// The cache write below runs before printSectionsToGrid, which wraps br_oglasa and
				// replaces image in these records.
				mSections = sections;
				
				new Home(context).putSections(new RecordSet(mSections));
				
				// When a cached grid is already on screen, the fresh list only updates the cache.
				// It is drawn the next time the fragment loads sections from the cache.
				if (mSectionsAdapter == null) {
					printSectionsToGrid();	
				}
			}	
			
			@Override
			protected void onError_NoActiveNetwork() {
				if (mSectionsAdapter == null) {
					showNoNetwork();
				}
			}
			
			@Override
			protected void onError_NetworkTimeout() {
				if (mSectionsAdapter == null) {
					showNetworkError();
				}
			}
			
			@Override
			protected void onError_NetworkError() {
				if (mSectionsAdapter == null) {
					showNetworkError();
				}
			}
		}.execute();		
		
		// ======= FILTER ==========================================================================================================================================
		
		context.onClick(R.id.btn_homeSearch, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
	    });

		EditText formSearch = (EditText)getView().findViewById(R.id.form_search);
		formSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					
					handled = true;
				}
				
				return handled;
			}
		});
		
		// ======= OTHER ==========================================================================================================================================
		
		// Logo action
		View view = context.findViewById(R.id.logo);
		
		// The logo view may be missing from the layout. When it is there, its click handler is
		// cleared and the header logo is set.
		if (view != null) {
			view.setOnClickListener(null);
			
			((ImageView) view).setImageResource(R.drawable.ic_header_logo);
		}
	}
	
	private void printSectionsToGrid() {
		hidePreloader();
		
		// Get properties 
		Display display = context.getWindowManager().getDefaultDisplay();
	    // Each tile is a quarter of the display width minus 20 pixels and is used for both width
	    // and height. On a display 1080 pixels wide that gives 250 by 250.
	    int width = (display.getWidth()/4) - 20;
	    
	    for (Record section: mSections) {
            // Wrap br_ogl between ( ) for simpler printing in list item.
	    	section.put("br_oglasa", "(" + section.get("br_oglasa") + ")");
	    	
            // Prepare image URL for loading by smart loader
	    	ImageRecord image = new ImageRecord(context, section.get("image"), width, width, false, "1", R.drawable.empty);
	    	image.setAnimation(R.anim.image_list);
	    	
	    	section.put("image", image);
	    }
	   	
		// Without a view the adapter is not created, so mSectionsAdapter stays null and a later
		// successful fetch can still draw the grid.
		if (getView() != null) {
			mSectionsAdapter = new RecordSetAdapter(context, mSections, R.layout.index__home_frag_list_item, getView().findViewById(R.id.list)) {
				@Override
				public void onClick(Record record, Integer i, View item, View view) {
					// The section id and its ImageRecord go to setPortal. Then the section opens
					// in SearchActivity with a SearchFilter built for the same id.
					IndexHomeFragment.this.context.setPortal(record.getInt("id"), record.get("image"));
					
					IndexHomeFragment.this.triggerAction(SearchActivity.class, "Section", record.getInt("id"), new SearchFilter(record.getInt("id")).toRecord());
				}
			};
		}
	}
	
	public void search() {
		String term = ((EditText)getView().findViewById(R.id.form_search)).getText().toString().trim();
		
		// The term is trimmed first, so spaces do not count toward SEARCH_MINIMUM_CHARACTERS.
		// Shorter terms only show a toast.
		if (term.length() >= HaloConfig.SEARCH_MINIMUM_CHARACTERS) {
			triggerAction(SearchActivity.class, "Term", term);
		} else {
			context.showToast(R.string.please_enter_minimum_3_characters);
		}
	}
}
