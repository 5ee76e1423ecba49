/*
 * Signs an Android device in to captive-portal Wi-Fi hotspots. scanWifiAp keeps visible open
 * access points that match a locally stored list (DbHelper/ApList), and updateVersion refreshes
 * that list from a remote JSON feed. autoLogin and autoLoginThird request a fixed external URL
 * without following redirects. The redirect Location, or a meta-refresh target, gives the portal
 * host, port and query string. These are kept in portalip/portalport, which getLoginStr, sendSms,
 * getResponse and the logout URL builder reuse, so a login probe must run before them. Login
 * details arrive encrypted, are decrypted by decstr or decodeLogininfo, and drive getLoginThird.
 * Results are status codes or JSON where 1 means success and negative values mean failure.
 */
package com.cyrevo.ewifi.util;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.util.NodeIterator;
import org.htmlparser.util.NodeList;
import org.json.JSONArray;
import org.json.JSONObject;

public class CyreVoLogin {
	
	/**
	 * portalip holds the portal host from the most recent probe redirect, overwritten by
	 * autoLogin, autoLoginThird and getMulRedir; while it is still empty, getNumResponse
	 * substitutes a default host.
	 */
	private String uamip="",portalip="";
	
	/**
	 * Port as a string. Uri.getPort yields "-1" when the URL has no explicit port, and every
	 * writer replaces that with "80"; null until a probe or getNumResponse sets it.
	 */
	private String uamport,portalport;
	
	/**
	 * Set by getLoginInfo and getNumResponse and read only when getResponse builds its URL, so one
	 * of those must run first or the URL carries "null".
	 */
	private String apmac;
	
	/**
	 * Query string saved by autoLoginThird so getLogoutUrl can append it to the logout URL when
	 * the login info asks for it.
	 */
	private String queryStr="";
	
	/**
	 * context, dbHelper and wifiConn stay null with the no-argument constructor or a null context.
	 * Then scanWifiAp returns null, isCyreVoAp uses only the MAC-prefix check, and updateVersion
	 * returns -7.
	 */
	private Context context=null;
	
	private DbHelper dbHelper = null;
	
	private WifiConn wifiConn = null;
	
	private String SDKVersion="3.0";
	
	public String getSDKVersion(){
		return SDKVersion;
	}
	
	/**
	 * Builds the database and Wi-Fi helpers only for a non-null context; the instance can still
	 * run the HTTP login methods without them.
	 */
	public CyreVoLogin(Context mcontext)
	{
		if (null != mcontext) {
			this.context=mcontext;
			dbHelper = new DbHelper(this.context);
			wifiConn = new WifiConn(this.context);
		}
	}
	
	public CyreVoLogin(){
		
	}
	
	/**
	 * Maps the scan capabilities string to a code, testing WEP, then PSK, then EAP, so the first
	 * match wins; 0 means none matched, the only kind scanWifiAp keeps.
	 */
	private int getSecurity(ScanResult scanResult){
		if (scanResult.capabilities.contains("WEP")){
			return 1;
		}else if (scanResult.capabilities.contains("PSK")){
			return 2;
		}else if (scanResult.capabilities.contains("EAP")){
			return 3;
		}
		return 0;
		
	}
	
	/**
	 * Returns null when there is no wifiConn or the scan list is null, and an empty list when the
	 * scan found nothing. Otherwise it keeps open access points with level above -75 dBm (-70 is
	 * kept, -80 and -75 are dropped) that isCyreVoAp accepts, sorted with ScanResultComparator.
	 */
	public List<ScanResult> scanWifiAp(){		
		List<ScanResult> scanResult = null;
		
		if (null != wifiConn) {
			wifiConn.startScan();
			List<ScanResult> result = wifiConn.getWifiList();
			if (null != result) {
				int len=result.size();
				scanResult=new LinkedList<ScanResult>();
				if (len > 0) {
					
					for (int i = 0; i < len; i++) {
						ScanResult res=result.get(i);
						String mac=res.BSSID;
						String ssid=res.SSID;
						int level=res.level;
						int cap=getSecurity(res);
						if (level > -75&&cap==0 ) {
							boolean isCyreVo=isCyreVoAp(mac,ssid);
							if (isCyreVo) {
								scanResult.add(res);						
							}
						}
					}
					Collections.sort(scanResult, new ScanResultComparator());	
					return scanResult;
				}
			}
		}
		return scanResult;
	}
	/**
	 * Joins the toString of every stored ApList with no separator; needs a non-null dbHelper.
	 */
	public String getall(){
		ArrayList<ApList> list=dbHelper.getAllCotacts();
		int size=list.size();
		StringBuffer sb=new StringBuffer();
		for (int i = 0; i < size; i++) {
			sb.append(list.get(i).toString());
		}
		return sb.toString();
	}
	
