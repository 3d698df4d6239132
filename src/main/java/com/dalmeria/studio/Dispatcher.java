/*
 * Acts as a relay: it either forwards to the named class with all the original extras or starts
 * the application, and it finishes itself in both cases.
 */
package com.dalmeria.studio;

import android.content.Intent;
import android.os.Bundle;

import com.dalmeria.halooglasi.AppActivity;

/**
 * Starts the activity named in the "_activity" extra, or the application when none is given.
 */
public class Dispatcher extends AppActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate so the flag is already in place while the parent's onCreate
		// runs.
		mSkipTriggerAction = true;
		
		super.onCreate(savedInstanceState);

		try {

			if (mIntent.getStringExtra("_activity") == null) {

				super.startApplication();

				finish();

			} else {

				// The extra must be a fully qualified class name. An unknown name ends in finish
				// with an error message.
				Intent i = new Intent(this, Class.forName(mIntent.getStringExtra("_activity")));

				i.putExtras(getIntent().getExtras());

				startActivity(i);

				finish();

			}

		} catch (ClassNotFoundException e) {

			finish("Dalmeria Studio: Requested activity class not found!");

			e.printStackTrace();

		}

	}

}
