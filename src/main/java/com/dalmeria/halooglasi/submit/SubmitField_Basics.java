/*
 * Implements the form step that collects the advert's title, phones, email, video, comment and
 * price, with a currency or a negotiable-price flag. Values live in one Record keyed by server
 * field names. The constructor seeds contact details, currency and the flag from shared storage,
 * and onShow copies the Record into the inputs and wires the toggles. onHide reads the inputs
 * back, saves the reusable values and validates. toQuery sends the whole Record, and toSummary
 * gives a display form.
 */
package com.dalmeria.halooglasi.submit;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.data.Record;

public class SubmitField_Basics extends SubmitField {

	private static final String FIELD_TITLE = "Naslov";
	private static final String FIELD_PHONE1 = "Telefon1";
	private static final String FIELD_PHONE2 = "Telefon2";
	private static final String FIELD_EMAIL = "Email";
	private static final String FIELD_COMMENT = "Komentar";
	private static final String FIELD_PRICE = "Cena";
	private static final String FIELD_PRICE_CURRENCY = "valuta";
	private static final String FIELD_PRICE_VARIABLE = "PoDogovoru";
	private static final String FIELD_VIDEO = "Video";

	/**
	 * Keys are the FIELD_ constants, which toQuery also sends as parameter names; the negotiable
	 * flag is stored as 0 or 1.
	 */
	private final Record mData = new Record();

	/**
	 * Email falls back to the email in getSharedHalo and currency to RSD when onHide has not saved
	 * one before. Title, price, video and comment are not seeded.
	 */
	public SubmitField_Basics(SubmitActivity activity) {
		super(activity);

		if (mData.get(FIELD_PHONE1).equals("")) {
			mData.put(FIELD_PHONE1, getActivity().getSharedString(FIELD_PHONE1, ""));
		}
		if (mData.get(FIELD_PHONE2).equals("")) {
			mData.put(FIELD_PHONE2, getActivity().getSharedString(FIELD_PHONE2, ""));
		}
		if (mData.get(FIELD_EMAIL).equals("")) {
			mData.put(FIELD_EMAIL, getActivity().getSharedString(FIELD_EMAIL, activity.getSharedHalo().getString("email", "")));
		}
		if (mData.get(FIELD_PRICE_CURRENCY).equals("")) {
			mData.put(FIELD_PRICE_CURRENCY, getActivity().getSharedString(FIELD_PRICE_CURRENCY, "RSD"));
		}
		if (mData.getObject(FIELD_PRICE_VARIABLE) == null) {
			mData.put(FIELD_PRICE_VARIABLE, getActivity().getSharedInt(FIELD_PRICE_VARIABLE, 0));
		}
	}

	@Override
	public View getView() {
		return View.inflate(getActivity(), R.layout.submit__field_basics, null);
	}

