/*
 * A RelativeLayout panel that shows a list loaded in pages off the UI thread. The first page gets
 * a full-panel preloader and later pages get a footer row. loadList stores the search record,
 * shows the preloader and runs ListPanelAdapter.getData at offset 0 in an AsyncTask. show then
 * fills or refills a RecordSetAdapter whose scroll-end hook fetches more pages at the current item
 * count. Subclasses supply the preloader views and react to the loading, empty, no-network and
 * error states through the abstract callbacks; setResources must run first, since the list,
 * preloader and context all come from it.
 */
package com.dalmeria.halooglasi;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

import java.io.NotActiveException;
import java.nio.channels.NoConnectionPendingException;

public abstract class ListPanel extends RelativeLayout {

    /**
     * Set only by setResources; isReady treats a non-null value as the sign that inflation has
     * already happened.
     */
    protected AppActivity mContext;

    /**
     * Layout of the whole panel and of each row; the row layout is handed to RecordSetAdapter.
     */
    protected int mListResource;
    protected int mListItemResource;

    protected View mEmpty;
    protected ViewGroup mPreloaderFooter;
    protected ViewGroup mPreloader;
    /**
     * Taken as the first child of the inflated list layout, so that layout's first view must be a
     * ListView.
     */
    protected ListView mList;

    /**
     * Kept from the last loadList call so that scroll-driven page loads reuse the same search.
     */
    protected Record mSearchParams;

    /**
     * Supplies data, preparation, row binding and clicks; must be set before loadList, since both
     * loading paths call it.
     */
    protected ListPanelAdapter mListPanelAdapter;
    /**
     * Created on the first successful load and reused afterwards; onListScrollEnding reads null
     * here as nothing loaded yet.
     */
    protected RecordSetAdapter mRecordSetAdapter;

    /**
     * Inflates at once; the Context-only constructors leave the panel unready until setResources
     * is called.
     */
    public ListPanel(AppActivity context, int list, int listItem) {
        super(context);
        setResources(context, list, listItem);
    }

    public ListPanel(Context context) {
        super(context);
    }

    public ListPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setResources(AppActivity context, int list, int listItem) {
        // The guard makes setResources take effect once; later calls with other resources are
        // ignored.
        if(!isReady()) {
            mContext = context;
            mListResource = list;
            mListItemResource = listItem;

            View.inflate(mContext, mListResource, this);
            mList = (ListView) getChildAt(0);

            // Define preloading view
            mPreloader = getPreloader();
            // The preloader is added on top of the list; the footer preloader is only built here
            // and is attached to the list in show.
            addView(mPreloader);

            // Define footer preloading view
            mPreloaderFooter = getFooterPreloader();
        }
    }

    public void setListPanelAdapter(ListPanelAdapter listPanelAdapter) {
        mListPanelAdapter = listPanelAdapter;
    }

    @SuppressWarnings("SameParameterValue")
    public void setEmpty(int empty, String text) {
        // Define empty view
        mEmpty = View.inflate(mContext, empty, this);
        // With this panel as root, View.inflate attaches the layout and returns the panel itself,
        // so mEmpty is the panel and the lookup below searches all of its children.
        mContext.applyRecordOnLayout(new Record("empty", text), mEmpty);

        // Hide original empty text view
        mEmpty.findViewById(R.id.empty).setVisibility(View.GONE);
    }