	/**
	 * Without a database, or with an empty stored list, the MAC is trimmed, dashes become colons,
	 * and its first eight characters are compared case-insensitively to a fixed prefix, e.g.
	 * "00-1F-7A-12-34-56" gives "00:1F:7A", which matches. With stored entries, checkParam decides
	 * in list order: 1 accepts at once, -1 rejects at once, 0 moves on, and no decision means
	 * false.
	 */
	public boolean isCyreVoAp(String mac,String ssid){
		boolean rt=false;
		if (null == dbHelper) {
			if (null != mac) {
				mac=mac.trim();
				mac=mac.replace('-',':');
				String prefix=mac.substring(0, 8);
				if ("00:1f:7a".equalsIgnoreCase(prefix)) {
					return true;
				}
			}
		}
		else {
			ArrayList<ApList> list=dbHelper.getAllCotacts();
			int len=list.size();
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					ApList aplist=list.get(i);
					int trt=checkParam(aplist,mac,ssid);
					if (1 == trt) {
						return true;
					}
					else if (-1 == trt) {
						return false;
					}
				}
				return false;
			}
			else {
				if (null != mac) {
					mac=mac.trim();
					mac=mac.replace('-',':');
					String prefix=mac.substring(0, 8);
					if ("00:1f:7a".equalsIgnoreCase(prefix)) {
						return true;
					}
				}
			}			
		}
		return rt;
	}
	
	
	
	/**
	 * A null entry yields 0, so isCyreVoAp treats it as undecided and continues to the next entry;
	 * otherwise ApList.checkAp decides.
	 */
	private int checkParam(ApList aplist,String mac,String ssid){
		int rt=0;
		if (null == aplist) {
			return rt;
		}
		rt=aplist.checkAp(mac,ssid);
		
		return rt;
	}
	
	/**
	 * Sends type, the fixed version "1.0", pid, curtime and hashval as GET parameters. It returns
	 * -7 without a context, -1 for an empty or null reply and -6 for any exception, JSON errors
	 * included. With rt 1 and a server version other than "1.0", the stored list is rebuilt and
	 * updateAplist's result returned; the same version gives 0; any other rt is returned
	 * unchanged.
	 */
	public int updateVersion(String pid,String curtime,String hashval){
		int rt=0;
		if (context != null) {
			String curversion="1.0";
			try {
				String versionurl="http://update.vendor.example/auto/getversion.php";
				versionurl.concat(curversion);
				Log.d("portal sdk versionurl", versionurl);
				HttpRequestUtil requestUtil =new HttpRequestUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("type","1"));
				params.add(new BasicNameValuePair("version",curversion));
				params.add(new BasicNameValuePair("pid",pid));
				params.add(new BasicNameValuePair("curtime",curtime));
				params.add(new BasicNameValuePair("hashval",hashval));
				
				String res =requestUtil.get(versionurl,params);			
				if (null != res && !"".equalsIgnoreCase(res)) {
					JSONObject jsonVersion=new JSONObject(res);
					rt=jsonVersion.getInt("rt");
					if (1 == rt) {
						String version=jsonVersion.getString("version");
						if (null != version && !version.equalsIgnoreCase(curversion)) {
							JSONArray list=jsonVersion.getJSONArray("list");
							int num=jsonVersion.getInt("count");
							// The whole table is cleared before rebuilding, so the reply replaces
							// the list; if updateAplist fails partway, only the rows inserted
							// before the failure remain.
							dbHelper.clear();
							rt=updateAplist(list,num);
							return rt;
						}
						else {
							rt=0;
							return rt;
						}
					}
				}
				else {
					return -1;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return -6;
			}
		}
		else {
			return -7;
		}
		return rt;
	}
	/**
	 * Loops over the reply's "count", not the array length, so a count above the array size throws
	 * and returns -1 with earlier rows kept. opetype 1 inserts an entry, storing the MAC length as
	 * maclen; opetype 2 deletes the entry matching mac, ssid and url; other values are skipped.
	 * Returns 1 once all items are processed.
	 */
	private int updateAplist(JSONArray list,int num) {
		int rt=0;
		try {
			for (int i = 0; i < num; i++) {
				JSONObject ele=list.getJSONObject(i);
				String mac=ele.getString("mac");
				String ssid=ele.getString("ssid");
				String url=ele.getString("url");
				int opetype=ele.getInt("opetype");
				int itemtype=ele.getInt("itemtype");
				if (dbHelper != null) {
					if (1 == opetype) {
						ApList aplist=new ApList();
						aplist.setMac(mac);
						aplist.setSsid(ssid);
						aplist.setUrl(url);
						int maclen=0;
						if (mac != null) {
							maclen=mac.length();
						}
						aplist.setMaclen(maclen);
						aplist.setItemtype(itemtype);
						Log.d("wifi sdk:",aplist.toString());
						dbHelper.insertContact(aplist);
					}
					else if (2 == opetype) {
						ApList aplist=dbHelper.getElement(mac, ssid, url);
						if (aplist != null) {
							int id=aplist.getId();
							dbHelper.deleteContact(id);
						}
					}
				}
			}
			rt=1;
		}
		catch (Exception e) {
			rt=-1;
			e.printStackTrace();
		}
		return rt;
	}
	
	//all in one
	public int autoLogin(String pid,String phone,String mac,String imei ,String ssid,String passwd,String curtime,String hashval){
		// Probes an external URL without following redirects. On 302 the Location gives the
		// portal, getLoginStr asks its getlogin endpoint, and decstr turns the reply into JSON. If
		// that JSON has rt "1", an empty method returns 1, "GET" hands off to _autowifi, and
		// anything else goes through getLoginThird. On 200, a missing meta refresh means no portal
		// intercepted and the result is 1. Any other status, such as -1 for a failed connection,
		// is returned as is.
		int rt=0;
		try
		{
			
			String murl="http://www.baidu.com";
		
			StringBuffer response=new StringBuffer();
			HttpURLConnection urlConnection=getUrlConn(murl);
			rt=getResponseConn(urlConnection,response);
			String responseStr=response.toString();

			if (302 == rt) {
				String queryString=getQueryString(responseStr);
				portalip=getUriHost(responseStr);
				portalport=getUriPort(responseStr).trim();
				if (portalport.equalsIgnoreCase("-1")) {
						portalport="80";
				}
				String resstr=getLoginStr(pid,phone,mac,imei,ssid,passwd,curtime,hashval, queryString);
				Log.d("auto portal sdk before reststr",resstr);
				// A reply that does not decrypt to valid JSON makes the parse below throw, which
				// ends in -5.
				resstr=decstr(resstr);
				Log.d("auto portal sdk after resstr",resstr);
				try {
					JSONObject jsonObject=new JSONObject(resstr);
					String rts=jsonObject.getString("rt");
					if (null != rts && "1".equalsIgnoreCase(rts)) {	
						String method=jsonObject.getString("method");
						// getString throws when "method" is absent, so a missing key also ends in
						// -5, not 1.
						if (null ==method || "".equalsIgnoreCase(method.trim())) {
							return 1;
						}
						if (null != method && "GET".equalsIgnoreCase(method)) {
							String loginurl=jsonObject.getString("url");
							String sucUrl=jsonObject.getString("sucurl");
							String isw=jsonObject.getString("isw");
							rt=_autowifi(loginurl,isw,sucUrl);
						}
						else {
							String logininfo=jsonObject.getString("logininfo");		
							String loginstr=getLoginThird(ssid,logininfo,queryString);
							Log.d("loginstr=",loginstr);
							if (loginstr != null && !"".equalsIgnoreCase(loginstr)) {
								JSONObject jsonLogin=new JSONObject(loginstr);
								rt=jsonLogin.getInt("rt");
								return rt;
							}
							else {
								return -1;
							}
						}
						
					}
					else {
						// When rt is not "1", the server's own code is passed back; a non-numeric
						// value throws and becomes -5.
						rt=Integer.parseInt(rts);
					}
				}
				catch (Exception je) {
					return -5;
				}
			}
			else if (200 == rt) {
				// A 200 page may still redirect through an HTML meta refresh; its target is
				// treated like a Location header.
				String location=getLocation(responseStr);
				if (location == null || "".equalsIgnoreCase(location)) {
					Log.d("loc 200"," is null");
					return 1;
				}
				else {
					Log.d("loc",location);
					String queryString=getQueryString(location);
					portalip=getUriHost(location);
					// A refresh target whose host contains the probe site's name counts as already
					// online and returns 1 before any portal request.
					if (null != portalip && portalip.indexOf("baidu") >=0 ) {
						return 1;	
					}
					portalport=getUriPort(location).trim();
					if (portalport.equalsIgnoreCase("-1")) {
							portalport="80";	
					}
					String resstr=getLoginStr(pid,phone,mac,imei,ssid,passwd,curtime,hashval, queryString);
					resstr=decstr(resstr);
					// Unlike the 302 branch, the whole decrypted reply is used as the login info,
					// with an empty query string.
					String res=getLoginThird(ssid,resstr,"");
					if (res != null && !"".equalsIgnoreCase(res)) {
						JSONObject jsonLogin=new JSONObject(res);
						rt=jsonLogin.getInt("rt");
						return rt;
					}
					else {
						return -1;
					}
				}
			}
			Log.d("portal sdk","end");	
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
		
		return rt;
	}
	private String traverseNode(Node e){
		if (e == null) {
			return "";
		}
		try {
			if (null != e) {
				if (e instanceof Tag) {
					Tag tNode=(Tag) e;
					String tagName=tNode.getTagName();	
					if (tagName != null && "meta".equalsIgnoreCase(tagName)) {
						
						String refresh=tNode.getAttribute("http-equiv");
						
						if (null != refresh && "refresh".equalsIgnoreCase(refresh)) {
							
							String content=tNode.getAttribute("content");	
							if (content != null && !"".equalsIgnoreCase(content)) {
								String [] list=content.split("=",2);		
								if (null != list && list.length == 2) {
									return list[1];
								}
								return "";
							}
						}	
					}
					
					Log.d("portal sdk",tagName);		
				}
			
				NodeList children=e.getChildren();
				if (null != children) {
					int len=children.size();
						for (int i = 0; i < len; i++) {
							Node child=children.elementAt(i);
							String location=traverseNode(child);
							if (location != null && !"".equalsIgnoreCase(location)) {
								return location;
							}
						}
						return "";
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
			return "";
	}
	
	/**
	 * Parses the HTML and walks the top-level nodes in order, returning the first refresh target,
	 * or null when there is none or parsing fails.
	 */
	public String  getLocation(String str){
		
		try {
			
			Parser parser = new Parser();
			parser.setInputHTML(str);
			
			NodeIterator e=parser.elements();
				while (e.hasMoreNodes()) {
					Node node= e.nextNode();
					String location=traverseNode(node);
					if (location != null && !"".equalsIgnoreCase(location)) {
						return location;
					}
				}		
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Uses portalip/portalport from an earlier probe; parameters are appended without URL
	 * encoding. The reply must be a bare integer. A bad URL, a failed open, or a non-numeric or
	 * empty body (as when getResponseConn fails) gives -1.
	 */
	public int sendSms(String pid,String phone,int lan, String curtime, String hashval)
	{
		int rt =1;
		
		URL url=null;
		String murl="http://"+portalip+":"+portalport+"/auto/sendsms.php?";	
		murl+="pid="+pid+"&phone="+phone+"&lan="+lan+"&curtime="+curtime+"&hashval="+hashval;
		
		Log.d("murl",murl);
		try {
			url=new URL(murl);
		} catch (MalformedURLException e) {
			return -1;
		}		
		HttpURLConnection urlConnection=null;
		try {
			urlConnection = (HttpURLConnection)url.openConnection();
		} catch (IOException e) {
			return -1;
		}
		StringBuffer sb=new StringBuffer();
		getResponseConn(urlConnection, sb);
		try {
			rt=Integer.parseInt(sb.toString());
		} catch (NumberFormatException e) {
			return -1;
		}
		return rt;
	
	}
	/**
	 * Calls a fixed gateway logoff URL without following redirects; only status 200 returns 1, and
	 * any other status or exception returns -1.
	 */
	public int logoff()
	{	    
	    try {
	        String murl = "http://192.168.60.1:3990/logoff"; 
	        URL url = new URL(murl); 
	        HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
	        httpUrlConnection.setInstanceFollowRedirects(false);
	        httpUrlConnection.connect();
	        int returnCode = httpUrlConnection.getResponseCode();
	        if(returnCode==200){
	            Log.d("returnCode3", "log out ok");
	            return 1;
	        }
	        else
	        {
	            Log.d("测试失败，returnCode：",String.valueOf(returnCode));
	        }
	    } catch (Exception e) { 
	        e.printStackTrace(); 
	    } 
		return -1;
	}
	/**
	 * Compares hashval, ignoring case, against an HMAC-SHA1 of "apmac;curtime" and returns -4 on
	 * mismatch. getNumResponse returns an exception message on failure, which fails integer
	 * parsing and so becomes -1.
	 */
	public int getOnlineNum(String pid,String apmac,String curtime,String hashval){
		int rt =0;
		String algo="HmacSHA1";
		String key="YOUR_HMAC_KEY";
		String data=apmac+";"+curtime;
		String calval=Sha.hash_mac(algo, data, key);
		Log.d("hasval", hashval);
		if (!calval.equalsIgnoreCase(hashval)) {
			return -4;
		}
		try {
			
			String rtstr=getNumResponse(pid,apmac,curtime,hashval);
			rt=Integer.parseInt(rtstr);
				
		}
		catch (Exception e) {
			e.printStackTrace();
			return -1;
		}		
		return rt;

	}
	
	private void _test() {
		try {
			
			 URL url = new URL("http://test-host.example/"); 
	        HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
	        // setFollowRedirects is static, so it changes the default for every HttpURLConnection
	        // created afterwards in the process, not just this one.
	        HttpURLConnection.setFollowRedirects(false);
	        httpUrlConnection.connect();
	        int returnCode = httpUrlConnection.getResponseCode();
	        if(returnCode==200){
	        	Log.d("returnCode3", "测试成功");
	        }
	        else
	        {
	        	Log.d("测试失败，returnCode：",String.valueOf(returnCode));
	        }
		    } catch (Exception e) { 
		        e.printStackTrace(); 
		    } 
	}
	
	/**
	 * Sets both the process-wide http.agent property and an explicit User-Agent header to a
	 * mobile-browser string. Redirect following is off so callers can read 3xx codes and the
	 * Location header. Returns null for a malformed URL or an I/O failure, which getResponseConn
	 * turns into -1.
	 */
	private HttpURLConnection getUrlConn(String murl) {
		URL url=null;
		try {
			url=new URL(murl);
		} catch (MalformedURLException e) {
			return null;
		}		
		HttpURLConnection urlConnection=null;
		try {
			System.setProperty("http.agent", "Mozilla/5.0 (Linux; U; Android 4.1.1; zh-cn; MI 2S Build/JRO03L) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36 XiaoMi/MiuiBrowser/2.0.1"); 
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; U; Android 4.1.1; zh-cn; MI 2S Build/JRO03L) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36 XiaoMi/MiuiBrowser/2.0.1");	
			urlConnection.connect();
		} catch (IOException e) {
			return null;
		}	
		
		return urlConnection;
	}
	
	/**
	 * With isw "1", success needs a 302 whose Location has query parameter "res" equal to
	 * "success" in any case; such a 302 returns 1, another 302 returns 302 and other codes return
	 * -1. Otherwise the login response is ignored, and success is a GET on sucUrl (a default when
	 * empty) returning exactly "success".
	 */
	private int _autowifi(String murl,String isw,String sucUrl) {
			Log.d("murl",murl);
	
			StringBuffer sb=new StringBuffer();
			HttpURLConnection urlConnection=getUrlConn(murl);
			int rt=getResponseConn(urlConnection,sb);
			
			String responseStr=sb.toString();
			Log.d("rt1111", String.valueOf(rt));	
					
			Log.d("response11111", sb.toString());
			
			if (null != isw && "1".equalsIgnoreCase(isw)) {	
				if (302 == rt) {
					String param="res";
					String loc = getUriPara(responseStr,param);
					if (loc != null && loc.compareToIgnoreCase("success") == 0) {
						rt = 1;
					}
					return rt;
				}
				else {
					return -1;
				}
			}
			else {
				if (null== sucUrl || "".equalsIgnoreCase(sucUrl)) {
					sucUrl="http://success.vendor.example/auto/suc.php";	
				}
				HttpRequestUtil requestUtil =new HttpRequestUtil();
				List<BasicNameValuePair> sucparams = new ArrayList<BasicNameValuePair>();
				String sucrt =requestUtil.get(sucUrl,sucparams);
				
				if (sucrt != null && sucrt.equalsIgnoreCase("success")) {
					return 1;
				}
				else {
					return -1;
				}
			}
		
	}
	/**
	 * Same outcome rule as the isw "1" path of _autowifi: 1 for a 302 carrying res=success, 302
	 * for another redirect, -1 otherwise.
	 */
	private int _autoair(String murl) {
			Log.d("murl",murl);
	
			StringBuffer sb=new StringBuffer();
			HttpURLConnection urlConnection=getUrlConn(murl);
			int rt=getResponseConn(urlConnection,sb);
			
			String responseStr=sb.toString();
			Log.d("rt1111", String.valueOf(rt));	
					
			Log.d("response11111", sb.toString());
			if (302 == rt) {	
				String param="res";
				String loc = getUriPara(responseStr,param);
				if (loc != null && loc.compareToIgnoreCase("success") == 0) {
					rt = 1;
				}
				return rt;
			}
			else {
				return -1;
			}
			
		
	}
	
	/**
	 * The uamip and uamport parameters hide the fields of the same names; username and response go
	 * into the logon URL unencoded. A 302 with res=success gives 1, another 302 stays 302, and
	 * anything else gives -1.
	 */
	private int _auto(String username,String response,String uamip,String uamport) {
		int rt = 0;
		String murl="http://"+uamip+":"+uamport+"/logon?";	
		String loc;
		murl+="username="+username+"&response="+response;
		

		StringBuffer sb=new StringBuffer();
		HttpURLConnection urlConnection=getUrlConn(murl);
		rt=getResponseConn(urlConnection,sb);
		
		String responseStr=sb.toString();
		Log.d("rt1111", String.valueOf(rt));	
				
		Log.d("response11111", sb.toString());


		
		if (302 == rt) {	
			String param="res";
			loc = getUriPara(responseStr,param);
			if (loc != null && loc.compareToIgnoreCase("success") == 0) {
				rt = 1;
			}
		}
		else {		

				rt =-1;
		}	
		return rt;
	}
	/**
	 * Returns the status code and appends to response either the Location header for 301, 302 or
	 * 307, or the body lines joined without newlines. HttpURLConnection.getInputStream throws for
	 * 4xx and 5xx statuses, so those come back as -1 with nothing appended, as do a null
	 * connection and read errors.
	 */
	private int getResponseConn(HttpURLConnection urlConnection,StringBuffer response){
		InputStream in=null;
		int responseCode=-1;
		if (urlConnection == null) {
			return responseCode;
		}
		try {
			responseCode =urlConnection.getResponseCode();	
		} catch (Exception e) {
			if (urlConnection != null) 
				urlConnection.disconnect();
			return -1;
		}
		 Log.d("portal auto responsecode1",String.valueOf(responseCode));
		try {
			in =new BufferedInputStream(urlConnection.getInputStream());
		} catch (IOException e1) {
			urlConnection.disconnect();
			return -1;
		}
		try {
			responseCode =urlConnection.getResponseCode();
		} catch (IOException e1) {
			urlConnection.disconnect();
			return -1;
		}
		
		Log.d("responsecode", String.valueOf(responseCode));
		// 303 and 308 are not in this list, so their body is read rather than their Location.
		if (responseCode == 301 || responseCode == 302 || responseCode ==307) {
			
			// StringBuffer.append(null) writes the text "null", so a redirect without a Location
			// header yields "null".
			response.append(urlConnection.getHeaderField("location"));
		}
		else {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	            StringBuilder result = new StringBuilder("");
	            String line = "";
	            while ((line = reader.readLine()) != null) {
	                   result.append(line);
	              }	
	            response.append(result);
			} catch (Exception e) {
				return -1;
			}
		}

		urlConnection.disconnect();
		return responseCode;
	}
/**
 * On a redirect it returns the Location followed by "=result"; otherwise it returns the named
 * query parameter of the connection's URL. Errors return the exception text instead of null, so
 * callers cannot tell an error from a value.
 */
private String getResponseParam(HttpURLConnection urlConnection,String param){
		
		InputStream in=null;
		int responseCode=-1;
		try {
			in = new BufferedInputStream(urlConnection.getInputStream());
		} catch (IOException e) {
			urlConnection.disconnect();
			return e.toString();
		}
		
		
		
		try {
			responseCode =urlConnection.getResponseCode();
		} catch (IOException e) {
			urlConnection.disconnect();
			return e.getMessage();
		}
		
		if (responseCode == 301 || responseCode == 302 || responseCode ==307) {
			String location = urlConnection.getHeaderField("location");
			return location+"=result";
		}
		else {
			try {
				String url=urlConnection.getURL().toString();
				
				Uri uri=Uri.parse(url);
				String location=uri.getQueryParameter(param);
				return  location;
			} catch (Exception e) {
				return e.toString();
			}
		}
		
	}
	
private String getUriPara(String url,String param)
{

	String value="";	
	try {
		Uri uri=Uri.parse(url);
		value=uri.getQueryParameter(param);
		return value;
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	return "";
	
}
/**
 * Uri.getHost returns null for a string without an authority, e.g. the "null" Location text, so
 * callers can receive null here.
 */
private String getUriHost(String url)
{

	String host="";	
	try {
		Uri uri=Uri.parse(url);
		host=uri.getHost();
		return host;
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	return "";
	
}

/**
 * Gives "-1" when the URL has no explicit port; callers replace it with "80".
 */
private String getUriPort(String url)
{

	String port="";	
	try {
		Uri uri=Uri.parse(url);
		port=String.valueOf(uri.getPort());
		return port;
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	return "";
	
}
/**
 * Uri.getQuery returns the decoded query, or null when there is none; getLoginStr re-encodes the
 * values before reuse.
 */
private String  getQueryString(String url)
{

	String query="";	
	try {
		Uri uri=Uri.parse(url);
		query=uri.getQuery();
		return query;
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	return "";
	
}
	/**
	 * phone and password must be non-null because they are trimmed right away, and each is
	 * appended only when non-empty after trimming. Only the password is URL-encoded. Returns the
	 * body or Location text, or an exception message if the URL cannot be built or opened.
	 */
	public String getResponse(String clientmac, String phone, String password,String chall, String imsi)
	{
		String loc = "";
		URL url=null;
		String murl="http://"+portalip+":"+portalport+"/auto/getresponse.php?";	
		murl+="clientmac="+clientmac+"&apmac="+apmac+"&challenge="+chall+"&imsi="+imsi;
		phone=phone.trim();
		if (phone.length() > 0) {
			murl+="&phone="+phone;
		}
		password=URLEncoder.encode(password.trim());
		if (password.length() > 0) {
			murl+="&passwd="+password;
		}
		
		try {
			url=new URL(murl);
		} catch (MalformedURLException e) {
			loc=e.getMessage();
			return loc;
		}
		
		HttpURLConnection urlConnection=null;
		try {
			urlConnection = (HttpURLConnection)url.openConnection();
		} catch (IOException e) {
			loc=e.getMessage();
			return loc;
		}
		StringBuffer sb=new StringBuffer();
		getResponseConn(urlConnection, sb);
		return sb.toString();
	}
	/**
	 * Records apmac for later getResponse calls and defaults the portal host and port when no
	 * probe has set them. Returns the raw reply, "" when getResponseConn fails, or an exception
	 * message.
	 */
	public String getNumResponse(String pid,String apmac,String curtime,String hashval){
		String loc = "";
		URL url=null;
		this.apmac=apmac;
		if (this.portalip == null || "".equalsIgnoreCase(this.portalip)) {
			this.portalip="portal.vendor.example";
		}
		
		if (this.portalport ==null || "".equalsIgnoreCase(this.portalport)) {
			this.portalport="80";
		}
		String murl="http://"+portalip+":"+this.portalport+"/auto/getonlinenum.php?";	
		murl+="pid="+pid+"&apmac="+this.apmac+"&curtime="+curtime+"&hashval="+hashval;
		
		Log.d("murl",murl);
		try {
			url=new URL(murl);
		} catch (MalformedURLException e) {
			loc=e.getMessage();
			return loc;
		}
		
		HttpURLConnection urlConnection=null;
		try {
			urlConnection = (HttpURLConnection)url.openConnection();
		} catch (IOException e) {
			loc=e.getMessage();
			return loc;
		}
		StringBuffer sb=new StringBuffer();
		getResponseConn(urlConnection, sb);
		return sb.toString();
		
	}
	
	/**
	 * Checks hashval against an HMAC-SHA1 of "apmac;phone;mac;imei;ssid;curtime"; a mismatch
	 * returns JSON with rt "-4" and empty logininfo and url. Otherwise phone, mac, imei and ssid
	 * are appended unencoded to the account URL, and the body or Location text is returned.
	 * Exceptions return "{rt:-5}".
	 */
	public String getLoginInfo(String pid,String apmac, String phone, String mac, String imei, String ssid, String curtime,String hashval)
	{
		int rt = 0;
		this.apmac=apmac;

		JSONObject rtObject = new JSONObject();
		
		String algo="HmacSHA1";
		String key="YOUR_HMAC_KEY";
		String data=apmac+";"+phone+";"+mac+";"+imei+";"+ssid+";"+curtime;
		String calval=Sha.hash_mac(algo, data, key);
		Log.d("hasval", hashval);
		try {
				if (!calval.equalsIgnoreCase(hashval)) {

					rtObject.put("rt", "-4");
					rtObject.put("logininfo", "");
					rtObject.put("url", "");
					return rtObject.toString();
				}
			
				String murl = "http://redirect.vendor.example/redir/getaccount.php?";
				
				
				
				StringBuffer bf=new StringBuffer(murl);
				bf.append("phone=");
				bf.append(phone);
				
				bf.append("&mac=");
				bf.append(mac);
				bf.append("&imei=");
				bf.append(imei);
				bf.append("&ssid=");
				bf.append(ssid);
				Log.d("murl",murl);
				StringBuffer response=new StringBuffer();
				HttpURLConnection urlConnection=getUrlConn(bf.toString());
				rt=getResponseConn(urlConnection,response);
				String responseStr=response.toString();
				Log.d("getinforesponse",responseStr);
				Log.d("getinfort", String.valueOf(rt));
				return responseStr;
		}
		catch (Exception e) {
			e.printStackTrace();
			return "{rt:-5}";
			}
	}
	/**
	 * Probes the external URL. A connection failure (-1) gives "{rt:-5}", and any status other
	 * than 302 means no portal intercepted, returning rt "1" with an empty logouturl. On 302 it
	 * records the portal, requires passwd (encrypted login info) to be non-empty or returns rt
	 * "-6", and decrypts it. getMulRedir may add a second-hop query; the result is stored in
	 * queryStr and passed to getLoginThird.
	 */
	public String autoLoginThird(String pid,String phone,String mac,String imei,String ssid,String passwd,String curtime,String hashval)
	{
		int rt=0;
		JSONObject rtObject = new JSONObject();
		String algo="HmacSHA1";
		String key="YOUR_HMAC_KEY";
		String data=phone+";"+mac+";"+imei+";"+ssid+";"+passwd+";"+curtime;
		Sha.hash_mac(algo, data, key);
		try {
			
			try {
				String murl="http://www.baidu.com";	
				Log.d("portal murl2",murl);
				StringBuffer response=new StringBuffer();
				HttpURLConnection urlConnection=getUrlConn(murl);
				rt=getResponseConn(urlConnection,response);
				String responseStr=response.toString();
				Log.d("rtthird2",String.valueOf(rt));
				Log.d("respthird",response.toString());
				if (-1 == rt) {
					return "{rt:-5}";
				}
				if (302 != rt) {
					return "{\"rt\":\"1\",\"logouturl\":{\"logouturl\":\"\"}}";
				}
				try {
					Log.d("responsestr",responseStr);
					portalip=getUriHost(responseStr);					
					portalport=getUriPort(responseStr).trim();
					Log.d("portalport=",portalport);
					if (portalport.equalsIgnoreCase("-1")) {
							portalport="80";
					}
					String queryString=getQueryString(responseStr);
					if (null != queryString) {			
						Log.d("queryStr2=",queryString);
					}
					else {
						queryString="";
					}	

					if (null ==  passwd || "".equalsIgnoreCase(passwd)) {
						rtObject.put("rt", "-6");
						rtObject.put("logouturl", "");
						return rtObject.toString();
					}
					// decodeLogininfo returns null on failure; getMulRedir then returns "" and
					// getLoginThird fails to parse null, so the call ends in "{rt:-5}".
					passwd=decodeLogininfo(passwd);			
					String iterQstr=getMulRedir(responseStr,passwd);
		
					// The '&' is added even when getMulRedir returns "", so "a=1" becomes "a=1&".
					if (null != iterQstr && null != queryString) {
						queryString=queryString.concat("&").concat(iterQstr);
					}
					Log.d("queryString3=",queryString);
					queryStr=queryString;
					String rtstr=getLoginThird(ssid,passwd,queryString);
					Log.d("rtsrt=",rtstr);
					
					return rtstr;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					Log.d("test2","test2");
					return "{rt:1}";
				}
				
			}
			catch (Exception ex) {
				ex.printStackTrace();
				
				return "{rt:-5}";
			}
		}
		catch (Exception e) {
				e.printStackTrace();
			return "{rt:-5}";
		}

	}
	/**
	 * Decrypts with AES.Decrypt under a fixed key and returns null when that throws.
	 */
	private String decodeLogininfo(String info) {
		String key="YOUR_LOGIN_AES_KEY";
		try {
			return AES.Decrypt(info, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * The portal query is split into pairs and rebuilt as "&name=value" with each value
	 * URL-encoded. The fixed part already ends in '&', so query "a=1 2" gives a URL ending
	 * "hashval=H&&a=1+2". Among the fixed parameters only passwd and ssid are encoded, and phone
	 * and passwd must be non-null. Returns the reply text or an exception message.
	 */
	private String getLoginStr(String pid,String phone,String mac,String imei,String ssid,String passwd,String curtime,String hashval, String resstr)
	{
		String loc="";
		URL url=null;
		
		if (null != resstr && !"".equalsIgnoreCase(resstr)) {
			HttpRequestUtil requestUtil = new HttpRequestUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			requestUtil.strToList(resstr, params);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < params.size(); i++) {
				BasicNameValuePair pair = params.get(i);
				sb.append("&");
				sb.append(pair.getName());
				sb.append("=");			
				sb.append(URLEncoder.encode(pair.getValue()));	
				

			}
			resstr = sb.toString();
		}
		String murl="http://"+portalip+":"+portalport+"/auto/getlogin.php?";	
		
		phone=phone.trim();
		passwd=URLEncoder.encode(passwd.trim());
		ssid=URLEncoder.encode(ssid);
		murl+="pid="+pid+"&phone="+phone+"&clientmac="+mac+"&imei="+imei+"&cssid="+ssid+"&passwd="+passwd;
		murl+="&curtime="+curtime+"&hashval="+hashval+"&";		
		murl+=resstr;
		try {
			url=new URL(murl);
		} catch (MalformedURLException e) {
			loc=e.getMessage();
			return loc;
		}
		
		HttpURLConnection urlConnection=null;
		try {
			urlConnection = (HttpURLConnection)url.openConnection();
		} catch (IOException e) {
			loc=e.getMessage();
			return loc;
		}
		StringBuffer sb=new StringBuffer();
		getResponseConn(urlConnection, sb);
		return sb.toString();
	}
	private String getLoginThird(String ssid,String logininfo,String queryString) {
		StringBuffer sb=new StringBuffer();
		
		try {
			JSONObject rtObject = new JSONObject();
			
			JSONObject jsonObject=new JSONObject(logininfo);
			String https=jsonObject.getString("s");
			if ("1".equalsIgnoreCase(https)) {
				sb.append("https://");
			}
			else {
				sb.append("http://");
			}
			String host=jsonObject.getString("host");
			if (null != host && !"".equalsIgnoreCase(host)) {
				sb.append(host);
			}
			else {
				sb.append(portalip);
			}
			String port=jsonObject.getString("port");
			if (!"80".equalsIgnoreCase(port)) {
				sb.append(":");
				sb.append(port);
			}
			String action=jsonObject.getString("action");
			sb.append(action);
			
			String method=jsonObject.getString("method");
			String value=jsonObject.getString("value");
			String murl=sb.toString();
			HttpRequestUtil requestUtil =new HttpRequestUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			requestUtil.strToList(value, params);
			requestUtil.strToList(queryString, params);
		
			Log.d("before murltes=",murl);
			Log.d("before value=",value);
			
			if ("post".equalsIgnoreCase(method)) {
				Log.d("before sdk","post");
				String postrt=requestUtil.post(murl,params);
				Log.d("postrt=",postrt);
			}
			else {
				Log.d("before sdk","get");
				String getrt=requestUtil.get(murl,params);
				Log.d("getrt=",getrt);
			}
			
			// The form reply is only logged; success is judged solely by the check URL returning
			// exactly "success".
			String sucUrl = getSucUrl(jsonObject);
			Log.d("portal sdk sucur",sucUrl);
			
    		List<BasicNameValuePair> sucparams = new ArrayList<BasicNameValuePair>();
			String sucrt =requestUtil.get(sucUrl,sucparams);
			if (sucrt != null && sucrt.equalsIgnoreCase("success")) {
				rtObject.put("rt", "1");
				
				JSONObject logouturl=getLogoutUrl(jsonObject);
				if (null != logouturl) {
					rtObject.put("logouturl", logouturl);
				}
				else {
					rtObject.put("logouturl", "");
				}
			
				return rtObject.toString();
			}
			else
			{
				// A check reply other than "success" gives quoted rt "-5"; any missing key or
				// exception above falls through to the unquoted "{rt:-5}".
				rtObject.put("rt", "-5");
				
				rtObject.put("logouturl", "");
			
				return rtObject.toString();
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "{rt:-5}";
	}
	
	/**
	 * Falls back to the built-in check URL when "sucurl" is missing, since getString throws for an
	 * absent key.
	 */
	private String getSucUrl(JSONObject jsonObject) {
		String suc="http://success.vendor.example/auto/suc.php";
		try {
			suc=jsonObject.getString("sucurl");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return suc;
	}
	
	/**
	 * With lgoutdp "1", the logout URL reuses the login "host" and the current portalport;
	 * otherwise it uses lgouthost and lgoutport, falling back to portalip. Either way "?" plus
	 * queryStr is appended when needqstr is "1". Returns an object with logouturl, method and
	 * params, or null if any required key is missing; getLoginThird then stores "".
	 */
	private JSONObject getLogoutUrl(JSONObject jsonObject){
		try
		{	
			String logouturl="";
			StringBuffer sb=new StringBuffer();
			String logoutdepend=jsonObject.getString("lgoutdp");
			Log.d("logoutdp:",logoutdepend);
			if ("1".equalsIgnoreCase(logoutdepend)) {
				String https=jsonObject.getString("lgouts");
				if ("1".equalsIgnoreCase(https)) {
					sb.append("https://");
				}
				else {
					sb.append("http://");
				}
				String host=jsonObject.getString("host");
				if (null != host && !"".equalsIgnoreCase(host)) {
					sb.append(host);
				}
				else {
					sb.append(portalip);
				}
				String port=this.portalport;
				if (!"80".equalsIgnoreCase(port)) {
					sb.append(":");
					sb.append(port);
				}
				String action=jsonObject.getString("lgoutaction");
				sb.append(action);
				
				String needQstr=jsonObject.getString("needqstr");
				if (null != needQstr && "1".equalsIgnoreCase(needQstr)) {
					sb.append("?");
					sb.append(queryStr);
				}
				
				logouturl = sb.toString();
			}
			else {
				String https=jsonObject.getString("lgouts");
				if ("1".equalsIgnoreCase(https)) {
					sb.append("https://");
				}
				else {
					sb.append("http://");
				}
				String host=jsonObject.getString("lgouthost");
				
				Log.d("logouthost:",host);
				if (host != null && !"".equalsIgnoreCase(host)) {
					sb.append(host);
				}
				else  if (portalip != null){
					sb.append(portalip);
				}
				String port=jsonObject.getString("lgoutport");
				if (!"80".equalsIgnoreCase(port)) {
					sb.append(":");
					sb.append(port);
				}
				String action=jsonObject.getString("lgoutaction");
				sb.append(action);
				
				String needQstr=jsonObject.getString("needqstr");
				if (null != needQstr && "1".equalsIgnoreCase(needQstr)) {
					sb.append("?");
					sb.append(queryStr);
				}
				
				logouturl = sb.toString();
			}
			
			JSONObject rtObject = new JSONObject();
			rtObject.put("logouturl", logouturl);
			
			String method=jsonObject.getString("lgoutmethod");		
			String params=jsonObject.getString("lgoutparams");
			rtObject.put("method", method);
			
			rtObject.put("params", params);
			return rtObject;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Handles portals that redirect more than once. With redirnum above 1, it requests the first
	 * redirect URL again and, on another 302, overwrites portalip and portalport with the second
	 * hop and returns its query, possibly null. Returns "" when redirnum is 1 or less, missing or
	 * non-numeric, or when the second request is not a 302.
	 */
	private String getMulRedir(String murl,String logininfo) {
		String qstr="";
		int rt = 0;
		try {
			JSONObject jsonObject=new JSONObject(logininfo);
			
			String redirnum= jsonObject.getString("redirnum");
			if (redirnum == null) {
				return qstr;
			}
			
			int num=Integer.parseInt(redirnum);
			if (num <= 1) {
				return qstr;
			}
			StringBuffer response=new StringBuffer();
			HttpURLConnection urlConnection=getUrlConn(murl);
			rt=getResponseConn(urlConnection,response);
			String responseStr=response.toString();
			
			Log.d("rtthird2",String.valueOf(rt));
			
			Log.d("respthird2",response.toString());
			if (302 != rt) {
				return "";
			}
			try {
				Log.d("responsestr",responseStr);
				portalip=getUriHost(responseStr);
				
				portalport=getUriPort(responseStr).trim();
				Log.d("portalport=",portalport);
				if (portalport.equalsIgnoreCase("-1")) {
						portalport="80";
				}
				String queryString=getQueryString(responseStr);
				if (null != queryString) {			
					Log.d("queryString2=",queryString);
				}
				return queryString;
		}
		catch (Exception ex) {
				ex.printStackTrace();
				return qstr;
			}

		
		
		}
		catch (Exception e) {
			e.printStackTrace();
			
		}
		return qstr;
	}
	
	/**
	 * Base64-decodes the input, then decrypts with Enc keyed by Enc.md5 of a fixed key, building
	 * the string in the platform default charset. Returns null on any failure, null input
	 * included.
	 */
	private String decstr(String str) {
		String key="YOUR_RC4_KEY";
		Log.d("portal sdk str bf",str);
		try {
			Enc rc4 = new Enc(Enc.md5(key.getBytes()));  
			return new String(rc4.decrypt(Base64.decode(str.getBytes(), Base64.DEFAULT)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
