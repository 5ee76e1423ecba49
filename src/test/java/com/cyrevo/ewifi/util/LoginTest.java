/*
 * Drives Login's carrier login against PortalStub in gateway mode, with Robolectric's
 * TelephonyManager shadow supplying the SIM's line number and IMSI. Each test starts its own stub
 * before and stops it after, since only one can hold the port at a time.
 */
package com.cyrevo.ewifi.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalStub;

/** The carrier login (Login) against the portal stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	static final String PHONE = "13800000000", IMSI = "460001234567890";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Login login = new Login(app);
	private PortalStub stub;

	@Before
	public void startStubWithSim() throws Exception {
		stub = PortalStub.start("gateway");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The number carries the +86 prefix that Mobile.tripPhone removes, so Login looks up PHONE
		// with the stub.
		sim("+86" + PHONE, IMSI);
	}

	@After
	public void stopStub() throws Exception {
		stub.stop();
	}

	private void sim(String number, String imsi) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(number);
		shadowOf(tm).setSubscriberId(imsi);
	}

	@Test
	public void autoLogsOnWithTheSimAgainAfterLogoff() throws Exception {
		// auto gives 1 again after logoff, so it logs on anew instead of trusting earlier state.
		// The probe's 200 shows the stub put the device online.
		assertEquals(1, login.auto());
		assertEquals(200, PortalJobsTest.probe());
		assertEquals(1, new CyreVoLogin(app).logoff());
		assertEquals(1, login.auto());
	}

	@Test
	public void autoNeedsASim() {
		// With neither a line number nor an IMSI on the shadow SIM, auto gives -1.
		sim(null, null);
		assertEquals(-1, login.auto());
	}

	@Test
	public void carrierChecksImsiAndAnswersChallenge() throws Exception {
		assertEquals("1", login.checkImsi(PHONE));
		assertEquals("0", login.checkImsi("13912345678"));
		// The stub answers getresponse only when the IMSI matches the phone's account, and then
		// with the MD5 hex of the challenge followed by that account's password.
		assertEquals(PortalJobsTest.md5("c0ffee" + "PASSWORD_PLACEHOLDER"), login.getResponse(PHONE, "c0ffee", IMSI));
	}

	@Test
	public void carrierFormsArePostedAndFetched() {
		assertEquals("success", login.ChinaUnionLogin());
		assertEquals("success", login.cmccLogin());
	}
}
