/*
 * Final step of the advert form: it gathers each earlier step's summary into one read-only review
 * screen and, when the confirm button is pressed, submits the whole form. onShow walks the form
 * through fillSummary into the mSummary_ fields, and then printSummary renders them. confirmAdvert
 * runs a background task that joins every step's query through getQuery and posts it. It then
 * uploads the gallery photos one by one with sendImage against the new advert id, and activates
 * the advert. The summary fields are shared between fillSummary and printSummary, so fillSummary
 * must run first on each show.
 */
package com.dalmeria.halooglasi.submit;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import com.dalmeria.halooglasi.HaloConfig;
import com.dalmeria.halooglasi.HaloDialog;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.advert.Advert;
import com.dalmeria.halooglasi.profile.ProfileActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.TaskListener;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.OrderedArray;
import com.dalmeria.studio.data.Record;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

public class SubmitField_Confirm extends SubmitField {
	
	/**
	 * The activity's form steps, read once at construction. getQuery walks this list, while onShow
	 * and the upload loop call getForm() again each time.
	 */
	final OrderedArray<SubmitField> steps; 
	
	// Consolidated data for summary
	private String mSummary_Title = "";
	private String mSummary_Price = "";
	/**
	 * Sections and attributes accumulate across steps, so onShow clears them before each rebuild.
	 * The scalar fields are overwritten whenever their owning step returns a summary.
	 */
	private final ArrayList<String> mSummary_Sections = new ArrayList<String>();
	private final ArrayList<String> mSummary_Attributes = new ArrayList<String>();
	/**
	 * Zero in either coordinate means no map point, and printSummary then skips the preview.
	 */
	private double mSummary_Latitude = 0;
	private double mSummary_Longitude = 0;
	private String mSummary_Phone1 = "";
	private String mSummary_Phone2 = "";
	private String mSummary_Email = "";
	private String mSummary_Comment = "";
	private String mSummary_Type = "";
	private String mSummary_Cost = "";

	public SubmitField_Confirm(SubmitActivity context) {
		super(context);
		steps = context.getForm();
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public View getView() {
		return View.inflate(getActivity(), R.layout.submit__field_confirm, null);
	}
	
	@Override
	public Record toSummary() {
		// Null keeps this step out of its own review, since fillSummary skips null summaries.
		return null;
	}
	
	@Override
	public void onShow(final SubmitFragment fragment) {
		fragment.hidePreloader();
		setLabel(getActivity().getString(R.string.new_advert));
		// Next stays disabled because the advert is sent only through the confirm button bound
		// below.
		disableNextButton();
		getActivity().onClick(R.id.btn_confirm, new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				confirmAdvert(fragment);
			}
		});
		
		mSummary_Sections.clear();
		mSummary_Attributes.clear();
		// Each step is summarised on its own. A step that throws is logged and skipped, so the
		// rest of the review still fills in.
		final int formFieldCount = getForm().size();
		for (int i = 0; i < formFieldCount; i++) {
			try {
				fillSummary(getForm().get(i));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		printSummary(fragment);
	}
	
	@Override
	public boolean onHide(SubmitFragment fragment, int direction) {
		return true;
	}
	
	/**
	 * Joins every step's non-empty query with "&" in form order, skipping null or empty ones; this
	 * step returns null. For example, steps yielding "a=1", null and "b=2" give "a=1&b=2". Any
	 * step that throws makes the whole result empty rather than a partial query.
	 */
	private String getQuery() {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < steps.size(); i++) {
			try {
				String fieldQuery = steps.get(i).toQuery();
				if (fieldQuery != null && !fieldQuery.equals("")) {
					if (result.length() > 0) {
						result.append("&");
					}
					result.append(fieldQuery);
				}
			}
			catch (Exception e) {
				return "";
			}
		}
		return result.toString();
	}
	
	@Override
	public String toQuery() {
		return null;
	}
	
