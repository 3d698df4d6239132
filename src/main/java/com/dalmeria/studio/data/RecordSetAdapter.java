/*
 * Binds a RecordSet to a ListView, GridView or Spinner, showing a view with id empty in place of
 * the list while there are no records. ArrayAdapter is given the same RecordSet, so changes
 * through either reach one list, and every notifyDataSetChanged rechecks the empty state. Rows are
 * inflated from one layout, filled by the activity's applyRecordOnLayout and wired to click hooks,
 * while subclasses override each, onClick, onLongClick and onListScrollEnding.
 */
package com.dalmeria.studio.data;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;

import java.util.Map;

public class RecordSetAdapter extends ArrayAdapter<Record> {

	protected RecordSet mRecords;
	protected View mListView;
	protected int mListitem;
	protected DalmeriaActivity mContext;
	public boolean mLoadingMore = false;

	public RecordSetAdapter(DalmeriaActivity context, RecordSet records, int listitem, View listView) {
		super(context, listitem, records);

		mRecords = records;
		mListView = listView;
		mListitem = listitem;
		mContext = context;

		// With no records at start, showEmptyText returns true, so the adapter is neither attached
		// to the view nor given listeners.
		if(!showEmptyText())
		try {
			if(listView == null) throw new Exception("ListView cound not be found. Make sure to call setContentView() before adapter.");

			if(listView instanceof GridView) (getGridView()).setAdapter(this);
			else if(listView instanceof ListView){
				getListView().setAdapter(this);
				getListView().setOnScrollListener(new AbsListView.OnScrollListener(){ 
	                @Override 
	                public void onScrollStateChanged(AbsListView view, int scrollState){}

	                @Override 
	                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
	                    // This fires on every scroll event while the last row is visible; only
	                    // mLoadingMore stops repeated calls.
	                    if(firstVisibleItem + visibleItemCount == totalItemCount && !mLoadingMore){
	                        onListScrollEnding();
	                    }
	                }
	            });
			}
			else if(listView instanceof Spinner){
				getSpinner().setAdapter(this);
				getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
						// Selections are routed to onClick with a null row view.
						RecordSetAdapter.this.onClick(records.get(pos), pos, view, null);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
					
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public RecordSetAdapter(DalmeriaActivity context, RecordSet records, int listitem, int listView) {
		// The view is looked up by id, so the activity's content view must already be set.
		this(context, records, listitem, context.findViewById(listView));
	}

	public void add(RecordSet records){
		for(Record r : records){
			this.add(r);
		}
		this.notifyDataSetChanged();
	}

	public ListView getListView() {
		return (ListView) mListView;
	}
	
	public GridView getGridView() {
		return (GridView) mListView;
	}
	
	public Spinner getSpinner() {
		return (Spinner) mListView;
	}

	public void removeFooterView(View footer){
		getListView().removeFooterView(footer);
	}
	
	public void remove(int index){
		mRecords.remove(index);
		this.notifyDataSetChanged();
	}
	
	/**
	 * A recycled view's tag, when present, is read as the Record it last showed, and loads for its
	 * ImageRecord values are cancelled so they do not land in the reused row.
	 */
	protected View inflate(Integer resource, View convertView){
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(mListitem, null);
		}
		
		Record saved = (Record) convertView.getTag();
		if(saved != null){
			for(Map.Entry<String, Object> e : saved.entrySet()){
				Object obj = e.getValue();
				if(obj instanceof ImageRecord){
					String url = ((ImageRecord) obj).getURL();
					Global.debug("canceled: "+url, Log.ERROR);
					ImageRecord.cancelLoading(url);
				}
			}
		}
		
		return convertView;
	}
	
	@Override
    public View getView(final int n, View convertView, ViewGroup parent) {
		
		final Record record = mRecords.get(n);
		if(record == null) return convertView;
		
    	convertView = inflate(mListitem, convertView);
        
        // The clickable part is found by the resource name "item" at run time; without it, the row
        // is returned unbound and without listeners.
        View listItem = convertView.findViewById(mContext.getResources().getIdentifier("item", "id", mContext.getPackageName()));
        if(listItem == null){
			Log.e("RecordSetAdapter", "Cound not found View with id @+id/item.");
			return convertView;
        }
        
        mContext.applyRecordOnLayout(record, convertView);
        
        final View listItemFinal = listItem;
        final View convertViewFinal = convertView;
        
        // Listeners are set again on every bind because a recycled row may now show a different
        // record and position.
        listItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    RecordSetAdapter.this.onClick(record, n, listItemFinal, convertViewFinal);
			}
		});
        
        listItem.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
			    return RecordSetAdapter.this.onLongClick(record, n, listItemFinal, convertViewFinal);
			}
		});

        return each(record, n, listItemFinal, convertViewFinal);
    }

	public int size(){
		return mRecords.size();
	}
	
	/**
	 * Looks for R.id.empty through the list's parent. The list is hidden only when it is not a
	 * ListView with headers, so headers stay visible. The result is true whenever there are no
	 * records, even if no empty view exists.
	 */
	private boolean showEmptyText(){
		boolean result = false;
		
		if(mListView != null && this.size() < 1){
			View empty = ((View) mListView.getParent()).findViewById(R.id.empty);
			if(empty != null) {
				empty.setVisibility(View.VISIBLE);
				if(!(mListView instanceof ListView) || getListView().getHeaderViewsCount() == 0){
					mListView.setVisibility(View.GONE);
				}
			}
		
			result = true;
		} else if(mListView != null) {
			// Records again: the empty view gives way to the list.
			View empty = ((View) mListView.getParent()).findViewById(R.id.empty);
			if(empty != null && empty.getVisibility() == View.VISIBLE) {
				empty.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}
		
		return result;
	}

	public View each(Record record, Integer index, View item, View view) { return view; }
	public void onClick(Record record, Integer index, View item, View view) {}
	public boolean onLongClick(Record record, Integer index, View item, View view) { return false; }
	public void onListScrollEnding() { }

    public void setAnimation(LayoutAnimationController animation){
        try{
            ((ViewGroup) mListView).setLayoutAnimation(animation);
        }
        catch(Exception e){
            Log.w("RecordSetAdapter", "Error applying animation to the list.");
            e.printStackTrace();
        }
    }

	@Override
	public void notifyDataSetChanged(){
		super.notifyDataSetChanged();
		showEmptyText();
	}
}
