/*
 * Implements one advert-form step for a category attribute, and also the loader step that fetches
 * those attributes. An instance built without a Record has no title, so onShow runs populate.
 * populate requests the attribute list for the section or for a parent option and inserts one
 * field per attribute after the current pointer. It folds all checklist-type attributes into one
 * trailing field, and for a top-level load pushes further steps before removing itself. Loaded
 * fields draw as a single-choice list, a checklist or a text box by type, keep the choice in the
 * inherited mValue and report it through toQuery and toSummary.
 */
package com.dalmeria.halooglasi.submit;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

import java.util.Locale;
import java.util.Map;

public class SubmitField_Attribute extends SubmitField {

	/**
	 * Type codes from the tip element of the attribute XML. 1 becomes the checklist; 4, 5 and 400
	 * become a single-choice list; every other code becomes a text box, where 202 takes digits
	 * only and 201 is multi-line.
	 */
	private final static int TYPE_TEXT_FULL = 201;
	private final static int TYPE_LIST = 4;
	private final static int TYPE_LIST_RANGE = 400;
	private static final int TYPE_ADDITIONAL = 1;
	private static final int TYPE_REGISTROVAN = 7;
	private static final int TYPE_TEXT = 2;
	private static final int TYPE_TEXT_NUMERIC = 202;
	private static final int TYPE_LIST_MORE = 5;
	private static final int TYPE_TEXT_RANGE = 200;

	private Integer mId;
	private String mCode;
	private String mTitle;
	private Integer mType;
	private String mHelp;
	private boolean mMandatory;
	private boolean mSubattributes;
	/**
	 * Options shown by the list and checklist, read from vrednosti/vrednost. It is an empty set
	 * when the attribute has none, so the adapters never get null.
	 */
	private RecordSet mOptions;

	/**
	 * Package-visible; passed on to every field and loader this one creates.
	 */
	final Integer mSectionId;
	/**
	 * Null for a top-level field, otherwise the id of the option whose choice created this field's
	 * loader. isSubAttribute, the removal loop in showList and the extra steps in populate all
	 * depend on it.
	 */
	private final Integer mParentAttribute;
	/**
	 * Static and shared by every instance. Each populate replaces it with the checklist attributes
	 * of its load, from which buildAdditionsOptions makes that load's checklist.
	 */
	private static RecordSet mAdditionalOptions = new RecordSet();


	/**
	 * Loader form: with no Record, mTitle stays null and onShow fetches attributes instead of
	 * drawing a field. The fragment argument is not used.
	 */
	public SubmitField_Attribute(SubmitActivity activity, SubmitFragment fragment, Integer section, Integer parentAttribute) {
		this(activity, section, null, parentAttribute);
	}

	public SubmitField_Attribute(SubmitActivity activity, Integer section, Record data, Integer parentAttribute) {
		super(activity);
		mSectionId = section;
		mParentAttribute = parentAttribute;

		if (data != null) {
			setMembers(data);
		}
	}

	/**
	 * An attribute with sub-attributes is marked mandatory even when obavezno is false, so Next
	 * stays disabled until a choice is made.
	 */
	private void setMembers(Record data) {
		mId = data.getInt("key");
		mCode = data.get("code");
		mTitle = data.get("naziv");
		mType = data.getInt("tip");
		mHelp = data.get("help");
		mMandatory = data.getBool("obavezno") || data.getBool("podatributi");
		mSubattributes = data.getBool("podatributi");

		if (data.getRecord("vrednosti") != null) {
			mOptions = data.getRecord("vrednosti").getRecordSet("vrednost");
		} else {
			mOptions = new RecordSet();
		}
	}

	@Override
	public View getView() {
		return View.inflate(getActivity(), R.layout.submit__field_attribute, null);
	}

