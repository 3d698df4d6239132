/*
 * Hosts one submit-form field: the field's view, with a preloader added, becomes the fragment's
 * layout, and camera or gallery results are routed back to that field. On the first resume a
 * camera notice is built unless the camera_warning shared flag is already true. When the framework
 * recreates the fragment through the no-argument constructor, mField is null and the generic
 * submit__frag layout is used.
 */
package com.dalmeria.halooglasi.submit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dalmeria.halooglasi.HaloDialog;
import com.dalmeria.halooglasi.PreloaderFragment;
import com.dalmeria.halooglasi.R;

@SuppressLint("ValidFragment")
public class SubmitFragment extends PreloaderFragment {

	public static final String SHARED_CAMERA_WARNING = "camera_warning";

	private final SubmitField mField;
	
	Uri mCapturedImageURI;

	public SubmitFragment() {

		this(null);

	}

	public SubmitFragment(SubmitField field) {

		mField = field;

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The field's view must be a ViewGroup, since the preloader is added into it.
		final ViewGroup view = (ViewGroup) (mField != null ? mField.getView() : inflater.inflate(R.layout.submit__frag, null));
		
		view.addView(buildPreloader(inflater));

		return view;

	}

	@Override
	protected void onFirstResume() {

		if (!getAppActivity().getSharedBoolean(SHARED_CAMERA_WARNING, false)) {

			final HaloDialog cameraWarning = new HaloDialog(getAppActivity(), "Obaveštenje", R.layout.z_inc_camera_warning, false, true, new HaloDialog.OnReadyListener() {

				@Override
				public void onReady(final Dialog dialog, View content) {

					// Tapping the text flips the checkbox, so the label works as part of the box.
					dialog.findViewById(R.id.check_text).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							CheckBox box = (CheckBox) dialog.findViewById(R.id.check_box);

							box.setChecked(!box.isChecked());

						}

					});

				}

			});

			cameraWarning.addButton(R.string.proceed, new HaloDialog.OnClickListener() {

				@Override
				public void onClick(Dialog dialog, View btn) {

					CheckBox box = (CheckBox) dialog.findViewById(R.id.check_box);

					// Only a ticked box stores the flag. Proceeding with it unticked means the
					// notice is built again on a later first resume.
					if (box.isChecked()) {

						getAppActivity().putShared(SHARED_CAMERA_WARNING, true);

					}

					dialog.dismiss();


				}

			});
			
			
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {

		super.onActivityResult(requestCode, resultCode, result);

		try {

			// On success, a captured camera URI takes precedence over the returned intent, and the
			// field must be a SubmitField_MapAndGallery. A wrong field type or a failing call
			// lands in the catch below and is only printed.
			if (resultCode == Activity.RESULT_OK) {

				( (SubmitField_MapAndGallery) mField).galleryHandler.receiveImage(mCapturedImageURI != null ? mCapturedImageURI : context.getImageFromResult(result), requestCode);
				
				// Cleared so that the next result, such as a gallery pick, reads the image from
				// its intent instead of a stale capture.
				mCapturedImageURI = null;
				
			}
			
		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
