/*
 * Builds a developer menu entirely in code: a scroll view wrapping a vertical layout, filled with
 * titled groups of buttons. __Index creates mBaseLayout before anything else, and addGroup appends
 * to it, so groups can only be added after that step. The buttons set a fake network state in
 * Global, open the database admin action, log the signing key hashes, or ask to uninstall this
 * package. The lifecycle hooks inherited from DalmeriaActivity are left empty.
 */
package com.dalmeria.studio;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.studio.data.DBAdmin;

import java.security.MessageDigest;

public class DevelopmentActivity extends DalmeriaActivity {

	public LinearLayout mBaseLayout;

	public void __Index() {

		final ScrollView masterScrollView = new ScrollView(this);

		setContentView(masterScrollView);

		mBaseLayout = new LinearLayout(this);
		mBaseLayout.setOrientation(LinearLayout.VERTICAL);
		mBaseLayout.setPadding(20, 20, 20, 20);

		masterScrollView.addView(mBaseLayout);

		final ViewGroup networkOptions = addGroup("Network options");

		// The chosen value is kept in a static field of Global, so getNetworkConnection reports it
		// for the rest of the process. No option here clears it.
		addOption(networkOptions, "None", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Global.setDebugNetworkConnection(Global.NETWORK_NONE);

				finish();

			}

		});

		addOption(networkOptions, "Mobile", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Global.setDebugNetworkConnection(Global.NETWORK_MOBILE);

				finish();

			}

		});

		addOption(networkOptions, "WiFi", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Global.setDebugNetworkConnection(Global.NETWORK_WIFI);

				finish();

			}

		});

		final ViewGroup dbAdmin = addGroup("Database adminstration");

		addOption(dbAdmin, "DbAdmin", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				triggerAction(DBAdmin.class, "DBAdmin");

				finish();

			}

		});

		final ViewGroup dbOptions = addGroup("Info");

		addOption(dbOptions, "Print key hash", new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				try {

					PackageInfo info = getPackageManager().getPackageInfo(

					getPackageName(),

					PackageManager.GET_SIGNATURES);

					// Each signing certificate is hashed with SHA-1, which the name "SHA" selects
					// in MessageDigest. The hash is Base64-encoded with default flags, which end
					// the text with a newline, and logged at error level under the tag HASH.
					for (Signature signature : info.signatures) {

						MessageDigest md = MessageDigest.getInstance("SHA");
						md.update(signature.toByteArray());
						String hash = new String(Base64.encode(md.digest(), 0));
						Log.e("HASH", hash);

					}

				} catch (Exception e) {

					e.printStackTrace();

				}

			}

		});

		final ViewGroup uninstall = addGroup("Utilities");

		addOption(uninstall, "Uninstall applicaiton", new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An ACTION_DELETE request with a package: URI naming this app asks the system to
				// uninstall it.
				triggerIntent(Intent.ACTION_DELETE, "package:" + DevelopmentActivity.this.getPackageName());

			}

		});

	}

	@Override
	protected void beforeAction() {

	}

	@Override
	protected void afterAction() {

	}

	@Override
	protected void startApplication() {

	}

	@Override
	protected void onAlways() {

	}

	@Override
	protected String[] triggerOnResume() {
		
		return new String[] {};

	}

	public ViewGroup addGroup(String title) {

		LinearLayout view = new LinearLayout(this);

		view.setOrientation(LinearLayout.VERTICAL);

		final TextView header = new TextView(this);

		header.setGravity(Gravity.CENTER_HORIZONTAL);
		header.setPadding(0, 25, 0, 10);
		header.setText(title);

		view.addView(header);

		mBaseLayout.addView(view);

		return view;

	}

	/**
	 * Buttons are added to parent in call order, so options appear top to bottom in the order they
	 * were registered.
	 */
	public void addOption(final ViewGroup parent, String title, View.OnClickListener onClickListener) {

		Button button = new Button(this);
		button.setText(title);
		parent.addView(button);


		button.setOnClickListener(onClickListener);

	}

}
