/*
 * Loads an image into an ImageView from a local file path or a remote URL, sized by a requested
 * width, height and screen density. Decoded images are kept two ways: as files under a ".thumbs"
 * folder in the app's cache directory, and as a soft reference in memory. showImage tries memory
 * first, then the cache file on the calling thread, and otherwise starts an AsyncTask. That task
 * decodes the local file or fetches through the resizing service URL, writes the result to the
 * cache, then applies it or retries up to MAX_TRIES. Running tasks sit in a static registry keyed
 * by URL, so the static cancelLoading can stop them from anywhere.
 */
package com.dalmeria.studio.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Display;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.view.FlushedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

public class ImageRecord extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
    /**
     * Shared by every instance and keyed by the cleaned URL. An entry is added right after execute
     * and removed in onPostExecute or by the static cancelLoading.
     */
    private static final Record mTasks = new Record();
	public static final String URL_MANICURE = "http://imageservice.example/";

    /**
     * Requested size in layout units, where zero means unspecified. It is multiplied by mDensity
     * for view sizing, the service URL and local decoding, but goes into the cache file name
     * unscaled.
     */
    public int mWidth, mHeight;
    /**
     * Screen density when density pixels were requested, else 1; for example a width of 100 at
     * density 2.0 becomes 200 pixels.
     */
    private final float mDensity;
    private Listener mListener;

    private TaskListener<Boolean> mOnLoadingCompleteListener;
    public static final String MODE_NORMAL = "0", MODE_CROP = "1", MODE_FILL = "f", MODE_CENTER = "c", MODE_FILL_CROP = "fz", MODE_CENTER_CROP = "cz";
    
    /**
     * When false, getCacheStorage returns null, so nothing is read from or written to disk.
     */
    private boolean useCache = true;

    private final Context mContext;
    /**
     * Drawable resource shown while loading; null leaves the view's current image in place.
     */
    private final Integer mPreloader;
    private final String mURL;
    private final String mMode;

    private final int MAX_TRIES = 3;
    private AsyncTask<Object, File, Drawable> asyncTask = null;
    private Animation mAnimation;
    private Animation.AnimationListener mAnimationListener;
    /**
     * True when the URL starts with '/'. Such paths are decoded with decodeScaledFile instead of
     * being fetched remotely.
     */
    private final boolean mLocal;

    private String mBackgroundColor = null;

    public static interface Listener {
        /**
         * Whatever this returns, even null, is what gets displayed and kept in the soft reference.
         */
        Drawable onImageLoad(ImageView view, Drawable sub);
    }

    // SoftReference
    private SoftReference<Drawable> mDrawableSoftReference = null;

    /**
     * Everything from the first '#' is stripped, so "/sdcard/a.jpg#x" becomes "/sdcard/a.jpg";
     * only non-local URLs pass through Global.validURL first. A null width or height becomes 0.
     */
    public ImageRecord(Context context, String URL, Integer width, Integer height, Boolean useDensityPixels, String mode, Integer preloader) {
        mContext = context;
        // uklanjanje hash dela
        if (URL.length() > 0 && URL.charAt(0) == '/') {
            mLocal = true;
            mURL = URL.replaceAll("#.*", "");
        } else {
            mLocal = false;
            mURL = Global.validURL(URL).replaceAll("#.*", "");
        }
        mMode = mode;
        mWidth = width != null ? width : 0;
        mHeight = height != null ? height : 0;
        mPreloader = preloader;
        mDensity = useDensityPixels ? mContext.getResources().getDisplayMetrics().density : 1;
    }


    public void showImage(final ImageView imageView) {
        // Starts at iteration 0, so a failing load runs at most MAX_TRIES times in total.
        showImage(imageView, 0);
    }

    @SuppressWarnings("deprecation")
	private void showImage(final ImageView imageView, int iteration) {
        // A null mode also passes this test, since MODE_NORMAL.equals(null) is false. For example,
        // MODE_CROP at 50x40 and density 1.5 fixes the view at 75x60.
        if (!MODE_NORMAL.equals(mMode) && mWidth != 0 && mHeight != 0) {
            imageView.getLayoutParams().width = (int) (mWidth * mDensity);
            imageView.getLayoutParams().height = (int) (mHeight * mDensity);
        }

        if (mPreloader != null) {
            imageView.setImageResource(mPreloader);
        }

        // An empty URL leaves only the preloader: no load starts and no listener is called.
        if (!mURL.equals("")) {
            
            // A memory hit returns at once, without the animation or the loading-complete
            // listener.
            if (getDrawable() != null) {
                imageView.setImageDrawable(getDrawable());
                return;
            }

            // Tags the view with the URL of this load. applyImage compares against this tag, so if
            // the view is reused for another record before the task ends, the older result is not
            // shown.
            imageView.setContentDescription(mURL);

            try {
                // get cache
				final File cache = getCacheStorage();
				// Computed before the task starts; it is null for local files, which never use it.
				final String manicureURL = getManicureUrl();

                // from cache
                if (cache != null && cache.exists() && !cache.isDirectory()) {
                    Global.debug("Reading image from FileCache\n(" + cache.getAbsolutePath() + ")", Global.VERBOSE);

                    Drawable drawable = new BitmapDrawable(mContext.getResources(), readBitmapFromFile(cache));

                    applyImage(imageView, drawable, false);
                }
                // from remote
                else {
                    asyncTask = new AsyncTask<Object, File, Drawable>() {

                        @Override
                        protected Drawable doInBackground(Object... params) {
                            Bitmap b = null;
                            try {

                                // Checked again because another load of the same URL may have
                                // written the file since the check above.
                                if (cache != null && cache.exists() && !cache.isDirectory()) {
                                    Global.debug("Reading image from FileCache\n(" + cache.getAbsolutePath() + ")", Global.VERBOSE);

                                    b = readBitmapFromFile(cache);
                                }
                                // remote
                                else {
                                    if (mLocal) {
                                        b = decodeScaledFile(mURL, (int) (mWidth * mDensity), (int) (mHeight * mDensity));
                                    } else {
                                        Global.debug("Reading image from Remote\n(" + manicureURL + ")", Global.VERBOSE);
                                        b = RemoteContent.readImage(manicureURL);
                                    }

                                    // Only a non-null bitmap with a cache path is saved; the log
                                    // message also appears when decoding returned null.
                                    if  (cache!=null && b != null) {
                                        cache.getParentFile().mkdirs();
                                        saveBitmap(b, cache.getAbsolutePath());
                                    } else {
                                        Global.debug("Cache file could not be determined.", Global.VERBOSE);
                                    }
                                }
                                System.gc();

                                // convert bitmap to drawable; no bitmap gives null, so the load is tried again
                                Drawable drawable = b == null ? null : new BitmapDrawable(mContext.getResources(), b);
                                return drawable;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(Drawable d) {
                            // Removed on both success and failure, so the static cancelLoading no
                            // longer finds a finished task.
                            mTasks.remove(mURL);

                            if (d != null) {
                                applyImage(imageView, d, true);
                            } else {
                                // Each retry runs the whole showImage path again, including the
                                // cache check and a new task. With MAX_TRIES 3, iterations 0, 1
                                // and 2 are tried before onError(-1).
                                if (iteration + 1 < MAX_TRIES) {
                                    showImage(imageView, iteration + 1);
                                } else {
                                    Global.debug("Image record could not apply bitmap after " + (iteration + 1) + " tries.", Global.WARNING);
                                    if (mOnLoadingCompleteListener != null) {
                                        mOnLoadingCompleteListener.onError(-1);
                                    }
                                }
                            }
                        }
                    }.execute();
                    // Registered under the cleaned URL so the static cancelLoading can find the
                    // task.
                    mTasks.put(mURL, asyncTask);
                }
            } catch (Exception e) {
                Global.debug("Image record could not apply the image", Global.WARNING);
                e.printStackTrace();
            }
        }
    }

    /**
     * Success needs a non-null drawable and a view whose content description still equals this
     * URL. Otherwise onError(-1) is reported, including when the view has moved on to another
     * image.
     */
    private void applyImage(ImageView imageView, Drawable drawable, boolean animate) {

        if (drawable != null) {
            if (mListener != null) {
                // The listener runs before the URL check, so it may be called for a view that is
                // then left unchanged.
                drawable = mListener.onImageLoad(imageView, drawable);
            }

            if (imageView.getContentDescription().equals(mURL)) {
                imageView.setImageDrawable(putDrawable(drawable));

                // do animation if provided
                if (animate && mAnimation != null) {
                    if (mAnimationListener != null) {
                        mAnimation.setAnimationListener(mAnimationListener);
                    }
                    // Keeps the animation's final frame on the view after it ends.
                    mAnimation.setFillAfter(true);

                    imageView.startAnimation(mAnimation);
                }
                if (mOnLoadingCompleteListener != null) {
                    mOnLoadingCompleteListener.onSuccess(true);
                }
                return;
            }
        }
        if (mOnLoadingCompleteListener != null) {
            mOnLoadingCompleteListener.onError(-1);
        }

    }

    private File getCacheStorage() {
		File cache = null;
		if (useCache)
		{
			String fileName = mURL.subSequence(mURL.indexOf("://") + 3, mURL.length()).toString();

			String zcMode = mMode;
			if (zcMode == null || zcMode.equals("0")) // da bi paralele u kesu bile konzistentne
				zcMode = "x";
			else if (zcMode.equals("1")) // da bi paralele u kesu bile konzistentne
				zcMode = "z";

			// The last path segment is the file name that receives the size-and-mode prefix.
			String name = fileName.split("/")[fileName.split("/").length - 1];
			fileName = fileName.replace(name, mWidth + zcMode + mHeight + "_" + name);
			fileName = fileName.replace(' ', '_');

			String cacheDir;
			// Uses external cache storage when it is mounted and available, otherwise the internal
			// cache directory.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && mContext.getExternalCacheDir() != null)
				cacheDir = mContext.getExternalCacheDir().getPath();
			else
				cacheDir = mContext.getCacheDir().getPath();
			try {
				// URL-decoding turns escapes such as %20 into real characters and can produce ".."
				// segments. The canonical containment check then rejects any path that leaves
				// .thumbs, which turns off caching for this load.
				File candidate = new File(URLDecoder.decode(cacheDir + File.separator + ".thumbs" + File.separator + fileName, "UTF-8"));
				if (isInsideDirectory(new File(cacheDir, ".thumbs"), candidate))
					cache = candidate;
			} catch (UnsupportedEncodingException ignored) {}
		}
		return cache;
    }

    /**
     * The trailing separator keeps a sibling such as ".thumbs2" from matching ".thumbs" by prefix.
     * An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Example: width 100, height 0, density 2, mode "c" and background "fff" give
     * "?size=200x&zc=c&src=<encoded URL>&bg=fff" after the service address. When both sizes are
     * zero, the original URL is returned and fetched unresized.
     */
    private String getManicureUrl() throws IllegalArgumentException, UnsupportedEncodingException {
		if (mLocal)
			return null;

        if ( mWidth == 0 && mHeight == 0 )
            return mURL;

        int width = (int) (mWidth * mDensity);
        int height = (int) (mHeight * mDensity);
        String manicureURL = URL_MANICURE + "?size=" + (width != 0 ? width : "") + "x" + (height != 0 ? height : "");
        // With a null mode the zc parameter is left out entirely.
        if (mMode != null) // coz manikir pita zc, a ne sme sa null
            manicureURL += "&zc=" + mMode;
        
        if (getBackgroundColor() != null && !getBackgroundColor().equals("") ) {
        	manicureURL += "&src=" + URLEncoder.encode(mURL, "UTF-8") + "&bg=" + getBackgroundColor();
        } else {
        	manicureURL += "&src=" + URLEncoder.encode(mURL, "UTF-8");
        }

		return manicureURL;
	}

    /**
     * The stream is closed in finally. decodeStream returns null for undecodable data, which sends
     * the task into a retry.
     */
    public Bitmap readBitmapFromFile(File f) throws IOException {
        FileInputStream is = new FileInputStream(f);
        try {
            return BitmapFactory.decodeStream(new FlushedInputStream(is));
        } finally {
            is.close();
        }
    }

    private void saveBitmap(Bitmap bitmap, String filename) {
        try {
            Bitmap.CompressFormat format = null;
            // Picks the format from the text after the last dot: jpg, jpeg and gif save as JPEG,
            // png as PNG.
            String ext = filename.substring(filename.lastIndexOf('.') + 1);

            if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("gif")) {
                format = Bitmap.CompressFormat.JPEG;
            } else if (ext.equalsIgnoreCase("png")) {
                format = Bitmap.CompressFormat.PNG;
            }

            // Any other extension, such as webp, throws here; the error is caught and logged, so
            // that image is never cached and each load goes back to the source.
            if (format == null) {
                throw new IOException("Uknown filetype for file: " + filename);
            }

            File parent = new File(filename).getParentFile();
            parent.mkdirs();

            FileOutputStream fos = new FileOutputStream(filename);
            try {
                // Quality 80 applies to JPEG; PNG is lossless and ignores it.
                bitmap.compress(format, 80, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            Global.debug("Image saved to: " + filename, Global.VERBOSE);
        } catch (Exception e) {
            Global.debug("Error saving image to: " + filename, Global.WARNING);
            e.printStackTrace();
        }
    }

    /**
     * Decodes in two passes. The first reads only the bounds. The second decodes with inSampleSize
     * set to the smaller of the two rounded ratios, so neither side drops well below its target.
     */
    public static Bitmap decodeScaledFile(String filepath, int dstWidth, int dstHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inSampleSize = 1;

        // decode image size only
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, o);

        int srcWidth = o.outWidth;
        int srcHeight = o.outHeight;

        if ((dstWidth > 0 || dstHeight > 0) && (srcHeight > dstWidth || srcWidth > dstHeight)) {

            int widthRatio = Math.round((float) srcWidth / (float) dstWidth);
            int heightRatio = Math.round((float) srcHeight / (float) dstHeight);

            // choose best (smaller) ratio
            int ratio = heightRatio >= widthRatio ? widthRatio : heightRatio;

            o.inSampleSize = ratio;
        }

        // decode resized
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filepath, o);
    }

    /**
     * Cancels, with interruption, only the last task this instance started. It returns true when
     * that task had not already been cancelled.
     */
    public boolean cancelLoading() {
        if (asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
	public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    public void setOnLoadingCompleteListener(TaskListener<Boolean> mOnLoadingCompleteListener) {
        this.mOnLoadingCompleteListener = mOnLoadingCompleteListener;
    }


    /* ----------------------------------- Setters and getters --------------------------------------------- */

    private Drawable putDrawable(Drawable drawable) {
        mDrawableSoftReference = new SoftReference<Drawable>(drawable);
        return drawable;
    }

    /**
     * The soft reference can be cleared by the garbage collector under memory pressure; showImage
     * then falls back to the cache file.
     */
    private Drawable getDrawable() {
        if (mDrawableSoftReference != null)
            return mDrawableSoftReference.get();
        else
            return null;
    }

	public String getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.mBackgroundColor = backgroundColor;
	}

    public void setAnimation(Animation animation) {
        this.mAnimation = animation;
    }

    /**
     * Inflates the animation resource with the constructor's context.
     */
    public void setAnimation(int animationResource) {
        setAnimation(AnimationUtils.loadAnimation(mContext, animationResource));
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        this.mAnimationListener = listener;
    }

    /**
     * Returns this so the call can be chained.
     */
    public ImageRecord setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Takes effect on the next showImage, changing view sizing, the service URL and the cache file
     * name.
     */
    public void setWidth(int mWidth) {
        this.mWidth = mWidth;
    }

    public void setHeight(int mHeight) {
        this.mHeight = mHeight;
    }
    
    /**
     * Calling this after showImage leaves a task that is already running unaffected, since it
     * captured its cache file at start.
     */
    public void disableCache() {
    	useCache = false;
    }
    
    public String getURL() {
    	return mURL;
    }

    @Override
    public String toString() {
        // The URL with the "#ImageRecord" suffix, or an empty string when there is no URL.
        if ( mURL!= null && !mURL.equals("") )
            return mURL + "#ImageRecord";
        else
            return "";
    }

    /**
     * Reports on the URL, not on the map's entries.
     */
    @Override
    public boolean isEmpty() {
        return mURL == null || mURL.equals("");
    }

    /**
     * Removes the registry entry before cancelling with interruption and returns cancel's result.
     * Any exception, such as a failed cast, is logged and gives false.
     */
    public static boolean cancelLoading(String url){
        try {
            AsyncTask<Object, File, Drawable> task = (AsyncTask<Object, File, Drawable>) mTasks.getObject(url);
            if (task!=null) {
                mTasks.remove(url);
                return task.cancel(true);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
