/*
 * Loads one advert's details from the feed in the background, collects its non-empty image URLs
 * into mImages and pages them in a LockingHorizontalScrollView. The first page is built as soon as
 * the data arrives; later pages are inflated on demand by the end listener, which looks up mImages
 * by page index. Page changes refresh the "n/total" counter through setPage. mImgNumber first
 * holds the feed's image count and is then reset to the list size, so the counter and the pages
 * agree.
 */
package com.dalmeria.halooglasi;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

public class GalleryActivity extends AppActivity
{   
	RecordSet mImages   = new RecordSet();
    int mImgNumber;

    /**
     * advertId is sent as the "adid" query parameter; image_position is the zero-based page the
     * gallery should open at. The screen size is passed to every ImageRecord as its target size.
     */
    public void __Index(final Integer advertId, final Integer image_position)
    {
       layout = null;
       setContentView(R.layout.gallery__index);

       final int width = (getWindowManager().getDefaultDisplay().getWidth());
       final int height = (getWindowManager().getDefaultDisplay().getHeight());

       final LockingHorizontalScrollView galleryView  = (LockingHorizontalScrollView)findViewById(R.id.gallery_view);


        final Record searchParams = new Record("adid", advertId);
        
        final AsyncTask<Object, Integer, Record> mLoadTask = new AsyncTask<Object, Integer, Record>()
        {
            Record mAdvert;

			@Override
            protected Record doInBackground(Object... params)
            {
                try
                {
                    // The URL is FEED_BASE plus FEED_AD_DETAILS plus "?" and the encoded
                    // parameters. Only the root/oglas node becomes the record. Any failure leaves
                    // mAdvert null, so onPostExecute does nothing and the gallery preloader stays
                    // visible.
                    mAdvert = RemoteContent.readXML((HaloConfig.FEED_BASE + HaloConfig.FEED_AD_DETAILS + "?" + searchParams.toQuery())).toRecord("root/oglas");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return mAdvert;
            }

            @Override
            protected void onPostExecute(Record result)
            {
                if (result != null)
                {      
                	
                    // Image keys are numbered from 1: a count of 3 reads urlSlike1, urlSlike2 and
                    // urlSlike3. Entries with an empty URL are not added, and page n shows
                    // mImages.get(n), so the pages are counted from the list.
                    mImgNumber = result.getInt("brojSlika");
                    String imagePath;
                    for(int i = 1; i<=mImgNumber;i++)
                    {
                    	imagePath = result.get("urlSlike"+i);
                    	if(!imagePath.equals(""))
                    		mImages.add(new Record(
                    			"image", new ImageRecord(GalleryActivity.this, imagePath, width, height, false, "c", R.drawable.empty)
	                            .setListener(new ImageRecord.Listener()
	                            {
	                                // When a page's image arrives, the spinner in the same
	                                // RelativeLayout is hidden and the image is shown; the
	                                // drawable is returned unchanged.
	                                @Override
	                                public Drawable onImageLoad(ImageView imageView, Drawable drawable)
	                                {
	
	                                    ((RelativeLayout) imageView.getParent()).findViewById(R.id.preloader).setVisibility(View.GONE);
	                                    imageView.setVisibility(View.VISIBLE);
	 
	                                    return drawable;
	                                }
	                            }))
	                        );
                    }
                    
                    
                    
                    
                    
                    
                    // The scroll view needs the real page count and start position before any page
                    // is attached.
                    mImgNumber = mImages.size();
                    galleryView.sizeOfscrolls = mImgNumber;
                    galleryView.afterPrescrolls = 1;
                    
                    galleryView.middlePrescrolls = image_position;
                    
                    
                    // The loading overlay is hidden only when the advert was read successfully.
                    findViewById(R.id.gallery_preloader).setVisibility(View.GONE);

                    // Only the first page is built here, when there is an image; later pages
                    // come from setNewView.
                    if (mImgNumber > 0)
                    {
                    View first = View.inflate(GalleryActivity.this, R.layout.gallery__item, null);
                    applyRecordOnLayout(mImages.get(0), first);
                    galleryView.setViewAt(0, first);
                    
                    setPage(0);
                    }
                   
                    // Page 0 is already on screen, so a jump is set up only for a later position,
                    // and it runs only once the scroll view reports its pages loaded.
                    if(image_position>0)
                    {
                    galleryView.setAfterScrollsListener(new LockingHorizontalScrollView.AfterScrollsListener()
                    {
						@Override
						public void onAfterScrollsLoaded(LockingHorizontalScrollView lhsv)
						{
		                    lhsv.setPosition(image_position);
						}
                    	
                    });
                    }
                  
                    // page is zero-based. On a gallery of 5 images, page 2 shows "3/5".
                    galleryView.setOnChangeListener(new LockingHorizontalScrollView.OnChangeListener()
                    {

						@Override
						public void onChange(Integer page, Integer move)
						{
		                    

							setPage(page);
							
						}
                    	
                    });
                    
                    // Nothing is offered before the first page. A next preloader is offered only
                    // when there is at least one page. setNewView builds page nextPage from
                    // mImages.get(nextPage), so nextPage must lie between 0 and size minus 1.
                    galleryView.setEndListener(new LockingHorizontalScrollView.EndListener()
                    {
						@Override
						public View setPrevPreloader()
						{							
							return null;
						}
						
						@Override
						public View setNextPreloader()
						{
							return galleryView.sizeOfscrolls > 0 ? View.inflate(GalleryActivity.this, R.layout.gallery__item, null) : null;
						}
						@Override
						public View setNewView(Integer nextPage, Integer move)
						{
							View next = View.inflate(GalleryActivity.this, R.layout.gallery__item, null);
							applyRecordOnLayout(mImages.get(nextPage), next);
							return next;
						}
							
                    });
                }
            }
        };
        
        // The task reads searchParams from the enclosing method and ignores the advertId it is
        // passed.
        mLoadTask.execute(advertId);

    }
    
    /**
     * Shows the one-based page over mImgNumber. After three of four URLs survive, setPage(0) shows
     * "1/3".
     */
    protected void setPage(Integer page)
    {
    	TextView count_of = (TextView) findViewById(R.id.count_of);
    	count_of.setVisibility(View.VISIBLE);
    	if(count_of!=null) count_of.setText((page+1)+"/"+mImgNumber);
    }
}