    public void loadList(final Record searchParams, boolean checkConnectionBeforeLoading, String preloader_text) {

        // Stored before the network check so a later retry or scroll load uses these parameters
        // even when this call stops early.
        mSearchParams = searchParams;

        // When the check is skipped, a missing connection surfaces later as whatever getData
        // throws, routed through clearPreloader(Exception).
        if(checkConnectionBeforeLoading && !Global.hasNetworkConnection()) {
            onNoNetwork(mPreloader);
            return;
        }

        showPreloader(preloader_text);

        // Perform the loading in background
        new AsyncTask<Object, Integer, RecordSet>() {
            Exception mException;

            public AsyncTask init() {
                // Placeholder so that a null result from getData without a throw still reaches
                // onError with a non-null exception.
                mException = new Exception();
                return this;
            }

            @Override
            protected RecordSet doInBackground(Object... param) {
                try {
                    // Offset 0 requests the first page; the scroll path passes the adapter's item
                    // count instead.
                    return mListPanelAdapter.getData(mSearchParams, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    mException = e;
                    return null;
                }
            }

            // Handle results on UI thread...
            @Override
            protected void onPostExecute(RecordSet rs) {
                // Null means failure; an empty non-null set is still shown, as an empty list.
                if(rs != null) {
                    show(rs);
                } else {
                    clearPreloader(mException);
                }
            }

        }.init().execute();
    }

    /**
     * Rebuilds the footer, runs the adapter's prepare step, then either creates the
     * RecordSetAdapter or replaces its contents, and finally hides the preloader.
     */
    private void show(RecordSet rs) {
        // Remove old footer loading view
        if(mPreloaderFooter != null) {
            mList.removeFooterView(mPreloaderFooter);
        }

        // Create new footer loading view
        mPreloaderFooter = getFooterPreloader();
        // A fresh footer on each load drops any no-more or error state the previous footer was
        // showing.
        if(mPreloaderFooter != null) mList.addFooterView(mPreloaderFooter);

        // Load adapter
        rs = mListPanelAdapter.prepare(rs, mList);
        if(mRecordSetAdapter == null) {
            mRecordSetAdapter = new RecordSetAdapter(mContext, rs, mListItemResource, mList) {
                @Override
                public View each(Record item, Integer position, View v, View list) {
                    return mListPanelAdapter.each(item, position, v, list);
                }

                @Override
                public void onClick(Record item, Integer position, View v, View list) {
                    mListPanelAdapter.onClick(item, position, v, list);
                }

                @Override
                public void onListScrollEnding() {
                    // Check if any network connection is available
                    if(!Global.hasNetworkConnection()) {
                        onFooterNoNetwork(mPreloaderFooter);
                        return;
                    }

                    // Perform the loading in background
                    new AsyncTask<Object, Integer, RecordSet>() {
                        Exception mException;

                        public AsyncTask init() {
                            mException = new Exception();
                            return this;
                        }

                        @Override
                        protected void onPreExecute() {
                            mLoadingMore = true; // It's important for avoiding multiple exectution of this function
                            onFooterLoading(mPreloaderFooter);
                        }

                        @Override
                        protected RecordSet doInBackground(Object... param) {
                            try {
                                // The current count is the next page's offset: with 20 items
                                // loaded, the request starts at 20.
                                return mListPanelAdapter.getData(mSearchParams, getCount());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                mException = ex;
                                return null;
                            }
                        }

                        // Handle results on UI thread...
                        @Override
                        protected void onPostExecute(RecordSet rs) {
                            if(rs != null) {
                                // An empty page means the end of the data, so the footer switches
                                // to its no-more state instead of appending.
                                if(rs.size() > 0) {
                                    add(rs);
                                } else {
                                    onFooterNoMore(mPreloaderFooter);
                                }
                            } else {
                                onFooterError(mPreloaderFooter, mException);
                            }
                            // Cleared on every outcome so a later scroll can trigger the next
                            // request.
                            mLoadingMore = false;
                        }
                    }.init().execute();
                }
            };
        } else {
            // Reload path: the old rows are dropped rather than appended, since this is a new
            // first page.
            mRecordSetAdapter.clear();
            mRecordSetAdapter.add(rs);
            mRecordSetAdapter.notifyDataSetChanged();
        }

        clearPreloader();
    }

    /**
     * Returns false while no load has completed yet, and true once the call has been forwarded.
     */
    public boolean onListScrollEnding() {
        if(mRecordSetAdapter == null) return false;
        mRecordSetAdapter.onListScrollEnding();
        return true;
    }

    public abstract ViewGroup getPreloader();

    public abstract void onLoading(ViewGroup preloader);

    public abstract ViewGroup getFooterPreloader();

    public abstract void onFooterLoading(ViewGroup footerPreloader);

    /**
     * Hides the list while the preloader shows, fills its preloader_text field through a record
     * and lets the subclass start its loading state.
     */
    public void showPreloader(String preloader_text) {
        mList.setVisibility(View.GONE);
        mPreloader.setVisibility(View.VISIBLE);
        mContext.applyRecordOnLayout(new Record("preloader_text", preloader_text), mPreloader);
        onLoading(mPreloader);
    }

    public void clearPreloader() {
        mList.setVisibility(View.VISIBLE);
        mPreloader.setVisibility(View.GONE);
    }

    public abstract void onFooterNoNetwork(ViewGroup preloader);

    public abstract void onNoNetwork(ViewGroup preloader);

    public abstract void onFooterError(ViewGroup preloader, Exception ex);

    public abstract void onError(ViewGroup preloader, Exception ex);

    public abstract void onFooterNoMore(ViewGroup preloader);

    public abstract void onEmpty(ViewGroup preloader);

    /**
     * Acts only while the full preloader is visible; NotActiveException maps to onEmpty,
     * NoConnectionPendingException to onNoNetwork, and anything else to onError.
     */
    public void clearPreloader(Exception ex) {
        if(mPreloader != null && mPreloader.getVisibility() == View.VISIBLE) {
            if(ex instanceof NotActiveException) {
                onEmpty(mPreloader);
            } else {
                if (ex instanceof NoConnectionPendingException) {
                    onNoNetwork(mPreloader);
                } else {
                    onError(mPreloader, ex);
                }
            }
        }
    }

    public boolean isReady() {
        return mContext != null;
    }

    public interface ListPanelAdapter {
        /**
         * Throws to report failure; for the first page the thrown type chooses the callback in
         * clearPreloader, while later pages always go to onFooterError.
         */
        RecordSet getData(Record searchParams, int position) throws NoConnectionPendingException, NetworkErrorException, Exception;
        RecordSet prepare(RecordSet rs, ListView list);
        View each(Record item, Integer position, View v, View list);
        void onClick(Record item, Integer position, View v, View list);
    }
}
