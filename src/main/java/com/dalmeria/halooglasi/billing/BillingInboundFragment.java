/*
 * Loads the user's incoming payment history when the fragment first resumes and lists it. A
 * background request sends the encrypted id and hash and parses the uplata items. The
 * RemoteAsyncTask callbacks then swap the preloader for the results, a no-network, timeout or
 * error panel, or close the activity on cancel. Try again reruns the whole first-resume load.
 */
package com.dalmeria.halooglasi.billing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.halooglasi.PreloaderFragment;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.TryAgainListener;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

public class BillingInboundFragment extends PreloaderFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.billing__frag_inbound, null);
		view.addView(buildPreloader(inflater));
		return view;
	}

	@Override
	protected void onFirstResume() {
		super.onFirstResume();
		setTryAgainListener(new TryAgainListener() {
			@Override
			public void tryAgain() {
				// Retrying calls onFirstResume again, which also reruns super.onFirstResume and
				// sets this listener anew.
				onFirstResume();
			}
		});
		new RemoteAsyncTask<Object, RecordSet>() {
			@Override
			protected RecordSet doInBackground(Object... param) {
				RecordSet history = null;
				// Exceptions are printed and give a null history, which showResults skips, so no
				// list is bound.
				try {
					String query = new Record("id", context.getCryptedId(), "hash", context.getCryptedHash()).toQuery();
					history = RemoteContent.readXML("https://www.classifieds.example/xml/payinhistory.aspx", query).toRecordSet("root/items/uplata");
				} catch (Exception e) {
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

	/**
	 * Rewrites each row's fields in place into display text before binding. For example, iznos 500
	 * becomes the amount label, ": " and "500 RSD", and datum_vreme is reformatted as day. month.
	 * year. | hours:minutes.
	 */
	private void showResults(RecordSet history) {

		if (history != null) {
			for (Record transaction : history) {
				transaction.formatDate("datum_vreme", "dd. MM. yyyy. | HH:mm");
				transaction.put("id", context.prependLabel(R.string.advert_id, transaction.get("id"), ": "));
				transaction.put("tip", context.prependLabel(R.string.advert_type, transaction.get("tip"), ": "));
				transaction.put("iznos", context.prependLabel(R.string.amount, transaction.get("iznos") + " RSD", ": "));
			}

			// The adapter is not kept in a field; its constructor receives the list_inbound view
			// id to bind the rows to.
			new RecordSetAdapter(context, history, R.layout.billing__list_item, R.id.list_inbound) {
			};
		}
	}
}
