/*
 * Checks under Robolectric that the manifest's launch intent lands on Dispatcher, which starts
 * NoticeActivity and finishes itself, and that the notice's two buttons either ask to view the
 * site or close the screen. Each test starts an activity and then reads, from the shadow of the
 * shared application, the intents it asked to start.
 */
package com.dalmeria.halooglasi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dalmeria.studio.Dispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {

	private final Application application = RuntimeEnvironment.getApplication();

	@Test
	public void theLauncherOpensTheNotice() {
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		assertEquals(Dispatcher.class.getName(), launch.getComponent().getClassName());

		Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class, launch).setup().get();
		// getNextStartedActivity takes the oldest recorded intent, here the one Dispatcher sent
		// during setup, so the hand-off is checked without running NoticeActivity.
		assertEquals(NoticeActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dispatcher.isFinishing());
	}

	@Test
	public void finishClosesAndWebsiteOpensTheSite() {
		NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();

		notice.findViewById(R.id.btn_website).performClick();
		// The click only records the view intent in the shadow application, so its action and data
		// string are all there is to check.
		Intent site = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.adsportal.example", site.getDataString());

		notice.findViewById(R.id.btn_finish).performClick();
		assertTrue(notice.isFinishing());
	}
}
