/*
 * Supplies the list's full-screen preloader and its footer preloader, and switches each between a
 * spinner, a message with retry, or a plain message as ListPanel reports loading events. Footer
 * refresh re-requests the next page through the adapter's onListScrollEnding, while the main
 * preloader's refresh reloads the whole activity. Both refreshes act only when Global reports a
 * network connection and show a toast otherwise. When no more data exists the footer is removed
 * from the list instead of showing a message.
 */
package com.dalmeria.halooglasi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.studio.Global;

public class HaloListPanel extends ListPanel
{
	private static final String	NO_NETWORK					= "Nema internet veze";
	private static final String	NO_MORE_DATA				= "Nema vi\u0161e podataka";

	/**
	 * States for changeFooter and changePreloader; SHOW_NONE hides the footer entirely.
	 */
	private static final int	SHOW_NONE					= -1;
	private static final int	SHOW_PRELOADER				= 0;
	private static final int	SHOW_TRY_AGAIN				= 1;
	private static final int	SHOW_MESSAGE				= 2;

	public HaloListPanel(AppActivity context, int list, int listItem)
	{
		super(context, list, listItem);
	}

	@Override
	public ViewGroup getFooterPreloader()
	{
		ViewGroup footerPreloader = (ViewGroup) View.inflate(mContext, R.layout.z_inc_footer_preloader, null);
		footerPreloader.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View button)
			{
				if (Global.hasNetworkConnection())
				{
					mRecordSetAdapter.onListScrollEnding();
				}
				else
				{
					mContext.showToast("Internet veza jo\u0161 nije dostupna");
				}
			}
		});

		return footerPreloader;
	}

	/**
	 * The footer is made visible first, so every state except SHOW_NONE ends up visible. A null
	 * message keeps the text already shown.
	 */
	private void changeFooter(ViewGroup footerPreloader, int showPreloader, String message)
	{
		footerPreloader.setVisibility(View.VISIBLE);
		View progress = footerPreloader.findViewById(R.id.preloader);
		TextView txtMessage = (TextView) footerPreloader.findViewById(R.id.txt_message);
		View btnRefresh = footerPreloader.findViewById(R.id.btn_refresh);

		if (message != null)
		{
			txtMessage.setText(message);

			// The comparison is by content, so only text equal to NO_MORE_DATA gets the primary
			// text colour.
			if (message.equals(NO_MORE_DATA))
			{
				txtMessage.setTextColor(getResources().getColor(R.color.txt_primary));
			}
		}

		if (showPreloader == SHOW_NONE)
		{
			footerPreloader.setVisibility(View.GONE);
		}
		else
		{
			switch (showPreloader)
			{
				// SHOW_MESSAGE falls through into the SHOW_TRY_AGAIN block: both hide the spinner
				// and show the text. Only SHOW_TRY_AGAIN also shows the refresh button, and
				// SHOW_MESSAGE leaves that button as it was.
				case SHOW_MESSAGE:
				{
				}
				case SHOW_TRY_AGAIN:
				{
					progress.setVisibility(View.GONE);
					txtMessage.setVisibility(View.VISIBLE);

					switch (showPreloader)
					{
						case SHOW_TRY_AGAIN:
						{
							btnRefresh.setVisibility(View.VISIBLE);

							break;
						}
					}

					break;
				}
				// Reached by SHOW_PRELOADER: spinner only, with the text and refresh button
				// hidden.
				default:
				{
					progress.setVisibility(View.VISIBLE);
					txtMessage.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onFooterLoading(ViewGroup footerPreloader)
	{
		changeFooter(footerPreloader, SHOW_PRELOADER, null);
	}

	@Override
	public void onFooterNoMore(ViewGroup footerPreloader)
	{
		// Any exception from the removal is caught and ignored, so it never reaches the caller.
		try
		{
			mList.removeFooterView(footerPreloader);
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void onFooterNoNetwork(ViewGroup footerPreloader)
	{
		changeFooter(footerPreloader, SHOW_TRY_AGAIN, NO_NETWORK);
	}

	@Override
	public void onFooterError(ViewGroup footerPreloader, Exception exception)
	{
		changeFooter(footerPreloader, SHOW_TRY_AGAIN, "Došlo je do greške u konekciji");
	}

	@Override
	public ViewGroup getPreloader()
	{
		// The back button finishes the activity; the refresh button reloads only when a network
		// connection is present.
		ViewGroup preloader = (ViewGroup) View.inflate(mContext, R.layout.z_inc_preloader, null);

		preloader.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mContext.finish();
			}
		});

		preloader.findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (Global.hasNetworkConnection())
				{
					mContext.refresh();
				}
				else
				{
					mContext.showToast("Internet konekcija jo\u0161 uvek nije dostupna");
				}
			}
		});

		return preloader;
	}

	/**
	 * A null image clears the top compound drawable, so an icon from an earlier state does not
	 * linger. The back and refresh buttons are not changed by any state here.
	 */
	private void changePreloader(ViewGroup preloader, int showPreloader, String message, Integer image)
	{
		View progress = preloader.findViewById(R.id.preloader);
		View messageWrapper = preloader.findViewById(R.id.message);
		TextView txtMessage = (TextView) preloader.findViewById(R.id.txt_message);

		if (message != null)
		{
			txtMessage.setText(message);
		}

		if (image != null)
		{
			txtMessage.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(image), null,
			        null);
		}
		else
		{
			txtMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}

		switch (showPreloader)
		{
			// SHOW_TRY_AGAIN falls through to SHOW_MESSAGE, so both end with the spinner gone and
			// the message shown.
			case SHOW_TRY_AGAIN:
			{
				messageWrapper.setVisibility(View.VISIBLE);
			}
			case SHOW_MESSAGE:
			{
				progress.setVisibility(View.GONE);
				messageWrapper.setVisibility(View.VISIBLE);
				
				break;
			}
			// Reached by SHOW_PRELOADER and any other value: spinner shown, message hidden.
			default:
			{
				progress.setVisibility(View.VISIBLE);
				messageWrapper.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoading(ViewGroup preloader)
	{
		changePreloader(preloader, SHOW_PRELOADER, null, null);
	}

	@Override
	public void onNoNetwork(ViewGroup preloader)
	{
		changePreloader(preloader, SHOW_TRY_AGAIN, NO_NETWORK, R.drawable.ic_offline);
	}

	@Override
	public void onEmpty(ViewGroup preloader)
	{
		// The empty state shows a message with no retry, and its back button finishes the
		// activity.
		changePreloader(preloader, SHOW_MESSAGE, "Pretraga nije vratila ni jedan rezultat", R.drawable.ic_nocontent);
		preloader.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mContext.finish();
			}
		});
	}

	@Override
	public void onError(ViewGroup preloader, Exception exception)
	{
		changePreloader(preloader, SHOW_TRY_AGAIN, "Došlo je do greške u komunikaciji sa serverom", R.drawable.ic_error);
	}

	/**
	 * These two constructors are the standard View signatures used when the panel is created from
	 * a layout.
	 */
	public HaloListPanel(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}

	public HaloListPanel(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
	}
}
