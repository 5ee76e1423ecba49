/*
 * Checks that Mobile reads the IMSI and line number through TelephonyManager once READ_PHONE_STATE
 * is granted, and that tripPhone drops a leading +86 but leaves a bare number as it is.
 */
package com.cyrevo.ewifi.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileTest {

	@Test
	public void readsSimAndTrimsCountryCode() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setLine1Number("+8613800000000");

		Mobile mobile = new Mobile(app);
		assertEquals("460001234567890", mobile.getImsi());
		// "+8613800000000" loses its first three characters and becomes "13800000000".
		assertEquals("13800000000", mobile.tripPhone(mobile.getPhoneNumber()));
		assertEquals("13912345678", mobile.tripPhone("13912345678"));
	}
}