	@Override
	public void onShow(SubmitFragment fragment) {
		fragment.hidePreloader();
		setLabel("Osnovne informacije");
		enableNextButton();

		// Toggle handlers redraw with full false, so they change only the indicators and do not
		// overwrite text that onHide has not yet read back.
		final View view = fragment.getView();
		updateView(view, true);

		getActivity().onClick(R.id.form_price_variable, new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				// Flips the flag between 1 and 0.
				mData.put(FIELD_PRICE_VARIABLE, mData.getBool(FIELD_PRICE_VARIABLE) ? 0 : 1);
				updateView(view, false);
			}
		});

		getActivity().onClick(R.id.form_currency_rsd, new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				mData.put(FIELD_PRICE_CURRENCY, "RSD");
				updateView(view, false);
			}
		});

		getActivity().onClick(R.id.form_currency_eur, new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				mData.put(FIELD_PRICE_CURRENCY, "EUR");
				updateView(view, false);
			}
		});
	}

	@Override
	public boolean onHide(SubmitFragment fragment, int direction) {
		// Text inputs are read back on every hide in either direction, so going back keeps the
		// entries.
		final View view = fragment.getView();

		mData.put(FIELD_TITLE, ((EditText) view.findViewById(R.id.form_title)).getText().toString());
		mData.put(FIELD_PHONE1, ((EditText) view.findViewById(R.id.form_phone1)).getText().toString());
		mData.put(FIELD_PHONE2, ((EditText) view.findViewById(R.id.form_phone2)).getText().toString());
		mData.put(FIELD_EMAIL, ((EditText) view.findViewById(R.id.form_email)).getText().toString());
		mData.put(FIELD_VIDEO, ((EditText) view.findViewById(R.id.form_video)).getText().toString());
		mData.put(FIELD_COMMENT, ((EditText) view.findViewById(R.id.form_comment)).getText().toString());
		mData.put(FIELD_PRICE, ((EditText) view.findViewById(R.id.form_price)).getText().toString());

		// Saved on every hide, before validation, so the next Basics step built starts from them
		// even when this one is rejected.
		getActivity().putShared(FIELD_PHONE1, mData.get(FIELD_PHONE1));
		getActivity().putShared(FIELD_PHONE2, mData.get(FIELD_PHONE2));
		getActivity().putShared(FIELD_EMAIL, mData.get(FIELD_EMAIL));
		getActivity().putShared(FIELD_PRICE_CURRENCY, mData.get(FIELD_PRICE_CURRENCY));
		getActivity().putShared(FIELD_PRICE_VARIABLE, mData.getInt(FIELD_PRICE_VARIABLE));

		// Validate only when moving forward
		if (direction == SubmitActivity.FIELD_NEXT) {
			// Checks stop at the first failure with its toast and a false return: title first,
			// then first phone, then a price unless the negotiable flag is set.
			if (mData.isEmpty(FIELD_TITLE)) {
				getActivity().showToast(R.string.advert_title_is_a_required_field);
				return false;
			} else if (mData.isEmpty(FIELD_PHONE1)) {
				getActivity().showToast(R.string.phone1_is_a_required_field);
				return false;
			}  else if (mData.isEmpty(FIELD_PRICE) && !mData.getBool(FIELD_PRICE_VARIABLE)) {
				getActivity().showToast(R.string.please_enter_the_price);
				return false;
			}
		}

		return true;
	}
	
	private void updateView(View view, boolean full) {
		// Only a full update refills the text inputs. The negotiable checkbox, price input
		// visibility and currency radios are redrawn every time.
		if (full) {
			((EditText) view.findViewById(R.id.form_title)).setText(mData.get(FIELD_TITLE));
			((EditText) view.findViewById(R.id.form_phone1)).setText(mData.get(FIELD_PHONE1));
			((EditText) view.findViewById(R.id.form_phone2)).setText(mData.get(FIELD_PHONE2));
			((EditText) view.findViewById(R.id.form_email)).setText(mData.get(FIELD_EMAIL));
			((EditText) view.findViewById(R.id.form_video)).setText(mData.get(FIELD_VIDEO));
			((EditText) view.findViewById(R.id.form_comment)).setText(mData.get(FIELD_COMMENT));
			((EditText) view.findViewById(R.id.form_price)).setText(mData.get(FIELD_PRICE));
		}

		TextView txtVariablePrice = ((TextView) view.findViewById(R.id.form_price_variable));
		txtVariablePrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, mData.getBool(FIELD_PRICE_VARIABLE) ? R.drawable.ic_checkbox_active : R.drawable.ic_checkbox_inactive, 0);
		// A negotiable price hides the price input.
		view.findViewById(R.id.price_value).setVisibility(mData.getBool(FIELD_PRICE_VARIABLE) ? View.GONE : View.VISIBLE);

		TextView txtCurrencyRSD = (TextView) view.findViewById(R.id.form_currency_rsd);
		TextView txtCurrencyEUR = (TextView) view.findViewById(R.id.form_currency_eur);

		// Any currency other than RSD shows EUR as selected.
		if (mData.get(FIELD_PRICE_CURRENCY).equals("RSD")) {
			txtCurrencyRSD.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radiobox_active, 0, 0, 0);
			txtCurrencyEUR.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radiobox_inactive, 0, 0, 0);
		} else {
			txtCurrencyRSD.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radiobox_inactive, 0, 0, 0);
			txtCurrencyEUR.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_radiobox_active, 0, 0, 0);
		}
	}

	@Override
	public String toQuery() {
		// Sends every key in mData, including currency and the 0 or 1 flag.
		return mData.toQuery();
	}

	@Override
	public String toString() {
		return "SubmitFieldBasic []";
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public Record toSummary() {
		// Price reads po dogovoru when negotiable, otherwise amount and currency, for example 1500
		// EUR.
		return new Record(
				"title", mData.get(FIELD_TITLE),
				"phone1", mData.get(FIELD_PHONE1),
				"phone2", mData.get(FIELD_PHONE2),
				"email", mData.get(FIELD_EMAIL),
				"comment", mData.get(FIELD_COMMENT),
				"price", mData.getBool(FIELD_PRICE_VARIABLE) ? "po dogovoru" : (mData.get(FIELD_PRICE) + " " + mData.get(FIELD_PRICE_CURRENCY))
		);
	}
}
