/*
 * Runs a form step where the user may pin a map point and attach photos, and supplies both to the
 * confirm step. onShow builds a fresh MapHandler for the newly inflated view and reuses one
 * GalleryHandler. MapHandler swaps a static map preview for an interactive MapFragment and records
 * the chosen point through pointChosen. GalleryHandler keeps a list of photo records that ends in
 * an empty placeholder tile. The system image picker is opened with the slot index as request
 * code, and receiveImage takes the picked image.
 */
package com.dalmeria.halooglasi.submit;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.HaloConfig;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

import java.util.ArrayList;

/**
 * Form step for an optional map point and up to ten gallery photos. The point lives in the outer
 * fields, so it outlasts the map handler that is rebuilt on each onShow; the gallery handler is
 * made once, so the photos last too.
 */
public class SubmitField_MapAndGallery extends SubmitField {
	/**
	 * Request code for adding a photo. It must stay above every slot index so it is never read as
	 * a replacement.
	 */
	private final static int NEW_PHOTO = 100;
	private boolean mChosen = false;
	private double mLatitude = 0;
	private double mLongitude = 0;
	private final SubmitActivity mContext;
	public MapHandler mapHandler;
	public GalleryHandler galleryHandler;
	
	public SubmitField_MapAndGallery(SubmitActivity context) { 
		super(context); 
		mContext = context;
	}
	
	@Override
	public boolean onBackPressed() {
		// Returns true only when this call closed an open interactive map.
		return mapHandler.toggleInteractiveMap(false);
	}

	@Override
	public View getView() {
		return View.inflate(getActivity(), R.layout.submit__field_map_and_gallery, null);
	}

	@Override
	public Record toSummary() {
		// An unchosen point reports zeros, which the confirm step reads as no point.
		if (mChosen) {
			return new Record("latitude", mLatitude, "longitude", mLongitude);
		} 
		else {
			return new Record("latitude", 0, "longitude", 0);
		}
	}

	@Override
	public void onShow(SubmitFragment fragment) {
		fragment.hidePreloader();
		enableNextButton();
		// Views are looked up again on each show, so the map handler is rebuilt every time.
		mapHandler = new MapHandler(mContext);
		if (galleryHandler == null) galleryHandler = new GalleryHandler(mContext);
		
		mapHandler.onShow(fragment);
		galleryHandler.onShow(fragment);
	}

	@Override
	public boolean onHide(SubmitFragment fragment, int direction) {
		return true;
	}
	
	@Override
	public String toQuery() {
		// mapHandler is set only in onShow, so this expects the step to have been shown.
		return mapHandler.toQuery();
	}
	
	class MapHandler {
		private MapFragment mMapFragment;
		private View mMapClear;
		private ImageView mMap;
		private View mMapPreloader;
		private View mMapInstructions;
		private final AppActivity mContext;
		public View mMapImageContainer;
		final int mWidth;
		final int mHeight;

		public MapHandler(AppActivity context) {
			mContext = context;
			mWidth = mContext.getWindowManager().getDefaultDisplay().getWidth();
			// The preview is a strip one third as tall as the screen is wide; for example, a width
			// of 1080 gives 1080 by 360.
			mHeight = mWidth / 3;
		}

		public void onShow(SubmitFragment fragment) {
			mMapFragment = new MapFragment();
			mMapFragment.setSubmitFieldMap(SubmitField_MapAndGallery.this);
			FragmentManager fragmentManager = mContext.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The new map fragment replaces any earlier one in map_frame and is kept off the back
			// stack.
			fragmentTransaction.disallowAddToBackStack();
			fragmentTransaction.replace(R.id.map_frame, mMapFragment).commit();

			mMap = (ImageView) mContext.findViewById(R.id.map_image);
			mMapClear = mContext.findViewById(R.id.map_clear);
			mMapPreloader = mContext.findViewById(R.id.map_loading);
			mMapInstructions = mContext.findViewById(R.id.map_instructions);
			mMapImageContainer = mContext.findViewById(R.id.map_frame_container);

			mMap.getLayoutParams().width = mWidth;
			mMap.getLayoutParams().height = mHeight;

			/* handle events */
			mContext.onClick(R.id.map_image, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleInteractiveMap(true);
				}
			});

