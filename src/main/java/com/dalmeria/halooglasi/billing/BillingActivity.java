/*
 * Shows the billing screen with two tabs of payment history and the account balance. show selects
 * the starting tab and wires the help button. When a network is available, it fetches the
 * dashboard in the background to fill in the balance and update the profile menu counts.
 * __Outbound and __Inbound are entry points that open the screen on their tab.
 */
package com.dalmeria.halooglasi.billing;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.R;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.StandardTabNavigator;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

public class BillingActivity extends AppActivity {

	private static int TAB_OUTBOUND = 0;
	private static int TAB_INBOUND = 1;

	public void show(Integer tab) {
		setContentView(R.layout.billing__index);

		new StandardTabNavigator(
				this, 
				null, 
				R.id.panelsController, R.id.tabs);

		((LockingHorizontalScrollView)findViewById(R.id.panelsController)).setPosition(tab);
		// Only the outbound tab, index 0, also calls scrollRight on the panel container.
		if (tab == TAB_OUTBOUND) ((LockingHorizontalScrollView)findViewById(R.id.panelsController)).scrollRight();

		onClick(R.id.btn_paymentInformations, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				triggerAction(BillingActivity.class, "Help");
			}
		});

		// Without a network the balance request is skipped and balanceProgress stays visible.
		if (Global.hasNetworkConnection()) {
			new AsyncTask<Object, Integer, Record>() {
				@Override
				protected Record doInBackground(Object... param) {
					// Any failure leaves r null, which onPostExecute shows as an error text in
					// place of the balance.
					Record r = null;
					try {
						String query = new Record("id", getCryptedId(), "hash", getCryptedHash()).toQuery();
						r = RemoteContent.readXML("https://www.classifieds.example/xml/dashboard.aspx", query).toRecord("root");
					} catch (Exception e) { }
					return r;
				}

				@Override
				protected void onPostExecute(Record result) {
					findViewById(R.id.balanceProgress).setVisibility(View.GONE);
					if (result != null) {
						((TextView)findViewById(R.id.txt_balance)).setText(result.get("kredit") + " RSD");
						// The kredit, aktivni, nacekanju and istice values from the same response
						// also update the profile menu counters.
						updateMenuProfileCount(result.get("kredit"), result.getInt("aktivni"), result.getInt("nacekanju"), result.getInt("istice"));
					}
					else {
						((TextView)findViewById(R.id.txt_balance)).setText(R.string.error_occured);
					}
				}
			}.execute();
		}
	}

	public void __Help() {
		setContentView(R.layout.billing__help);
	}

	public void __Outbound() {
		show(TAB_OUTBOUND);
	}
	public void __Inbound() {
		show(TAB_INBOUND);
	}
}
