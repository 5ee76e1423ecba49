/*
 * Logs a phone into a Wi-Fi captive portal using the SIM's phone number and IMSI. auto() drives
 * the flow: it reads both through Mobile, fetches an ordinary web page so the portal's
 * interception exposes a challenge (getChall, then getResponseJava), asks a remote service to turn
 * number, challenge and IMSI into a response (getResponse, then getResponseConn), and submits that
 * to the gateway logon URL (_autoLogin, then getResponseParam). The HTTP helpers turn every
 * failure into a returned string rather than an exception, so error text flows on as an ordinary
 * value. ChinaUnionLogin and cmccLogin send a separate fixed-field form, by POST and by GET.
 */
package com.cyrevo.ewifi.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Login {
	/**
	 * Held only so each call can build a Mobile, which needs it to reach the telephony service.
	 */
	Context mContext;

	public Login(Context context) {
		this.mContext = context;
	}

	/*
	 * 自动认证
	 * 
	 * @return 0 失败，1 成功, -1 手机没有SIM卡, -2 地址错误, -3 上网异常
	 */
	public int auto() {
		int rt = 0;
		Mobile phone = new Mobile(mContext);
		String phoneNumber = phone.getPhoneNumber();
		// 去掉前三位前缀
		phoneNumber=phone.tripPhone(phoneNumber);
		Log.d("phoneNember", String.valueOf(phoneNumber));
		
		String imsi = phone.getImsi();
		Log.d("imsi", String.valueOf(imsi));
		// Either value being null gives -1 before any network call; tripPhone passes a null number
		// through unchanged, so this check still sees it.
		if (phoneNumber == null || imsi == null) {
			rt = -1;
			return rt;
		}

		// 开始认证
		String murl = "http://www.baidu.com";
		// The page is expected to be intercepted by the portal; on any failure chall holds an
		// error message instead, and that text is still sent on to getResponse.
		String chall = getChall(murl);
		
		// May hold a redirect target or exception text rather than a computed response, since
		// getResponseConn returns all three as plain strings.
		String response = getResponse(phoneNumber, chall, imsi);
		Log.d("response", response);
		// The only source of the final status, so -2 and -3 reach the caller only from here.
		rt = _autoLogin(phoneNumber, response);
		return rt;

	}

	/**
	 * Returns the service's raw body, a redirect Location or error text for the given number
	 * paired with this device's IMSI; "-3" means no IMSI was available. Values go into the query
	 * unencoded.
	 */
	public String checkImsi(String phone) {
		String loc = "";
		Mobile mobile = new Mobile(mContext);
		String imsi = mobile.getImsi();
		if (imsi == null) {
			return "-3";
		}

		URL url = null;
		String murl = "http://user.authportal.example/wiport/index/checkimsi?";

		murl += "mobile=" + phone + "&imsi=" + imsi;

		try {
			url = new URL(murl);
		} catch (MalformedURLException e) {
			loc = e.getMessage();
			return loc;
		}

		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			loc = e.getMessage();
			return loc;
		}
		loc = getResponseConn(urlConnection);
		return loc;
	}

	/**
	 * Query values are appended without URL encoding. The result cannot be told apart by type: it
	 * is the body, a Location header, or an exception message.
	 */
	public String getResponse(String phone, String chall, String imsi) {
		String loc = "";

		URL url = null;

		String murl = "http://user.authportal.example/wiport/index/getresponse?";

		murl += "mobile=" + phone + "&challenge=" + chall + "&imsi=" + imsi;

		try {
			url = new URL(murl);
		} catch (MalformedURLException e) {
			loc = e.getMessage();
			return loc;
		}

		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			loc = e.getMessage();
			return loc;
		}
		loc = getResponseConn(urlConnection);
		return loc;
	}

	/**
	 * getInputStream is what sends the request, and it throws for error statuses, so a 4xx or 5xx
	 * answer comes back as exception text. By default HttpURLConnection follows redirects within
	 * one protocol, so the redirect branch is reached mainly when a redirect changes protocol.
	 */
	private String getResponseConn(HttpURLConnection urlConnection) {
		InputStream in = null;
		int responseCode = -1;
		try {
			in = new BufferedInputStream(urlConnection.getInputStream());
		} catch (IOException e) {
			urlConnection.disconnect();
			return e.toString();
		}

		try {
			responseCode = urlConnection.getResponseCode();
		} catch (IOException e) {
			urlConnection.disconnect();
			return e.getMessage();
		}

		String location;
		if (responseCode == 301 || responseCode == 302 || responseCode == 307) {
			location = urlConnection.getHeaderField("location");
			urlConnection.disconnect();
			return location;
		} else {
			try {
				// Read the contents
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));

				// Lines are joined with no separator, so a multi-line body loses its line breaks.
				StringBuilder result = new StringBuilder("");
				String line = "";
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}
				location = result.toString();
				urlConnection.disconnect();
				return location;
			} catch (Exception e) {
				return e.toString();
			}
		}
	}

	/*
	 * 自动认证
	 * 
	 * @param phoneNumber 手机号
	 * 
	 * @param response 生成的完整response
	 * 
	 * @return 0:失败 1：成功, -2 地址错误 , -3 上网异常
	 */
	private int _autoLogin(String phoneNumber, String response) {
		// 1 only when the "res" parameter equals "success" ignoring case; any other value, null
		// included, leaves 0, because equalsIgnoreCase is called on the literal.
		int rt = 0;
		String loc = "";
		URL url = null;
		// Username and response are appended unencoded.
		String murl = "http://192.168.60.1:3990/logon?";
		murl += "username=" + phoneNumber + "&response=" + response;

		try {
			url = new URL(murl);
		} catch (MalformedURLException e) {
			loc = e.getMessage();
			return -2;
		}

		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			loc = e.getMessage();
			return -3;
		}

		String param = "res";
		// Reads "res" from the URL the connection ended on, e.g. a final URL ending "?res=success"
		// yields "success" and rt becomes 1.
		loc = getResponseParam(urlConnection, param);
		if ("success".equalsIgnoreCase(loc)) {
			rt = 1;
		}
		return rt;

	}

	/**
	 * Returns the challenge found on the page the portal redirects to, or error text when the URL,
	 * connection or parsing fails.
	 */
	private String getChall(String murl) {
		String loc = "";

		URL url = null;
		try {
			url = new URL(murl);
		} catch (MalformedURLException e) {
			loc = e.getMessage();
			return loc;
		}

		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			loc = e.getMessage();
			return loc;
		}
		loc = getResponseJava(urlConnection);
		return loc;
	}

	/**
	 * Returns the body on HTTP 200, "0" for any other status and "-1" on any exception.
	 */
	public String ChinaUnionLogin() {
		String url = "http://redirect.authportal.example/redir/testua.php";

		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		String username = "13800000000";
		String password = "PASSWORD_PLACEHOLDER";
		String passwordType = "6";
		String wlanuserip = "";
		String userOpenAddress = "bj";
		String checkbox = "1";

		String basname = "";
		String setUserOnline = "";
		String sap = "";
		String macAddr = "";
		String bandMacAuth = "0";
		String isMacAuth = "";
		String basPushUrl = "http://203.0.113.37/";
		String passwordkey = "";

		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("passwordType", passwordType));
		params.add(new BasicNameValuePair("wlanuserip", wlanuserip));
		params.add(new BasicNameValuePair("userOpenAddress", userOpenAddress));
		params.add(new BasicNameValuePair("checkbox", checkbox));
		params.add(new BasicNameValuePair("basname", basname));
		params.add(new BasicNameValuePair("setUserOnline", setUserOnline));
		params.add(new BasicNameValuePair("sap", sap));
		params.add(new BasicNameValuePair("macAddr", macAddr));
		params.add(new BasicNameValuePair("bandMacAuth", bandMacAuth));
		params.add(new BasicNameValuePair("isMacAuth", isMacAuth));
		params.add(new BasicNameValuePair("basPushUrl", basPushUrl));
		params.add(new BasicNameValuePair("passwordkey", passwordkey));
		try {
			// UrlEncodedFormEntity sends the pairs as an application/x-www-form-urlencoded body;
			// empty values still go out as "name=".
			httppost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = client.execute(httppost);

			int statuscode = response.getStatusLine().getStatusCode();
			System.out.println("statuscode=" + statuscode);

			// Reads the status line again; the value equals statuscode.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return "0";
			}
			String result = EntityUtils.toString(response.getEntity());
			System.out.print("result=");
			System.out.print(result);
			System.out.println("====");

			return result;

		} catch (Exception e) {
			e.printStackTrace();
			return "-1";
		}

	}
	
	/**
	 * Sends the same fields as ChinaUnionLogin as a GET query string; returns "" for a non-200
	 * status and "-1" on any exception.
	 */
	public String  cmccLogin(){
		String res = "";
		String url = "http://redirect.authportal.example/redir/testua.php";

		DefaultHttpClient client= new DefaultHttpClient();
		HttpGet httpget= new HttpGet(url);
		   
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		String username="13800000000";
		String password="PASSWORD_PLACEHOLDER";
		String passwordType="6";
		String wlanuserip="";
		String userOpenAddress="bj";
		String checkbox="1";

		String basname="";
		String setUserOnline="";
		String sap="";
		String macAddr="";
		String bandMacAuth="0";
		String isMacAuth="";
		String basPushUrl="http://203.0.113.37/";
		String passwordkey="";
		
		params.add(new BasicNameValuePair("username", username) );
		params.add(new BasicNameValuePair("password", password) );
		params.add(new BasicNameValuePair("passwordType", passwordType) );
		params.add(new BasicNameValuePair("wlanuserip", wlanuserip) );
		params.add(new BasicNameValuePair("userOpenAddress", userOpenAddress) );
		params.add(new BasicNameValuePair("checkbox", checkbox) );
		params.add(new BasicNameValuePair("basname", basname) );
		params.add(new BasicNameValuePair("setUserOnline", setUserOnline) );
		params.add(new BasicNameValuePair("sap", sap) );
		params.add(new BasicNameValuePair("macAddr", macAddr) );
		params.add(new BasicNameValuePair("bandMacAuth", bandMacAuth) );
		params.add(new BasicNameValuePair("isMacAuth", isMacAuth) );
		params.add(new BasicNameValuePair("basPushUrl", basPushUrl) );
		params.add(new BasicNameValuePair("passwordkey", passwordkey) );
		// format joins the encoded pairs as name=value with "&", so the request becomes url +
		// "?username=...&password=...", with empty fields as "name=".
		httpget.setURI(URI.create(url + "?" + URLEncodedUtils.format(params, "UTF-8")));
		HttpResponse response;
		try {
		     response = client.execute(httpget);
			
			int statuscode = response.getStatusLine().getStatusCode();
			System.out.println("statuscode="+ statuscode );
			
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return res;
			}
			String result = EntityUtils.toString(response.getEntity());
			System.out.print("result=");
			System.out.print(result);
			System.out.println("====");

			return result;

		} catch (Exception e) {
			e.printStackTrace();
			return "-1";
		}
		
	}

	/**
	 * Like getResponseConn, but instead of the body it returns the named query parameter of the
	 * connection's final URL, or null when that parameter is absent. A redirect answer returns
	 * Location + "=result", or "null=result" when the header is missing.
	 */
	private String getResponseParam(HttpURLConnection urlConnection,
			String param) {
		InputStream in = null;
		int responseCode = -1;
		String location = "";
		try {
			in = new BufferedInputStream(urlConnection.getInputStream());
		} catch (IOException e) {
			urlConnection.disconnect();
			return e.toString();
		}

		try {
			responseCode = urlConnection.getResponseCode();
		} catch (IOException e) {
			urlConnection.disconnect();
			return e.getMessage();
		}

		if (responseCode == 301 || responseCode == 302 || responseCode == 307) {
			location = urlConnection.getHeaderField("location");
			urlConnection.disconnect();
			return location + "=result";
		} else {
			try {
				// After redirects have been followed, getURL reports the final URL, which is where
				// the portal puts its result parameter.
				location = urlConnection.getURL().toString();
				urlConnection.disconnect();
				Uri uri = Uri.parse(location);
				location = uri.getQueryParameter(param);
				return location;

			} catch (Exception e) {
				return e.toString();
			}
		}
	}

	private String getResponseJava(HttpURLConnection urlConnection) {
		InputStream in = null;
		int responseCode = -1;
		String location = "";
		try {
			in = new BufferedInputStream(urlConnection.getInputStream());
		} catch (IOException e) {
			urlConnection.disconnect();
			return e.toString();
		}

		try {
			responseCode = urlConnection.getResponseCode();
		} catch (IOException e) {
			urlConnection.disconnect();
			return e.getMessage();
		}

		if (responseCode == 301 || responseCode == 302 || responseCode == 307) {
			location = urlConnection.getHeaderField("location");
			Log.d("302 location", location);
			urlConnection.disconnect();
			return location + "=result";
		} else {
			try {
				location = urlConnection.getURL().toString();
				urlConnection.disconnect();
				Uri uri = Uri.parse(location);
				String loginurl = uri.getQueryParameter("loginurl");
				// When "loginurl" is absent, loginurl is null and parsing it throws; the catch
				// below returns that exception's text as the result.
				Uri loginUri = Uri.parse(loginurl);
				location = loginUri.getQueryParameter("challenge");
				return location;

			} catch (Exception e) {
				return e.toString();
			}
		}
	}
}
