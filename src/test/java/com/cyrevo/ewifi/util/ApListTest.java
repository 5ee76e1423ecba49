/*
 * Pins down ApList.checkAp. When an entry has both a MAC and an SSID, the MAC is compared up to
 * maclen characters with separators and case evened out, the SSID ignoring case, and a full match
 * returns the entry's itemtype. Entries with one field, with none, and empty arguments each have
 * their own result.
 */
package com.cyrevo.ewifi.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApListTest {

	private static ApList entry(String mac, String ssid, int itemtype, int maclen) {
		ApList ap = new ApList();
		ap.Aplist(mac, ssid, "", itemtype, maclen);
		return ap;
	}

	@Test
	public void checkApMatchesMacCutToMaclenAndSsidIgnoringCase() {
		ApList full = entry("00-1F-7A", "CyreVo", 3, 8);
		assertEquals(3, full.checkAp("00:1f:7a:11:22:33", "cyrevo"));
		assertEquals(0, full.checkAp("00:1f:7a:11:22:33", "other"));
		assertEquals(0, full.checkAp("aa:bb:cc:11:22:33", "CyreVo"));

		// An entry with only a MAC or only an SSID returns 1 on a match of that field rather than
		// its itemtype 3. An entry with neither field never matches.
		assertEquals(1, entry("00:1f:7a", "", 3, 8).checkAp("00-1F-7A-11-22-33", "any"));
		assertEquals(1, entry("", "CyreVo", 3, 0).checkAp("aa:bb:cc:11:22:33", "CYREVO"));
		assertEquals(0, entry("", "", 3, 0).checkAp("00:1f:7a:11:22:33", "CyreVo"));
	}

	@Test
	public void checkApRejectsEmptyArguments() {
		ApList full = entry("00:1f:7a", "CyreVo", 3, 8);
		// Empty or null input gives -1, which is set apart from the 0 of a mismatch.
		assertEquals(-1, full.checkAp("", "CyreVo"));
		assertEquals(-1, full.checkAp("00:1f:7a:11:22:33", null));
	}
}
