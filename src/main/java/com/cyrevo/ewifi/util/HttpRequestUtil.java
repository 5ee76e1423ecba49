/*
 * Sends form data over HTTP with the Apache client bundled with Android and returns the response
 * body as a UTF-8 string. post and get each build a new client, send a fixed mobile-browser
 * User-Agent, read the body through readString and shut the client down. strToList turns a
 * query-style string into the name/value list both accept.
 */
package com.cyrevo.ewifi.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

public class HttpRequestUtil {
	
	/**
	 * Always returns an empty string.
	 */
	public String request()
	{	
		return "";
	}
	
	/**
	 * Returns the body only on status 200; any other status or any exception gives "", so an empty
	 * body and a failure look the same to the caller.
	 */
	public String post(String url,List<BasicNameValuePair> params) {
		String encoding = "UTF-8";
		try {
			String userAgent = "Mozilla/5.0 (Linux; U; Android 4.1.1; zh-cn; MI 2S Build/JRO03L) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36 XiaoMi/MiuiBrowser/2.0.1";

			DefaultHttpClient client = new DefaultHttpClient(); 
			
			client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
					userAgent);
			
			// Parameters are sent as an application/x-www-form-urlencoded body encoded in UTF-8.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					encoding);

			HttpPost post = new HttpPost(url);
			post.setEntity(entity);

			HttpResponse response = client.execute(post);

			int code = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK != code) {
				client.getConnectionManager().shutdown();
				return "";
			}

			InputStream in = response.getEntity().getContent();

			String str = readString(in);
			client.getConnectionManager().shutdown();

			return str;

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
	}

	public String get(String url,List<BasicNameValuePair> params){		
		String userAgent = "Mozilla/5.0 (Linux; U; Android 4.1.1; zh-cn; MI 2S Build/JRO03L) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36 XiaoMi/MiuiBrowser/2.0.1";

		// Parameters are URL-encoded in UTF-8 and appended after '?'; an empty list leaves the URL
		// ending in '?'.
		String param = URLEncodedUtils.format(params, HTTP.UTF_8);
		HttpGet getMethod = new HttpGet(url+"?"+param);
		HttpClient httpClient = new DefaultHttpClient();

		try {
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,userAgent);	
			HttpResponse response = httpClient.execute(getMethod);
			
			int code = response.getStatusLine().getStatusCode();
		    if(HttpStatus.SC_OK!=code){
		    	httpClient.getConnectionManager().shutdown();
		    	return "" ;
		    }
		    InputStream in = response.getEntity().getContent();
		    
		    String str = readString(in);
		    httpClient.getConnectionManager().shutdown();
		    
		    return str;
			
		} catch (Exception e) {
			e.printStackTrace();
			return "";	
		}
	}

	protected String readString(InputStream in) throws Exception {

		byte[] data = new byte[1024];

		int length = 0;

		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		// Reads 1024-byte chunks until end of stream and decodes the whole buffer once, so a
		// multi-byte UTF-8 character split across two chunks is still decoded whole.
		while ((length = in.read(data)) != -1) {
			bout.write(data, 0, length);
		}

		return new String(bout.toByteArray(), HTTP.UTF_8);
	}
	
	/**
	 * Appends to the caller's list and leaves it unchanged for a null or empty string. Example:
	 * "a=1&b&c=x=y" adds (a,1), (b,"") and (c,"x=y"), since split with limit 2 keeps any later '='
	 * in the value.
	 */
	public void strToList(String str,List<BasicNameValuePair> params)
	{
		  if(null==str||"".equalsIgnoreCase(str))
		  {
			  return;
		  }
		  Log.d("cyrevo sdk str=",str);
		  String[] strarray = str.split("&");
		  int len = strarray.length;
		  String ele = "";
		  for(int i=0;i<len;i++)
		  {
			  ele = strarray[i];
			  String[] pair = ele.split("=", 2);
			  int pairlen = pair.length;
			  if(1==pairlen)
			  {
				  BasicNameValuePair valuePair = new BasicNameValuePair(pair[0],"");
				  params.add(valuePair);
			  }
			  else if(2==pairlen)
			  {
				  BasicNameValuePair valuePair = new BasicNameValuePair(pair[0],pair[1]);
				  params.add(valuePair);
			  }
			  else{
				  System.out.println("pairlength="+len);
			  }
		  }
	}
}