	@Override
	public void onShow(final SubmitFragment fragment) {
		fragment.hidePreloader();

		// A null title marks the loader instance.
		if (mTitle == null) {
			fragment.showPreloader(R.string.please_wait___);
			populate(fragment);
		} else {
			setLabel(mTitle, mMandatory);

			// A mandatory field with no value starts with Next disabled. List taps advance by
			// themselves, and the text watcher re-enables Next.
			if (mMandatory && mValue.equals("")) {
				disableNextButton();
			} else {
				enableNextButton();
			}

			switch (mType) {
				case TYPE_ADDITIONAL:
					showCheckList(fragment, fragment.getView());
					break;

				case TYPE_LIST:
				case TYPE_LIST_MORE:
				case TYPE_LIST_RANGE:
					showList(fragment, fragment.getView());
					break;

				default:
					showManualInput(fragment, fragment.getView(), mType);
					break;
			}

			// The listener reads mTitle and mHelp at click time.
			View btnHelp = getActivity().findViewById(R.id.ac_help);

			if (mHelp != null && !mHelp.equals("")) {
				getActivity().showView(btnHelp);
				getActivity().onClick(btnHelp, new View.OnClickListener() {

					@Override
					public void onClick(View button) {
						getActivity().showHelpDialog(mTitle, mHelp);
					}
				});
			} else {
				btnHelp.setVisibility(View.GONE);
			}
		}
	}

	private void showList(final SubmitFragment fragment, View view) {
		view.findViewById(R.id.list).setVisibility(View.VISIBLE);
		new RecordSetAdapter(getActivity(), mOptions, R.layout.submit__field_attribute_item, R.id.list) {
			@Override
			public void onClick(Record option, Integer position, View view, View containerView) {
				// The stored value string is sent under this attribute's code by toQuery, and used
				// as a key by toSummary.
				mValue = option.get("value");

				if (mSubattributes) {
					try {
						// Drop the sub-attributes of the previous choice before inserting the new loader
						int subindex = getForm().getPointerPosition() + 1;
						// Stops at the first field that is not a sub-attribute, or is one of this
						// field's siblings. Anything thrown is only logged, and the step still advances.
						while (true) {
							SubmitField f = getForm().get(subindex);
							// A top-level field has a null parent, so equals never matches and
							// each following sub-attribute is dropped. A sub-attribute field stops
							// at its same-parent siblings.
							if (f instanceof SubmitField_Attribute && ((SubmitField_Attribute) f).isSubAttribute() && !((SubmitField_Attribute) f).mParentAttribute.equals(mParentAttribute)) {
								getForm().remove(subindex);
							} else {
								break;
							}
						}
						
						// The new loader sits right after this field, so goNext shows it next.
						// Example: tapping the option with id 12 inserts a loader with parent 12,
						// which then loads the fields returned for value=12.
						getForm().put(new SubmitField_Attribute(getActivity(), fragment, mSectionId, option.getInt("id")), subindex);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				getActivity().goNext();
			}

			public View each(Record option, Integer position, View view, View containerView) {
				// Ticks the option whose value equals the stored choice, so a revisited list shows
				// the earlier pick.
				view.findViewById(R.id.checked).setVisibility(option.get("value").equals(mValue) ? View.VISIBLE : View.GONE);
				return view;
			}
		};
	}


	private void showCheckList(SubmitFragment fragment, View view) {
		view.findViewById(R.id.list).setVisibility(View.VISIBLE);

		// mValue holds checked options as a query string such as a=1&b=1; parsing it gives the
		// per-option state that taps toggle.
		final Record values = Record.parseQuery(mValue);

		new RecordSetAdapter(getActivity(), mOptions, R.layout.submit__field_attribute_item, R.id.list) {
			@Override
			public void onClick(Record option, Integer position, View view, View containerView) {
				boolean checked = values.get(option.get("value")).equals("1");

				// Unchecking stores an empty string instead of removing the key, and the rebuild
				// below skips such entries.
				values.put(option.get("value"), checked ? "" : "1");

				// Rebuilds mValue from the entries equal to 1. Example: with a=1 stored, tapping b
				// gives a=1 and b=1 joined by &; tapping a then leaves only b=1.
				StringBuilder builder = new StringBuilder();
				for (Map.Entry<String, Object> entry : values.entrySet()) {
					if (entry.getValue().equals("1")) {
						if (builder.length() > 0) {
							builder.append("&");
						}

						builder.append(entry.getKey() + "=1");
					}
				}

				mValue = builder.toString();
				// Only the tapped row's icon is redrawn; the checklist never changes the Next
				// button.
				updateCheckedState(!checked, view);
			}

			public View each(Record option, Integer position, View view, View containerView) {
				boolean checked = values.get(option.get("value")).equals("1");
				return updateCheckedState(checked, view);
			}

			private View updateCheckedState(boolean checked, View view) {
				((ImageView) view.findViewById(R.id.checked)).setImageResource(checked ? R.drawable.ic_checkbox_active : R.drawable.ic_checkbox_inactive);

				return view;
			}
		};
	}

	private void showManualInput(final SubmitFragment fragment, View view, int type) {
		final EditText value = (EditText) view.findViewById(R.id.form_value);
		value.setVisibility(View.VISIBLE);
		value.setText(mValue);

		// Other types keep the layout's own input type.
		switch (type) {
			case TYPE_TEXT_NUMERIC:
				value.setInputType(InputType.TYPE_CLASS_NUMBER);
				break;

			case TYPE_TEXT_FULL:
				value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				value.setGravity(Gravity.TOP | Gravity.LEFT);
				value.setMinLines(5);
				break;

			default:
				break;
		}

		getActivity().showKeyboard(value);
		value.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence chars, int opStart, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence chars, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable chars) {
				// Next is toggled only for mandatory fields, since optional ones were enabled in
				// onShow.
				mValue = chars.toString();

				if (mMandatory && mValue.equals("")) {
					disableNextButton();
				} else if (mMandatory){
					enableNextButton();
				}
			}
		});