	private void confirmAdvert(final SubmitFragment fragment) {
		getActivity().setRunningTask(new RemoteAsyncTask<Object,String>() {
			
			ProgressDialog progress; 
			boolean gallerySent = true;
			
			@Override
			protected void onPreExecute() {
				progress = getActivity().showCancelableDialog(getTask(), getActivity().getString(R.string.advert_is_sending_please_wait));
			}
			
			@Override
			protected String doInBackground(Object ... params) throws Exception {
				// Credentials are built once and reused. They first form the prefix of the advert
				// post, then, with the new advert id added, the query for every image upload.
				Record userIdAndHash = new Record(
					"id", getActivity().getCryptedId(),
					"hash", getActivity().getCryptedHash()
				);

				Record rootRecord = RemoteContent.readXML(
					"https://www.adsite.example/xml/newad.aspx",
					userIdAndHash.toQuery() + "&" + getQuery()
				).toRecord("root");

				
				// A non-empty meta error ends the task with that text, which onSuccess shows as an
				// error dialog. In that case no photos are sent and nothing is activated.
				String error = rootRecord.getRecord("meta").get("error");
				if (error != null && !error.equals("")) {
					return error;
				}
				
				// The new advert's id is added so each image upload is linked to that advert.
				userIdAndHash.put("oglas_id", rootRecord.getInt("id"));
				
				final int formFieldCount = getForm().size();
				for (int i = 0; i < formFieldCount; i++) {
					final SubmitField step = getForm().get(i);
					// Only the first gallery step is used, and the break stops the scan after it.
					// A failed or throwing upload only clears gallerySent, so the remaining photos
					// are still tried.
					if (step instanceof SubmitField_MapAndGallery) {
						final String[] galleryImages = ((SubmitField_MapAndGallery) step).galleryHandler.getImagesForUpload();
						for (String path : galleryImages) {
							try {
								if (!sendImage(path, userIdAndHash.toQuery())) gallerySent = false;
							} 
							catch (Exception e) {
								e.printStackTrace();
								gallerySent = false;
							}
						}
						break;
					}
				}
				// Activation runs after the photo loop even if some uploads failed. The empty
				// return marks success for onSuccess.
				Advert.executeAction(getActivity(), new Record("id", rootRecord.getInt("id")), Advert.ACTION_ACTIVATE, 0, new Record());
				return "";
			}
			
			@Override
			protected void onSuccess(String result) {
				progress.dismiss();
				// An empty result means success; any other text is the server's error message.
				if (!result.equals("")) {
					new HaloDialog(getActivity(), R.string.title_error_occured, result, false, true, null)
						.addButton(R.string.proceed, new HaloDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, View button) {
								dialog.dismiss();
							}
						});
				}
				else {
					String message = getActivity().getString(R.string.your_advert_has_been_sent);
					// Photo failures do not fail the advert; they only add a note to the success
					// message.
					if (!gallerySent) message += "\n" + getActivity().getString(R.string.photos_were_not_sent);
					new HaloDialog(getActivity(), R.string.new_advert, message, false, true, null)
						.addButton(R.string.proceed, new HaloDialog.OnClickListener() {
							@Override
							public void onClick(Dialog dialog, View button) {
								dialog.dismiss();
								// The submit screen is closed and the user is sent on to the
								// MyAdverts view of the profile.
								getActivity().finish();
								getActivity().triggerAction(ProfileActivity.class, "MyAdverts");
							}
					});
				}
			}
			
			@Override
			protected void onCancelled() {
			}
			
			@Override
			protected void onError_NoActiveNetwork() {
				progress.dismiss();
				getActivity().showMessage(R.string.error,R.string.network_required);
			}
			
			@Override
			protected void onError_NetworkTimeout() {
				progress.dismiss();
				getActivity().showMessage(R.string.error, R.string.network_error);
			}
			
			@Override
			protected void onError_NetworkError() {
				progress.dismiss();
				getActivity().showMessage(R.string.error, R.string.network_error);
			}
		}).execute();
	}
	
	/**
	 * Shrinks the photo to the configured gallery bounds and writes it as a JPEG at quality 90
	 * into a .resized folder of the cache. It then uploads that file with the given query and
	 * deletes it. The external cache is used when storage is mounted and that folder exists;
	 * otherwise the internal cache is used. Any exception is logged and gives false.
	 */
	private boolean sendImage(String path, String hash) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap b = ImageRecord.decodeScaledFile(path, HaloConfig.ADVERT_GALLERY_MAX_WIDTH, HaloConfig.ADVERT_GALLERY_MAX_HEIGHT);
			
			String extPath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getActivity().getExternalCacheDir() != null ? getActivity().getExternalCacheDir().getPath() : getActivity().getCacheDir().getPath();
			File newFile = new File(URLDecoder.decode(extPath+File.separator+".resized"+File.separator +new File(path).getName(), "UTF-8"));
			// mkdir creates only the .resized folder itself and relies on the cache folder already
			// existing.
			newFile.getParentFile().mkdir();
			
			FileOutputStream out = new FileOutputStream(newFile);	
			try {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} finally {
				// Closing in finally releases the file handle even when compress throws.
				out.close();
			}
			b = null;
			System.gc();
			
			RemoteContent.readXML(
				"https://www.adsite.example/xml/imageupload.aspx",
				hash,
				newFile.getAbsolutePath()
			).toRecord("root");
			
			// The temporary copy is removed only after the upload call returns without throwing.
			newFile.delete();
			
			return true;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Copies one step's summary into the fields that match the step's type. Steps of other types,
	 * or steps with a null summary, change nothing. Section steps append in form order. Attribute
	 * steps add every non-empty key whose value is the string "1"; for example,
	 * {"Garage":"1","Lift":"0"} adds only Garage.
	 */
	private void fillSummary(SubmitField field) {
		try {
			Record summary = field.toSummary();
			if (summary != null) {
				if (field instanceof SubmitField_Basics) {
					mSummary_Title = summary.get("title");
					mSummary_Comment = summary.get("comment");
					mSummary_Phone1 = summary.get("phone1");
					mSummary_Phone2 = summary.get("phone2");
					mSummary_Email = summary.get("email");
					mSummary_Price = summary.get("price");
				}
				else if (field instanceof SubmitField_Section) {
					mSummary_Sections.add(summary.get("section"));	
				} 
				else if (field instanceof SubmitField_AdvertType) {
					mSummary_Type = summary.get("type");
					mSummary_Cost = summary.get("price");
				} 
				else if (field instanceof SubmitField_Attribute) {
					for (Map.Entry<String, Object> item : summary.entrySet()) {
						if (item.getValue().equals("1") && !item.getKey().equals("")) {
							mSummary_Attributes.add(item.getKey());
						}
					}
				} 
				else if (field instanceof SubmitField_MapAndGallery) {
					// The coordinates are read as floats and widened into the double fields.
					mSummary_Latitude = summary.getFloat("latitude");
					mSummary_Longitude = summary.getFloat("longitude");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void printSummary(final DalmeriaFragment fragment) {
		final Resources r = getActivity().getResources();
		final int txtOrange = r.getColor(R.color.txt_orange);

		SpannableBuilder price = new SpannableBuilder(r.getString(R.string.price__));
		price.append(mSummary_Price);

		// Sections join in form order with " - ", so ["Cars","Used"] gives "Cars - Used";
		// attributes below join with ", ".
		StringBuilder sec = new StringBuilder();
		for (int i = 0; i < mSummary_Sections.size(); i++) {
			if (sec.length() > 0) {
				sec.append(" - ");
			}
			sec.append(mSummary_Sections.get(i));
		}
		
		StringBuilder att = new StringBuilder();
		for (int i = 0 ; i < mSummary_Attributes.size(); i++) {
			if (att.length() > 0) {
				att.append(", ");
			}
			att.append(mSummary_Attributes.get(i));
		}
		
		SpannableBuilder contacts = new SpannableBuilder();
		// Each contact line is added only when its value is non-empty, so the block can end up
		// empty.
		if (!mSummary_Phone1.equals("")) {
			contacts.append(r.getString(R.string.phone_primary) + ": ");
			contacts.append(mSummary_Phone1+"\n");
		}
		if (mSummary_Phone2 != null && !mSummary_Phone2.equals("")) {
			contacts.append(r.getString(R.string.phone_secondary) + ": ");
			contacts.append(mSummary_Phone2+"\n");
		}
		if (mSummary_Email != null && !mSummary_Email.equals("")) {
			contacts.append(r.getString(R.string.email) + ": ");
			contacts.append(mSummary_Email);
		}
		
		SpannableBuilder advertType = new SpannableBuilder();
		// The advert type appears in orange on its own line, followed by the price label and the
		// cost for that type.
		advertType.append(mSummary_Type + "\n", new ForegroundColorSpan(txtOrange));
		advertType.append(r.getString(R.string.price__));
		advertType.append(mSummary_Cost);
		
		/* Apply record summary on layout */
		final Record data = new Record(
			"title", mSummary_Title,
			"comment", mSummary_Comment,
			"price", price.toSpannable(),
			"sections", sec.toString(),
			"attributes", att.toString(),
			"contact", contacts.toSpannable(),
			"type", advertType.toSpannable()
		);
	
		// The activity maps this record's keys onto the fragment's view through
		// applyRecordOnLayout.
		getActivity().applyRecordOnLayout(data, fragment.getView());
		
		/* show map preview */
		if (mSummary_Latitude != 0 && mSummary_Longitude != 0) {
			// A point at exactly zero latitude or longitude counts as no point, so the preview
			// stays hidden.
			final ImageRecord googleMapPreview = getActivity().getMapPreview(mSummary_Latitude, mSummary_Longitude);
			googleMapPreview.showImage((ImageView) fragment.getView().findViewById(R.id.map));
			// The loading indicator is hidden whether the preview loads or fails.
			googleMapPreview.setOnLoadingCompleteListener(new TaskListener<Boolean>() {
				@Override
				public void onSuccess(Boolean info) {
					fragment.getView().findViewById(R.id.map_loading).setVisibility(View.GONE);
				}
				@Override
				public void onError(int info) {
					fragment.getView().findViewById(R.id.map_loading).setVisibility(View.GONE);
				}
			});
			fragment.getView().findViewById(R.id.map_wrapper).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public String toString() {
		return "SubmitFieldConfirm: []";
	}
}
