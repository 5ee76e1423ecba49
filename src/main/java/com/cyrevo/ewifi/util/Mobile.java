/*
 * Wraps the telephony service to read the SIM's subscriber ID and line number.
 */
package com.cyrevo.ewifi.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Mobile {
	private TelephonyManager m_telManager;

	public Mobile(Context context) {
		this.m_telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public String getImsi() {
		return m_telManager.getSubscriberId();
	}

	public String getPhoneNumber() {
		return m_telManager.getLine1Number();
	}
	
	
	public String tripPhone(String phone) {
		if (phone == null) {
			return phone;
		}
		int len = phone.length();
		// Strings of 14 or more characters keep indices 3 to 13, e.g. "+86" plus 11 digits yields
		// those 11 digits.
		if (11 != len && len >= 14) {
			 phone = phone.substring(3,14);
		}

		return phone;
	}
}