		value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textview, int actionId, KeyEvent keyEvent) {
				// Advances only when the field may be left. Returning false lets the editor handle
				// the action itself.
				if (!mMandatory || !mValue.equals("")) {
					getActivity().goNext();
					return true;
				}
				
				return false;
			}
		});
	}

	private void populate(final SubmitFragment fragment) {
		// Next stays disabled while loading; each inserted field sets it again in its own onShow.
		disableNextButton();

		getActivity().setRunningTask(new RemoteAsyncTask<Object, Boolean>() {

			@Override
			protected void onPreExecute() {
				fragment.showPreloader(R.string.please_wait___);
			}

			@Override
			protected Boolean doInBackground(Object... params) throws Exception {
				mAdditionalOptions = new RecordSet();

				RecordSet attributes;
				// A top-level loader asks by section id, and a sub-attribute loader by the parent
				// option id.
				if (mParentAttribute == null) {
					attributes = RemoteContent.readXML("http://www.classifieds.example/xml/atributi.aspx?" + new Record("rubrika_id", mSectionId).toQuery()).toRecordSet("root/atributi/atribut");
				} else {
					attributes = RemoteContent.readXML("http://www.classifieds.example/xml/atributi.aspx?" + new Record("value", mParentAttribute).toQuery()).toRecordSet("root/atributi/atribut");
				}
				
				// Additional (checkbox) attributes are gathered into a single field after the others
				int position = getForm().getPointerPosition();
				for (Record a : attributes) {
					if (a.getInt("tip") == TYPE_ADDITIONAL) {
						mAdditionalOptions.add(a);
					} else {
						// Each non-checklist attribute goes into the slot after the previous one,
						// keeping server order. Example: with the pointer at 3, three attributes
						// go to 4, 5 and 6.
						getForm().put(new SubmitField_Attribute(getActivity(), mSectionId, a, mParentAttribute), ++position);
					}
				}
				// Added only when at least one checkbox attribute came back.
				if (mAdditionalOptions.size() > 0) {
					getForm().put(buildAdditionsOptions(), ++position);
				}

				// Only a top-level load pushes these three steps, in this order.
				if (mParentAttribute == null) {
					getForm().push(new SubmitField_MapAndGallery(getActivity()));
					getForm().push(new SubmitField_Basics(getActivity()));
					getForm().push(new SubmitField_AdvertType(getActivity(), mSectionId));
				}

				return true;
			}

			@Override
			protected void onSuccess(Boolean result) {
				// Advances, removes the field just before the pointer (after the advance, the
				// loader's slot), then steps back, so the form continues with the loaded fields. A
				// failed removal is only logged.
				getActivity().changeStep(SubmitActivity.FIELD_NEXT, false);
				try {
					getForm().remove(getForm().getPointerPosition() - 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				getActivity().changeStep(SubmitActivity.FIELD_PREVIOUS, false);
			}

			@Override
			protected void onCancelled() {
			}

			// Network failures keep the loader and show an error in the fragment.
			@Override
			protected void onError_NoActiveNetwork() {
				fragment.showNoNetwork();
			}

			@Override
			protected void onError_NetworkTimeout() {
				fragment.showNetworkError();
			}

			@Override
			protected void onError_NetworkError() {
				fragment.showNetworkError();
			}
		}).execute();
	}

	private SubmitField_Attribute buildAdditionsOptions() {
		// Builds one type-1 field titled Dodatne opcije that is never mandatory. Each gathered
		// attribute becomes an option with its code as value and its key as id, so the checked set
		// serializes as code=1 pairs.
		Record attribute = new Record(
				"key", 0,
				"tip", TYPE_ADDITIONAL,
				"naziv", "Dodatne opcije",
				"help", "",
				"obavezno", false,
				"podatributi", false
		);
		
		RecordSet set = new RecordSet();
		for (Record record : mAdditionalOptions) {
			set.add(new Record(
					"id", record.getInt("key"),
					"value", record.get("code"),
					"naziv", record.get("naziv")
			));
		}
		
		attribute.put("vrednosti", new Record("vrednost", set));
		// It follows the fields of its load. A sub-attribute load's checklist has that load's
		// parent, so the removal loop in showList drops it with them; a null parent keeps the
		// top-level one out of that loop.
		return new SubmitField_Attribute(getActivity(), mSectionId, attribute, mParentAttribute);
	}

	@Override
	public boolean onHide(SubmitFragment fragment, int direction) {
		return true;
	}

	@Override
	public String toQuery() {
		// A checklist's value is already a query string and is sent as is. Other types become
		// code=value, or null when nothing was entered.
		switch (mType) {
			case TYPE_ADDITIONAL:
				return mValue;

			default:
				return (mValue == null || mValue.equals("")) ? null : new Record(mCode, mValue).toQuery();
		}
	}

	public boolean isSubAttribute() {
		return mParentAttribute != null;
	}

	@Override
	public String toString() {
		// A titleless instance is a loader and shows only its section; otherwise a * after the
		// title marks a mandatory field.
		if (mTitle == null) {
			return "SubmitFieldAttribute: { loader, sectionId: " + mSectionId + " }";
		}

		return "SubmitFieldAttribute: [ id: " + mId + ", type: " + mType + ", title: " + mTitle + (mMandatory ? "*" : "") + (mParentAttribute != null ? ", parent: " + mParentAttribute : "") + " ]";
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public Record toSummary() {
		// An empty value gives an empty summary for every type.
		if (mValue.equals("")) {
			return new Record();
		} else if (mType == TYPE_ADDITIONAL) {
			Record value = new Record();
			Record parse = Record.parseQuery(mValue);
			
			for (Map.Entry<String, Object> entry : parse.entrySet()) {
				for (Record attr : mOptions) {
					if (attr.get("value").equals(entry.getKey())) {
						value.put(attr.get("naziv").toLowerCase(Locale.US).trim(), entry.getValue());
					}
				}
			}
			
			return value;
		} else {
			return new Record(mValue, "1");
		}
	}

}
