/*
 * Pins down strToList, which splits a query on & and each part at its first =, adding one pair per
 * part.
 */
package com.cyrevo.ewifi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestUtilTest {

	private static String pairs(String query) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		new HttpRequestUtil().strToList(query, params);
		return params.toString();
	}

	@Test
	public void strToListSplitsQueryIntoPairs() {
		// A part without = gets an empty value, and an empty part between && still becomes a pair.
		// Values are not URL-decoded, and null or empty input adds nothing.
		assertEquals("[a=1, b=, c=]", pairs("a=1&b=&c"));
		assertEquals("[k=x=y]", pairs("k=x=y"));
		assertEquals("[a=1, =, b=2]", pairs("a=1&&b=2"));
		assertEquals("[a=%41]", pairs("a=%41"));
		assertTrue(pairs(null).equals("[]") && pairs("").equals("[]"));
	}
}
