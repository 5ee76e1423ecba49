/*
 * Runs each network job of CyreVoLogin against PortalStub in gateway mode, started before and
 * stopped after every test. hashval and md5 compute, outside the SDK, the values the SDK or the
 * stub should produce. probe asks the connectivity check directly: 200 means the stub has put the
 * device online, and 302 means it still sends the device to the portal.
 */
package com.cyrevo.ewifi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalStub;

/** CyreVoLogin's network jobs against the portal stand-in (stubs/), reached through settings. */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
	static final String PHONE = "13912345678", PASSWD = "secret88", APMAC = "00:1f:7a:00:00:01";
	static final String MAC = "02:00:00:00:00:01", IMEI = "860000000000001", SSID = "CyreVo-Free", TIME = "1700000000";

	private final Application app = RuntimeEnvironment.getApplication();
	private final CyreVoLogin sdk = new CyreVoLogin(app);
	private PortalStub stub;

	@Before
	public void startStub() throws Exception {
		stub = PortalStub.start("gateway");
	}

	@After
	public void stopStub() throws Exception {
		stub.stop();
	}

	/** What an app computes: HMAC-SHA1 hex of the data under the SDK's key string. */
	static String hashval(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("YOUR_HMAC_KEY".getBytes("UTF-8"), "HmacSHA1"));
		// BigInteger drops leading zero bytes, so %040x pads back to 40 digits, matching
		// Sha.hash_mac's per-byte hex.
		return String.format("%040x", new BigInteger(1, mac.doFinal(data.getBytes("UTF-8"))));
	}

	static String md5(String text) throws Exception {
		// %032x pads the same way for MD5's 16 bytes, matching the stub's hex of the digest.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}

	/** The connectivity probe's status, not following redirects. */
	static int probe() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://www.baidu.com/").openConnection();
		// Not following redirects lets the 302 to the portal show; following it would end at the
		// portal page with 200.
		conn.setInstanceFollowRedirects(false);
		return conn.getResponseCode();
	}

	private int autoLogin(String phone, String passwd) throws Exception {
		return sdk.autoLogin("pid1", phone, MAC, IMEI, SSID, passwd, TIME, hashval(phone + ";" + TIME));
	}

	private int onlineNum() throws Exception {
		return sdk.getOnlineNum("pid1", APMAC, TIME, hashval(APMAC + ";" + TIME));
	}

	@Test
	public void updateVersionStoresTheServersApList() throws Exception {
		assertFalse(sdk.isCyreVoAp("aa:bb:cc:dd:ee:ff", "Lobby"));
		// The first call gives 1 and stores three rows. From then on the stored list alone
		// decides, so an SSID matched ignoring case counts.
		assertEquals(1, sdk.updateVersion("pid1", TIME, hashval("pid1;" + TIME)));
		assertEquals(3, new DbHelper(app).numberOfRows());
		assertTrue(sdk.isCyreVoAp("aa:bb:cc:dd:ee:ff", "Lobby"));
		assertTrue(sdk.isCyreVoAp("12:34:56:78:9a:bc", "cyrevo-free"));
		assertFalse(sdk.isCyreVoAp("11:22:33:44:55:66", "Old"));

		// With the stub's version set to "1.0", updateVersion gives 0 and the three rows stay as
		// they were.
		stub.version = "1.0";
		assertEquals(0, sdk.updateVersion("pid1", TIME, hashval("pid1;" + TIME)));
		assertEquals(3, new DbHelper(app).numberOfRows());
	}

	@Test
	public void autoLoginThroughTheGateway() throws Exception {
		// With a wrong password the gateway's response check fails: autoLogin gives 302 and the
		// probe still redirects. An unknown phone gets rt -2 from getlogin, and autoLogin gives
		// -2. A second login while already online still gives 1.
		assertEquals(302, autoLogin(PHONE, "wrong"));
		assertEquals(302, probe());
		assertEquals(-2, autoLogin("13000000000", PASSWD));
		assertEquals(1, autoLogin(PHONE, PASSWD));
		assertEquals(200, probe());
		assertEquals(1, autoLogin(PHONE, PASSWD));
	}

	@Test
	public void autoLoginThroughFormAndMetaPortals() throws Exception {
		// The form and meta kinds hand out a logininfo whose posted value carries the account's
		// own password. That is why an empty passwd still logs on. With meta, the probe's answer
		// is a refresh page instead of a 302.
		for (String kind : new String[] { "form", "meta" }) {
			stub.stop();
			stub = PortalStub.start(kind);
			assertEquals(kind, 1, autoLogin(PHONE, ""));
			assertEquals(kind, 200, probe());
		}
	}

	@Test
	public void loginInfoFeedsAutoLoginThird() throws Exception {
		String data = APMAC + ";" + PHONE + ";" + MAC + ";" + IMEI + ";" + SSID + ";" + TIME;
		// With a hash that doesn't match, getLoginInfo answers rt -4. With hashval of the six
		// fields joined by semicolons, it answers rt 1 with the AES logininfo.
		JSONObject refused = new JSONObject(sdk.getLoginInfo("pid1", APMAC, PHONE, MAC, IMEI, SSID, TIME, "00"));
		assertEquals("-4", refused.getString("rt"));
		JSONObject info = new JSONObject(sdk.getLoginInfo("pid1", APMAC, PHONE, MAC, IMEI, SSID, TIME, hashval(data)));
		assertEquals("1", info.getString("rt"));

		// An empty logininfo gives rt -6. The real one posts the stub's form and returns a logout
		// URL built from its lgouthost, lgoutport and lgoutaction fields.
		assertEquals("-6", new JSONObject(sdk.autoLoginThird("pid1", PHONE, MAC, IMEI, SSID, "", TIME, "")).getString("rt"));
		JSONObject third = new JSONObject(sdk.autoLoginThird("pid1", PHONE, MAC, IMEI, SSID,
				info.getString("logininfo"), TIME, ""));
		assertEquals("1", third.getString("rt"));
		assertEquals("http://192.168.60.1:3990/logoff", third.getJSONObject("logouturl").getString("logouturl"));
		assertEquals(200, probe());

		// Once the stub is stopped, the same logininfo gives rt -5.
		stub.stop();
		assertEquals("-5", new JSONObject(sdk.autoLoginThird("pid1", PHONE, MAC, IMEI, SSID,
				info.getString("logininfo"), TIME, "")).getString("rt"));
	}

	@Test
	public void sendSmsThroughTheFoundPortal() throws Exception {
		// autoLogin runs first so the SDK has a portal to send through. The stub answers 1 only
		// for a known phone, and sendSms gives -1 once the stub is stopped.
		autoLogin(PHONE, PASSWD);
		assertEquals(1, sdk.sendSms("pid1", PHONE, 1, TIME, "hv"));
		assertEquals(0, sdk.sendSms("pid1", "13000000000", 1, TIME, "hv"));
		stub.stop();
		assertEquals(-1, sdk.sendSms("pid1", PHONE, 1, TIME, "hv"));
	}

	@Test
	public void onlineNumFollowsLoginAndLogoff() throws Exception {
		// The stub answers 1 only while the device is online through APMAC: 0 before login, 1
		// after, and 0 again after logoff. A hash of other data gives -4.
		assertEquals(0, onlineNum());
		assertEquals(-4, sdk.getOnlineNum("pid1", APMAC, TIME, hashval("other")));
		assertEquals(1, autoLogin(PHONE, PASSWD));
		assertEquals(1, onlineNum());

		assertEquals(1, sdk.logoff());
		assertEquals(302, probe());
		assertEquals(0, onlineNum());
	}

	@Test
	public void getResponseIsThePortalsAnswerToTheChallenge() throws Exception {
		// The stub's answers show the order of choice: a given password first, then the phone's
		// account, then the account found by IMSI when the phone is empty.
		onlineNum();
		assertEquals(md5("c0ffee" + "given"), sdk.getResponse(MAC, PHONE, "given", "c0ffee", ""));
		assertEquals(md5("c0ffee" + PASSWD), sdk.getResponse(MAC, PHONE, "", "c0ffee", ""));
		assertEquals(md5("c0ffee" + PASSWD), sdk.getResponse(MAC, "", "", "c0ffee", "460007654321098"));
	}
}
