/*
 * Serves sync feeds from a local HTTP server and checks what Synchronization does with them. It
 * checks that rows are applied to the home table, that the last sync time is remembered and sent
 * back in the next request path, and that each kind of failure or version notice reaches its own
 * listener callback. Each test sets answer before a sync and reads asked afterwards.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dalmeria.halooglasi.index.Home;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer feed;
	/**
	 * The body the server returns for the next request; asked holds the path of the last request.
	 */
	private String answer;
	private String asked;

	/** A caller's synchronization of the home sections, from its own feed. */
	private class SectionsSync extends Synchronization {
		SectionsSync() {
			super(context);
		}

		@Override
		protected String defineURL() {
			// The port is only known after the server binds, so it is read from the server each
			// time.
			return "http://127.0.0.1:" + feed.getAddress().getPort() + "/sections";
		}

		@Override
		protected SQLModel[] defineUsedModels(Context context) {
			return new SQLModel[] { new Home(context) };
		}
	}

	/** Notes which callback came, with what. */
	private static class Outcome implements Synchronization.SyncListener {
		/**
		 * Each callback overwrites the result, so it holds only the last callback received.
		 */
		String result = "";

		@Override public void onSuccess(Context c, String message, Integer count) { result = "success " + message + " " + count; }
		@Override public void onAppversionMismatch(Context c, Integer version, String message, boolean forced, Exception e) { result = "version " + version + " " + forced; }
		@Override public void onMetaError(Context c, Integer error, Exception e) { result = "meta " + error; }
		@Override public void onUnknownException(Context c, Exception e) { result = "unknown"; }
		@Override public void onNetworkError(Context c) { result = "network"; }
		@Override public void onFinally(Context c) { result = "finally"; }
	}

	@Before
	public void serveTheFeed() throws Exception {
		// Port 0 lets the system pick a free port.
		feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		feed.createContext("/", exchange -> {
			asked = exchange.getRequestURI().getPath();
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		feed.start();
		// Global.context is pointed at the test application before any sync runs.
		Global.context = context;
	}

	@After
	public void stopTheFeed() {
		feed.stop(0);
	}

	/**
	 * Builds a full feed: meta with an ip and any extra elements, appversion with the given number
	 * and force flags, a sync block whose time is 20261216120000 and whose changes count is 3, the
	 * given tables, and the root message "Dobrodošli".
	 */
	private static String feed(String meta, String version, String tables) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><meta><ip>127.0.0.1</ip>" + meta + "</meta><appversion>" + version
				+ "<message>Nova verzija</message></appversion><sync><time>20261216120000</time><changes>3</changes><data>" + tables
				+ "</data></sync><message>Dobrodošli</message></root>";
	}

	@Test
	public void insertsUpdatesAndDeletesThenRemembersTheTime() throws Exception {
		// Rows 2 and 3 exist first, so the UPDATE and DELETE have targets: row 1 is inserted, row
		// 2 renamed, row 3 deleted, leaving two rows ordered 1 then 2.
		new Home(context).saveAll(new RecordSet(new Record("id", 2, "naziv", "Stara vozila"), new Record("id", 3, "naziv", "Posao")));
		answer = feed("", "<number>1</number><force>0</force>", "<table><name>home</name><cache>0</cache><records>"
				+ "<record><id>1</id><type>INSERT</type><fields><naziv>Nekretnine</naziv><ordering>1</ordering></fields></record>"
				+ "<record><id>2</id><type>UPDATE</type><fields><naziv>Vozila</naziv><ordering>2</ordering></fields></record>"
				+ "<record><id>3</id><type>DELETE</type><fields /></record></records></table>");

		Outcome outcome = new Outcome();
		assertTrue(new SectionsSync().execute(outcome));
		// The count comes from the changes element (3), not from the number of records applied.
		assertEquals("success Dobrodošli 3", outcome.result);
		// With no stored time, the first request asks for changes since 19700101000000.
		assertEquals("/sections/time:19700101000000", asked);
		RecordSet sections = new Home(context).getSections();
		assertEquals(2, sections.size());
		assertEquals("Nekretnine", sections.get(0).get("naziv"));
		assertEquals("Vozila", sections.get(1).get("naziv"));
		assertTrue(Synchronization.hasBeenCompletedAtLeastOnce(context));

		answer = feed("", "<number>1</number><force>0</force>", "");
		new SectionsSync().execute(outcome);
		// The second request carries the time the first feed returned.
		assertEquals("/sections/time:20261216120000", asked);
	}

	@Test
	public void errorsAndNewVersionsReachTheirCallbacks() throws Exception {
		Outcome outcome = new Outcome();
		answer = feed("<error>5</error>", "<number>1</number><force>0</force>", "");
		// A meta error makes execute return false and reports the error number, 5.
		assertFalse(new SectionsSync().execute(outcome));
		assertEquals("meta 5", outcome.result);

		answer = feed("", "<number>2</number><force>1</force>", "");
		assertFalse(new SectionsSync().execute(outcome));
		// A forced new version returns false with forced true.
		assertEquals("version 2 true", outcome.result);

		answer = feed("", "<number>2</number><force>0</force>", "<table><name>home</name><cache>0</cache><records>"
				+ "<record><id>4</id><type>INSERT</type><fields><naziv>Usluge</naziv></fields></record></records></table>");
		assertTrue(new SectionsSync().execute(outcome));
		// A version that is not forced still applies its table (one row) and returns true, but the
		// last callback is the version notice.
		assertEquals("version 2 false", outcome.result);
		assertEquals(1, new Home(context).getSections().size());

		answer = "not xml";
		assertFalse(new SectionsSync().execute(outcome));
		assertEquals("unknown", outcome.result);
		// A body that is not XML reports an unknown error and keeps the time stored by the earlier
		// successful run.
		assertEquals("20261216120000", PreferenceManager.getDefaultSharedPreferences(context).getString(Synchronization.SHARED_KEY_LAST_UPDATE, ""));

		// With the server stopped, the connection fails and the network callback is reached.
		feed.stop(0);
		assertFalse(new SectionsSync().execute(outcome));
		assertEquals("network", outcome.result);
	}

	@Test
	public void aRetryAppliesAndReportsOnlyItsOwnFeed() throws Exception {
		answer = feed("", "<number>2</number><force>0</force>", "<table><name>home</name><cache>0</cache><records>"
				+ "<record><id>1</id><type>INSERT</type><fields><naziv>Nekretnine</naziv></fields></record></records></table>");
		Outcome outcome = new Outcome();
		SectionsSync sync = new SectionsSync();
		sync.execute(outcome);
		assertEquals("version 2 false", outcome.result);

		new Home(context).delete(1);
		answer = feed("", "<number>1</number><force>0</force>", "");
		// The retry uses what the feed now serves: no version notice, the count 3, and the row
		// deleted before it is not inserted again.
		assertTrue(sync.retry());
		assertEquals("success Dobrodošli 3", outcome.result);
		assertEquals(0, new Home(context).getSections().size());
	}
}
