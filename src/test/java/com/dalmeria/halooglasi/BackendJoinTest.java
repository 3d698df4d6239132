/*
 * Checks, while BackendRule runs a local backend, that RemoteContent.readXML parses the answers to
 * the app's usual section and login URLs: four sections led by "Nekretnine", and a login whose
 * odgovor is "1" with id "7" for the right password and "0" for a wrong one.
 */
package com.dalmeria.halooglasi;

import static org.junit.Assert.assertEquals;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackendJoinTest {

	@Rule
	public final BackendRule server = new BackendRule();

	@Test
	public void theAppReadsTheReplacementThroughItsOwnUrls() throws Exception {
		Global.context = RuntimeEnvironment.getApplication();
		RecordSet sections = RemoteContent.readXML("http://www.classifieds.example/xml/rubrike.aspx").toRecordSet("root/rubrike/rubrika");
		assertEquals(4, sections.size());
		assertEquals("Nekretnine", sections.get(0).get("naziv"));

		assertEquals("1", login("lozinka1").get("odgovor"));
		assertEquals("7", login("lozinka1").get("id"));
		assertEquals("0", login("pogresna").get("odgovor"));
	}

	/** The request IndexActivity.loginViaHalo sends. */
	private static Record login(String password) throws Exception {
		String email = "marko@example.com";
		// The hash is the md5 of email, password and a fixed suffix joined without separators, so
		// a wrong password changes both the pass field and the hash.
		Record request = new Record("user", email, "pass", password, "fbid", "", "hash", Global.md5(email + password + "HASH_SALT_PLACEHOLDER"));
		return RemoteContent.readXML("http://www.classifieds.example/xml/login.aspx", request.toQuery()).toRecord("root");
	}
}