			mMapClear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mapHandler.pointChosen(false, 0, 0);
				}
			});
			
			/* recall the previously chosen point on map */
			mapHandler.pointChosen(mChosen, mLatitude, mLongitude);
		}

		/**
		 * Stores the point in the outer fields so it outlives this handler. A chosen point starts
		 * the preview download and shows the clear button; otherwise the instructions show over a
		 * placeholder background. It always ends by closing the interactive map.
		 */
		public void pointChosen(boolean chosen, double latitude, double longitude) {
			mLatitude = latitude;
			mLongitude = longitude;
			mChosen = chosen;
			if (chosen) {
				loadMapImageFromRemote();
				mMapClear.setVisibility(View.VISIBLE);
				mMapInstructions.setVisibility(View.GONE);
				mMap.setBackgroundResource(R.drawable.empty);
			} 
			else {
				mMapClear.setVisibility(View.GONE);
				mMapInstructions.setVisibility(View.VISIBLE);
				mMap.setImageResource(R.drawable.empty);
				mMap.setBackgroundResource(R.drawable.preloader_map_bg);
			}
			toggleInteractiveMap(false);
		}

		/**
		 * Shows the preloader while the preview downloads. On success or error, the listener hides
		 * it and shows the clear button.
		 */
		private void loadMapImageFromRemote() {
			mMapPreloader.setVisibility(View.VISIBLE);
			mMapInstructions.setVisibility(View.GONE);
			final ImageRecord gmap = getActivity().getMapPreview(mLatitude, mLongitude);
			gmap.showImage(mMap);
			gmap.setOnLoadingCompleteListener(new TaskListener<Boolean>() {
				@Override
				public void onSuccess(Boolean info) {
					mMapClear.setVisibility(View.VISIBLE);
					mMapPreloader.setVisibility(View.GONE);
				}
				@Override
				public void onError(int info) {
					mMapClear.setVisibility(View.VISIBLE);
					mMapPreloader.setVisibility(View.GONE);
				}
			});
		}

		/**
		 * Opens or closes the interactive map, and null flips the current state. It returns true
		 * only when visibility actually changed. For example, closing an open map hides it, shows
		 * next and previous again and returns true, while closing a closed one returns false.
		 * Before onShow the container is null and nothing happens.
		 */
		public boolean toggleInteractiveMap(Boolean state) {
			if (mMapImageContainer != null) {
				boolean stateCurrent = mMapImageContainer.getVisibility() == View.VISIBLE ? true : false;
				if (state == null) {
					state = !stateCurrent;
				}
				if (state && !stateCurrent) {
					getActivity().findViewById(R.id.btn_next).setVisibility(View.GONE);
					getActivity().findViewById(R.id.btn_prev).setVisibility(View.GONE);
					mMapImageContainer.setVisibility(View.VISIBLE);
					return true;
				}
				else if (!state && stateCurrent) {
					getActivity().findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
					getActivity().findViewById(R.id.btn_prev).setVisibility(View.VISIBLE);
					mMapImageContainer.setVisibility(View.GONE);
					return true;
				}
			}
			return false;
		}

		public String toQuery() {
			// ShowOnGmap is sent as 1 in both cases; the coordinates are added only for a chosen
			// point.
			Record mapData = mChosen ? new Record("ShowOnGmap", 1, "Latitude", mLatitude, "Longitude", mLongitude) : new Record("ShowOnGmap", 1);
			return mapData.toQuery();
		}
	}


	class GalleryHandler {
		/**
		 * Photo records in tile order. An empty Record is the add-photo placeholder, which
		 * buildGallery keeps last.
		 */
		RecordSet mGallery = new RecordSet();
		RecordSetAdapter mAdapter = null;
		final SubmitActivity mContext;

		public GalleryHandler(SubmitActivity context) {
			mContext = context;
		}

		public void onShow(final SubmitFragment fragment) {
			buildGallery();
			mAdapter = new RecordSetAdapter(mContext, mGallery, R.layout.submit__field_map_and_gallery_photo_item, R.id.gallery) {
				@Override
				public void onClick(Record photo, Integer position, View item, View selectedView) {
					// The placeholder opens the picker to add a photo, while a filled tile reopens
					// it to replace that slot.
					if (photo.isEmpty()) {
						showDialog(NEW_PHOTO, fragment);
					} 
					else {
						showDialog(position, fragment);
					}
				}

				@Override
				public View each(Record photo, Integer position, View item, View selectedView) {
					item.findViewById(R.id.add).setVisibility(photo.isEmpty() ? View.VISIBLE : View.GONE);
					item.findViewById(R.id.image).setVisibility(photo.isEmpty() ? View.GONE   : View.VISIBLE);
					return item;
				}
			};
		}

		public void receiveImage(Uri uri, int id) {
			// The file path resolved from the content URI is what getImagesForUpload later returns
			// for upload.
			Record entity = new Record("image", uri, "path", getActivity().getRealPathFromURI(uri), "hash", System.nanoTime());

			ImageRecord image = new ImageRecord(getActivity(), entity.get("path"), 200, 200, false, "c", R.drawable.empty);
			entity.put("data", image);

			// A new photo is appended after the placeholder, and buildGallery then moves the
			// placeholder back to the end.
			if (id == NEW_PHOTO) {
				mGallery.add(entity);
			} 
			else {
				mGallery.set(id, entity);
			}
			buildGallery();
		}

		/**
		 * Drops empty records and appends one placeholder while the list is under the limit. For
		 * example, three photos, the placeholder and a new photo give [p,p,p,empty,p], which
		 * becomes [p,p,p,p,empty]. Once the photos reach the limit, no placeholder is added, so no
		 * more can be picked. The adapter is refreshed only once it exists.
		 */
		private void buildGallery() {
			try {
				for (int i = 0; i < mGallery.size(); i++) {
					if (mGallery.get(i).isEmpty()) {
						mGallery.remove(i);
					}
				}
				if (mGallery.size() < HaloConfig.ADVERT_GALLERY_LIMIT) {
					mGallery.add(new Record());
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Returns the file paths of all filled slots in tile order, skipping the placeholder.
		 */
		public String[] getImagesForUpload() {
			final ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < mGallery.size(); i++) {
				if (!mGallery.get(i).isEmpty()) {
					list.add(mGallery.get(i).get("path"));
				}
			}
			return list.toArray(new String[0]);
		}
		
		private void showDialog(int index, SubmitFragment fragment) {
			// The picker lists images from the shared external media store, and its result is
			// delivered to the fragment.
			final Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// The request code is the slot index or NEW_PHOTO and tells an add apart from a
			// replacement.
			fragment.startActivityForResult(galleryIntent, index);
		}
	}

	@Override
	public String toString() {
		return "SubmitFieldMapAndGallery: []";
	}
}
