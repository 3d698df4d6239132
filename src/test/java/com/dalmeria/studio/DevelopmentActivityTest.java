/*
 * Checks that debug level 5 in the app's manifest meta-data makes the logo on the Favorites screen
 * open the development screen instead of the home screen. It also checks that the development
 * screen's buttons change the global network setting, start the DB admin and ask to uninstall the
 * package. Buttons are found by label through tap, and each result is read from the next intent
 * Robolectric recorded or from Global.
 */
package com.dalmeria.studio;

import static com.dalmeria.halooglasi.Screens.app;
import static com.dalmeria.halooglasi.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.local.LocalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevelopmentActivityTest {

	/**
	 * The network setting lives in Global and outlasts a test, so it is put back to WiFi after
	 * each one.
	 */
	@After
	public void online() {
		Global.setDebugNetworkConnection(Global.NETWORK_WIFI);
	}

	private static void setDebug(int level) {
		// Writes the level into the package's meta-data under the key com.dalmeria.studio.debug,
		// through Robolectric's mutable package info.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData.putInt("com.dalmeria.studio.debug", level);
	}

	private static String logoOpens() {
		LocalActivity screen = open(LocalActivity.class, "Favorites");
		screen.findViewById(R.id.logo).performClick();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// Gives the target activity and action as one string joined by a dot, so a single
		// assertion covers both.
		return intent.getStringExtra("_activity") + "." + intent.getStringExtra("_action");
	}

	/** Taps the option in its group. */
	private static void tap(DevelopmentActivity screen, String option) {
		// Searches only two levels: each child of mBaseLayout is taken as a group, and the first
		// Button whose text equals the option exactly is clicked.
		for (int g = 0; g < screen.mBaseLayout.getChildCount(); g++) {
			ViewGroup group = (ViewGroup) screen.mBaseLayout.getChildAt(g);
			for (int i = 0; i < group.getChildCount(); i++) {
				View view = group.getChildAt(i);
				if (view instanceof Button && ((Button) view).getText().toString().equals(option)) {
					view.performClick();
					return;
				}
			}
		}
		// No matching button fails the test, with the missing label as the message.
		throw new AssertionError(option);
	}

	@Test
	public void theLogoOpensTheDevelopmentScreenFromDebugLevelFive() {
		assertEquals("com.dalmeria.halooglasi.index.IndexActivity.Home", logoOpens());
		setDebug(5);
		assertEquals(DevelopmentActivity.class.getName() + ".Index", logoOpens());
	}

	@Test
	public void itsOptionsSetTheNetworkOpenTheDbAdminAndUninstall() {
		DevelopmentActivity screen = open(DevelopmentActivity.class, "Index");
		tap(screen, "None");
		assertEquals(Global.NETWORK_NONE, (int) Global.getNetworkConnection());
		// None also finishes the screen, yet its views stay usable for the taps that follow.
		assertTrue(screen.isFinishing());
		tap(screen, "Mobile");
		assertEquals(Global.NETWORK_MOBILE, (int) Global.getNetworkConnection());
		tap(screen, "WiFi");
		assertEquals(Global.NETWORK_WIFI, (int) Global.getNetworkConnection());

		tap(screen, "DbAdmin");
		assertEquals("DBAdmin", shadowOf(app()).getNextStartedActivity().getStringExtra("_action"));
		// Only checks that this button exists and clicks without throwing.
		tap(screen, "Print key hash");
		tap(screen, "Uninstall applicaiton");
		Intent uninstall = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.dalmeria.halooglasi", uninstall.getDataString());
	}
}
