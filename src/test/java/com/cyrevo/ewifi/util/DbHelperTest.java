/*
 * Exercises DbHelper's two stores on Robolectric's database. One is the AP list rows: insert,
 * lookup by mac, ssid and url, update, delete and listing. The other is the version string, which
 * clear leaves alone.
 */
package com.cyrevo.ewifi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	private final DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());

	private static ApList entry(String mac, String ssid, String url) {
		ApList ap = new ApList();
		// maclen is taken from the MAC string's own length, so "00:1f:7a" gets 8, as checked
		// below.
		ap.Aplist(mac, ssid, url, 2, mac.length());
		return ap;
	}

	@Test
	public void apListIsStoredFoundUpdatedAndDeleted() {
		db.insertContact(entry("00:1f:7a", "CyreVo", "http://a/"));
		db.insertContact(entry("aa:bb:cc", "Other", ""));
		assertEquals(2, db.numberOfRows());

		// getElement trims the MAC, and a null url still finds the row stored with an empty url,
		// while a url that differs finds nothing.
		ApList found = db.getElement(" aa:bb:cc ", "Other", null);
		assertEquals("Other", db.getData(found.getId()).getSsid());
		assertNull(db.getElement("aa:bb:cc", "Other", "http://a/"));
		assertNull(db.getElement("", null, ""));

		found.setSsid("Renamed");
		db.updateContact(found);
		assertEquals("Renamed", db.getData(found.getId()).getSsid());

		// deleteContact returns how many rows it removed, so a second delete of the same id gives
		// 0.
		assertEquals(Integer.valueOf(1), db.deleteContact(found.getId()));
		assertEquals(Integer.valueOf(0), db.deleteContact(found.getId()));
		ArrayList<ApList> all = db.getAllCotacts();
		assertEquals(1, all.size());
		assertEquals("00:1f:7a", all.get(0).getMac());
		assertEquals(8, all.get(0).getMaclen());

		// clear empties the AP list only; the version inserted just before survives it.
		db.insertVersion("1.0");
		db.clear();
		assertEquals(0, db.numberOfRows());
		assertEquals("1.0", db.getVersion());
	}

	@Test
	public void versionIsNewestStoredAndRewrittenInPlace() {
		// updateVersion stores nothing while no version row exists. After two inserts getVersion
		// gives the newer one, and updateVersion then replaces that value.
		assertNull(db.getVersion());
		db.updateVersion("9.9");
		assertNull(db.getVersion());
		db.insertVersion("1.0");
		db.insertVersion("1.1");
		assertEquals("1.1", db.getVersion());
		db.updateVersion("2.0");
		assertEquals("2.0", db.getVersion());
		db.deleteVersion();
		assertNull(db.getVersion());
	}
}
