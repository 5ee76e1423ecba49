/*
 * Holds one access-point record (id, MAC, SSID, entry URL, item type, MAC prefix length) and
 * decides whether a scanned MAC/SSID pair matches it. DbHelper stores and loads these records.
 * checkAp compares a record against the pair, looking only at the first maclen characters of the
 * given MAC.
 */
package com.cyrevo.ewifi.util;

import android.text.TextUtils;

/*
 *功能:该类定义了AP列表的元素结构
 *
 */
public class ApList {
	private int id;//ID
	private String mac;//MAC地址
	private String ssid;//SSID
	private String url;//功能入口地址
	private int itemtype;//条目类型
	/**
	 * Number of leading characters of a scanned MAC that checkAp compares; it must not exceed that
	 * MAC's length, or substring throws.
	 */
	private int maclen;
	
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getItemtype() {
		return itemtype;
	}
	public void setItemtype(int itemtype) {
		this.itemtype = itemtype;
	}
	public int getMaclen() {
		return maclen;
	}
	public void setMaclen(int maclen) {
		this.maclen = maclen;
	}
	/**
	 * Sets every field except id in one call; id keeps whatever it held before.
	 */
	public void Aplist(String mac,String ssid,String url,int itemtype,int maclen)
	{
		this.mac = mac;
		this.ssid = ssid;
		this.url = url;
		this.itemtype = itemtype;
		this.maclen = maclen;
	}
	/**
	 *检查MAC地址和SSID是否与该对象的相同 
	 * @param mac
	 * @param ssid
	 * @return 0 ,不匹配
	 * 		   itemtype ,MAC&SSID 匹配
	 * 		   1 ,只有SSID或只有MAC 匹配
	 * 	      -1 ,错误的参数
	 */
	public int checkAp(String mac,String ssid)
	{
		if(TextUtils.isEmpty(mac))
		{
			return -1;
		}
		
		if(TextUtils.isEmpty(ssid))
		{
			return -1;
		}
	
		// Stays 0 (no match) unless a branch below finds one.
		int rt =0;
	
		//如果是空的表示这是一组无效数
		if(TextUtils.isEmpty(this.mac)&&TextUtils.isEmpty(this.ssid))
		{
			return rt;
		}
		if(TextUtils.isEmpty(this.mac)||TextUtils.isEmpty(this.ssid))
		{
			//处理只有一个为空的情况   将不为空的与对应的参数相等就返回1
			 if(!TextUtils.isEmpty(this.mac))
			 {
				 //按长度截取
				 String tmac = mac.substring(0, this.maclen);
				 //MAC地址分隔符统一为':'
				 tmac = tmac.replace('-', ':');
				 // Rewrites the stored MAC itself, so later getMac and toString return the
				 // ':'-separated form.
				 this.mac = this.mac.replace('-', ':');
				 /*
				  *按不考虑大小写原则进行比较 
				  */
				 if(this.mac.equalsIgnoreCase(tmac))
				 {	 
					 rt = 1;
				 }
			 }
			 else if(!TextUtils.isEmpty(this.ssid))
			 {
				  // Only the SSID is stored here, so the MAC argument is not looked at.
				  if(this.ssid.equalsIgnoreCase(ssid))
					{	 
						 rt = 1;
					}
			 }
		}
		else//处理同都不为空的情况
		{
				//按长度截取
				 String tmac = mac.substring(0, this.maclen);
				 //MAC地址分隔符统一为':'
				 tmac = tmac.replace('-', ':');
				 // Example: stored "AA-BB-CC", maclen 8 and argument "aa:bb:cc:dd:ee:ff" give tmac
				 // "aa:bb:cc", which equals "AA:BB:CC" ignoring case.
				 this.mac = this.mac.replace('-', ':');
				 /*
				  *按不考虑大小写原则进行比较 
				  */
				 if(this.mac.equalsIgnoreCase(tmac))
				 {	 
					  if(this.ssid.equalsIgnoreCase(ssid))
						{	 
							 rt = this.itemtype;
						}
				 }					
		}

		return rt;
	}
        
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(this.id);
		sb.append(";");
		sb.append(this.mac);
		sb.append(";");
		sb.append(this.itemtype);
		sb.append(";");
		sb.append(this.maclen);
		sb.append(";");
		sb.append(this.ssid);
		sb.append(";");
		sb.append(this.url);
		sb.append(";");
		return sb.toString();
	}
}
