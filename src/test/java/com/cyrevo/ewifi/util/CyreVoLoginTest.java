/*
 * Tests CyreVoLogin's local logic under Robolectric, with no portal involved. It covers how a
 * stored AP list, or the MAC prefix when there is none, decides which access points count. It also
 * covers how scanWifiAp filters and sorts the shadow WifiManager's results, and how getLocation
 * reads a meta refresh. The database and Wi-Fi state come from Robolectric's fresh application for
 * each test.
 */
package com.cyrevo.ewifi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CyreVoLoginTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static ScanResult ap(String bssid, String ssid, int level, String capabilities) {
		ScanResult r = new ScanResult();
		r.BSSID = bssid;
		r.SSID = ssid;
		r.level = level;
		r.capabilities = capabilities;
		return r;
	}

	@Test
	public void storedListDecidesWhichApsAreCyreVo() {
		ApList entry = new ApList();
		entry.Aplist("aa:bb:cc", "", "", 2, 8);
		// One stored row is enough to make the list decide. That is why 00:1f:7a, which matches
		// when no list is stored, is rejected below.
		new DbHelper(app).insertContact(entry);

		CyreVoLogin login = new CyreVoLogin(app);
		assertTrue(login.isCyreVoAp("AA-BB-CC-11-22-33", "Any"));
		assertFalse(login.isCyreVoAp("00:1f:7a:11:22:33", "Any"));
		assertFalse(login.isCyreVoAp("", "Any"));
		// getall joins each row's fields with semicolons: id 1, the mac, itemtype 2 and maclen 8,
		// followed by the empty fields.
		assertEquals("1;aa:bb:cc;2;8;;;", login.getall());
	}

	@Test
	public void withoutListOnlyThePrefixCounts() {
		// Runs the same checks on an instance made with the application and on one made without
		// any context, so the prefix fallback must hold for both.
		for (CyreVoLogin login : new CyreVoLogin[] { new CyreVoLogin(app), new CyreVoLogin() }) {
			// A leading space, dashes and upper case still match the prefix, and a null MAC gives
			// false rather than throwing.
			assertTrue(login.isCyreVoAp(" 00-1F-7A-11-22-33", "Any"));
			assertFalse(login.isCyreVoAp("aa:bb:cc:11:22:33", "Any"));
			assertFalse(login.isCyreVoAp(null, "Any"));
		}
	}

	@Test
	public void scanKeepsStrongOpenCyreVoApsStrongestFirst() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Each of the seven results hits one filter. Level -75 is too weak while -70 passes, WEP,
		// PSK and EAP fail on capabilities, and aa:bb:cc lacks the prefix. That leaves two, which
		// ScanResultComparator puts strongest first.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ap("00:1f:7a:00:00:01", "weaker", -70, "[ESS]"),
				ap("00:1f:7a:00:00:02", "weak", -75, "[ESS]"),
				ap("00:1f:7a:00:00:03", "wep", -40, "[WEP][ESS]"),
				ap("00:1f:7a:00:00:04", "psk", -40, "[WPA2-PSK-CCMP][ESS]"),
				ap("00:1f:7a:00:00:05", "eap", -40, "[WPA2-EAP-CCMP][ESS]"),
				ap("aa:bb:cc:00:00:06", "unknown", -30, "[ESS]"),
				ap("00:1f:7a:00:00:07", "strongest", -35, "[ESS]")));

		List<ScanResult> found = new CyreVoLogin(app).scanWifiAp();
		assertEquals(2, found.size());
		assertEquals("strongest", found.get(0).SSID);
		assertEquals("weaker", found.get(1).SSID);
	}

	@Test
	public void getLocationReadsMetaRefreshTarget() {
		CyreVoLogin login = new CyreVoLogin();
		// The target is the text after url= in the content attribute, and the http-equiv value is
		// matched ignoring case ("Refresh"). A page with no refresh gives null.
		assertEquals("http://portal.example/p?a=1", login.getLocation("<html><head><title>t</title>"
				+ "<meta http-equiv=\"Refresh\" content=\"0;url=http://portal.example/p?a=1\"></head></html>"));
		assertNull(login.getLocation("<html><head><meta charset=\"utf-8\"></head><body>hi</body></html>"));
	}
}
