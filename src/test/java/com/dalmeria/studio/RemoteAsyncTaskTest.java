/*
 * Drives a RemoteAsyncTask subclass through each outcome and checks which callbacks fire, in what
 * order. Each callback appends a token to a StringBuilder. run starts a fresh task and pumps the
 * main looper through Wait until the inner AsyncTask is FINISHED. The network setting is global,
 * so it is restored after each test.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RemoteAsyncTaskTest {

	/**
	 * Records the order of the callbacks it receives.
	 */
	private static class Recorder extends RemoteAsyncTask<String, String> {
		/**
		 * Tokens are separated by spaces, e.g. "pre work success:ok".
		 */
		final StringBuilder calls = new StringBuilder();
		final Callable<String> work;

		Recorder(Callable<String> work) {
			this.work = work;
		}

		@Override protected void onPreExecute() { calls.append("pre "); }
		@Override protected String doInBackground(String... params) throws Exception { calls.append("work "); return work.call(); }
		@Override protected void onSuccess(String result) { calls.append("success:" + result); }
		@Override protected void onCancelled() { calls.append("cancelled"); }
		@Override protected void onError_NoActiveNetwork() { calls.append("no-network"); }
		@Override protected void onError_NetworkTimeout() { calls.append("timeout"); }
		@Override protected void onError_NetworkError() { calls.append("error"); }
	}

	private static String run(Callable<String> work) {
		Recorder task = new Recorder(work);
		task.execute();
		// The callbacks are posted to the main looper, so the looper must be idled for them to
		// run.
		Wait.until(() -> task.getTask().getStatus() == android.os.AsyncTask.Status.FINISHED);
		return task.calls.toString();
	}

	@After
	public void restoreNetwork() {
		Global.setDebugNetworkConnection(Global.NETWORK_WIFI);
	}

	@Test
	public void routesEachOutcome() {
		assertEquals("pre work success:ok", run(() -> "ok"));
		assertEquals("pre work timeout", run(() -> { throw new SocketTimeoutException(); }));
		assertEquals("pre work error", run(() -> { throw new IOException(); }));
		// A null result is routed like an IOException, to the network-error callback.
		assertEquals("pre work error", run(() -> null));

		Global.setDebugNetworkConnection(Global.NETWORK_NONE);
		// With no network, doInBackground never runs: the record holds "pre" and "no-network" but
		// no "work".
		assertEquals("pre no-network", run(() -> "never"));
	}

	@Test
	public void cancellingDismissesTheProgressDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ProgressDialog progress = ProgressDialog.show(activity, null, "...");
		Recorder task = new Recorder(() -> {
			Thread.sleep(10000);
			return "late";
		}) {
			// Overriding onPreExecute drops the "pre " token and attaches the dialog to the task
			// before the work starts.
			@Override protected void onPreExecute() { setProgressDialog(progress); }
		};
		task.execute();
		task.cancel(true);
		// Waits for onCancelled rather than the ten-second work, then expects the dialog to be
		// gone.
		Wait.until(() -> task.calls.toString().endsWith("cancelled"));
		assertFalse(progress.isShowing());
	}
}
