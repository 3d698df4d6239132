/*
 * Builds a Dialog with no title bar and a transparent background from one of two popup layouts. It
 * fills the content area from a string, a layout resource or a view, and lets callers append
 * footer buttons in a chain. The constructor does all of this, including the optional ready
 * callback and cancel button, so by the time it returns the dialog is on screen and populated.
 * addButton calls can follow in any number, and the buttons appear in call order.
 */
package com.dalmeria.halooglasi;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class HaloDialog
{
	private final Dialog			mDialog;
	private final AppActivity		mContext;
	private final ViewGroup		mFooter;
	private final ViewGroup		mContent;

	/**
	 * The title resource is resolved to a string, then construction is delegated.
	 */
	public HaloDialog(final AppActivity context, int title, Object content, boolean showCancelButton,
	        boolean autoScroll, OnReadyListener onReadyListener)
	{
		this(context, context.getString(title), content, showCancelButton, autoScroll, onReadyListener);
	}

	public HaloDialog(final AppActivity context, String title, Object content, boolean showCancelButton,
	        boolean autoScroll, OnReadyListener onReadyListener)
	{
		mContext = context;

		mDialog = new Dialog(mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		mDialog.show();

		// autoScroll picks the popup layout; otherwise popup_static is used.
		final View dialogTemplate = View.inflate(mContext, autoScroll ? R.layout.popup : R.layout.popup_static, null);
		mDialog.setContentView(dialogTemplate);

		mFooter = (ViewGroup) dialogTemplate.findViewById(R.id.popup_footer);
		mContent = (ViewGroup) dialogTemplate.findViewById(R.id.popup_content);

		((TextView) dialogTemplate.findViewById(R.id.popup_title)).setText(title);

		// A String is shown in an inflated popup_message and an Integer is inflated as a layout
		// resource. A View is added as is, and any other type or null leaves the content area
		// empty.
		if (content != null)
		{
			if (content instanceof String)
			{
				((TextView) View.inflate(mContext, R.layout.popup_message, mContent).findViewById(R.id.message))
				        .setText((String) content);
			}
			else if (content instanceof Integer)
			{
				View.inflate(mContext, (Integer) content, mContent);
			}
			else if (content instanceof View)
			{
				mContent.addView((View) content);
			}
		}

		// The callback runs after the content is in place, so it can find and wire views inside
		// mContent.
		if (onReadyListener != null)
		{
			onReadyListener.onReady(mDialog, mContent);
		}

		// The cancel button stays as the layout defines it unless requested, and it only dismisses
		// the dialog.
		if (showCancelButton)
		{
			View cancelButton = dialogTemplate.findViewById(R.id.popup_cancel);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mDialog.dismiss();
				}
			});
		}
	}

	public HaloDialog addButton(int title, final OnClickListener onClickListener)
	{
		return addButton(mContext.getString(title), onClickListener);
	}

	public HaloDialog addButton(String title, final OnClickListener onClickListener)
	{
		// Inflating against mFooter without attaching gives the button the footer's layout params;
		// addView below then attaches it exactly once.
		Button button = (Button) LayoutInflater.from(mContext).inflate(R.layout.popup_button, mFooter, false);
		button.setText(title);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button)
			{
				// The dialog is not dismissed here; the caller's listener receives it and decides.
				onClickListener.onClick(mDialog, button);
			}
		});

		mFooter.addView(button);

		return this;
	}

	public Dialog getDialog()
	{
		return mDialog;
	}

	public static interface OnReadyListener
	{
		public void onReady(Dialog dialog, View content);
	}

	public static interface OnClickListener
	{
		public void onClick(Dialog dialog, View button);
	}
}
