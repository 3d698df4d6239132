/*
 * Base of every wizard step: a subclass builds its UI in onShow, allows or refuses leaving in
 * onHide, may consume Back in onBackPressed and exports its choice through toQuery and toSummary.
 * It keeps the owning SubmitActivity and reaches the shared form, the label and the next button
 * through it.
 */
package com.dalmeria.halooglasi.submit;

import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.OrderedArray;
import com.dalmeria.studio.data.Record;

abstract public class SubmitField {
	private final SubmitActivity mContext;
	protected String mValue = "";
	
	abstract public View getView();
	abstract public boolean onBackPressed();
	abstract public boolean onHide(SubmitFragment fragment, int direction);
	abstract public void onShow(SubmitFragment fragment);
	abstract public String toQuery();
	abstract public Record toSummary();
	
	public SubmitField(SubmitActivity context, String value) {
		// The value is stored as given, so passing null makes getValue return null instead of the
		// empty default.
		this.mValue = value;
		this.mContext = context;
	}
	
	public SubmitField(SubmitActivity context) {
		this(context, "");
	}

	public String getValue() {
		return this.mValue;
	}
	
	public SubmitActivity getActivity() {
		return this.mContext;
	}
	
	public OrderedArray<SubmitField> getForm() {
		return this.getActivity().getForm();
	}
	
	protected void setLabel(String label, boolean required) {
		// Any failure, such as the current layout having no label view, is swallowed and the label
		// is left unchanged.
		try {
			if (required) {
				SpannableBuilder sb = new SpannableBuilder(label+" ");
				sb.append("*", new ForegroundColorSpan(this.mContext.getResources().getColor(R.color.txt_orange)));
				
				TextView labelView = (TextView) this.getActivity().findViewById(R.id.label);
				
				labelView.setText(sb.toSpannable());
			} else {
				TextView labelView = (TextView) this.getActivity().findViewById(R.id.label);
				labelView.setText(label);
			}
		} catch(Exception e) {
		}
	}
	
	protected void setLabel(String label) {
		this.setLabel(label, false);
	}
	
	protected void enableNextButton() {
		this.getActivity().animateIn(R.id.btn_next, R.anim.fade_in);
	}
	
	/**
	 * Hides the button at once, while enableNextButton fades it back in.
	 */
	protected void disableNextButton() {
		this.getActivity().findViewById(R.id.btn_next).setVisibility(View.GONE);
	}
}
