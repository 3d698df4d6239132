/*
 * Loads the user's outgoing payment history when the fragment first resumes and lists it, and each
 * row opens its advert. The request, preloader and error handling follow the inbound list but
 * parse potrosnja items. While formatting rows, showResults also collects each row's id_oglasa
 * into a related list. The details screen can then page through the same adverts in list order.
 */
package com.dalmeria.halooglasi.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.halooglasi.PreloaderFragment;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.TryAgainListener;
import com.dalmeria.halooglasi.advert.AdvertActivity;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class BillingOutboundFragment extends PreloaderFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.billing__frag_outbound, null);
		view.addView(buildPreloader(inflater));
		return view;
	}

	@Override
	protected void onFirstResume() {
		super.onFirstResume();
		setTryAgainListener(new TryAgainListener() {
			@Override
			public void tryAgain() {
				// Retrying reruns the full first-resume load, including super.onFirstResume and
				// setting this listener again.
				onFirstResume();
			}
		});
		new RemoteAsyncTask<Object, RecordSet>() {
			@Override
			protected RecordSet doInBackground(Object... param) {
				RecordSet history = null;
				try {
					String query = new Record("id", context.getCryptedId(), "hash", context.getCryptedHash()).toQuery();
					history = RemoteContent.readXML("https://www.classifieds.example/xml/payouthistory.aspx", query).toRecordSet("root/items/potrosnja");
				} catch (Exception e) {
					// A failed request yields a null history, so showResults binds nothing and the
					// click list stays empty.
					e.printStackTrace();
				}
				return history;
			}
			protected void onPreExecute() {
				showPreloader("Čitanje podataka");
			}
			@Override
			protected void onSuccess(RecordSet history) {
				hidePreloader();
				showResults(history);
			}
			protected void onCancelled() {
				context.finish();
			}
			protected void onError_NoActiveNetwork() {
				showNoNetwork();
			}
			protected void onError_NetworkTimeout() {
				showError404();
			}
			protected void onError_NetworkError() {
				showNetworkError();
			}
		}.execute();
	}

	private void showResults(RecordSet history) {

		// Shared by every row's click handler, so it holds all adverts of this list in display
		// order.
		final RecordSet related = new RecordSet();

		if (history != null) {
			for (Record transaction : history) {
				transaction.formatDate("datum_vreme", "dd. MM. yyyy. | HH:mm");
				transaction.put("id", context.prependLabel(R.string.advert_id, transaction.get("id"), ": "));
				transaction.put("tip", context.prependLabel(R.string.advert_type, transaction.get("tip"), ": "));
				// An amount of exactly "0" shows the free advert text instead of "0 RSD".
				transaction.put("iznos", context.prependLabel(
						R.string.amount, 
						transaction.get("iznos").equals("0") ? 
								context.getString(R.string.free_advert) : 
									transaction.get("iznos") + " RSD",
						": "));
				// id has just been rewritten as a labeled display string, so id_oglasa carries the
				// numeric advert id used here and on click.
				related.add(new Record("id", transaction.getInt("id_oglasa")));
			}

			new RecordSetAdapter(context, history, R.layout.billing__list_item, R.id.list_outbound) {
				@Override
				public void onClick(Record record, Integer position, View v, View item) {
					BillingOutboundFragment.this.context.triggerAction(AdvertActivity.class, "Details", record.getInt("id_oglasa"), related);
				}
			};
		}
	}
}
