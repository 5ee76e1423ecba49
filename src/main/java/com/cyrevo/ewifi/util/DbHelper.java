/*
 * Keeps the access-point records and a version string in a local SQLite database, one table each.
 * ApList objects are mapped to and from rows of the aplist table column by column. The apversion
 * table is written by insertVersion, updateVersion and deleteVersion and read by getVersion. Most
 * methods open the database through the helper and close it before returning, so each call stands
 * alone and callers hold no connection between calls.
 */
package com.cyrevo.ewifi.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "wwdwifisdk.db";
	public static final String CONTACTS_TABLE_NAME = "aplist";
	public static final String CONTACTS_COLUMN_ID = "id";
	public static final String CONTACTS_COLUMN_MAC = "mac";
	public static final String CONTACTS_COLUMN_SSID = "ssid";
	public static final String CONTACTS_COLUMN_URL = "url";
	public static final String CONTACTS_COLUMN_ITEMTYPE = "itemtype";
	public static final String CONTACTS_COLUMN_MACLEN = "maclen";


	public static final String VERSION_TABLE_NAME = "apversion";
	public static final String VERSION_COLUMN_ID = "id";
	public static final String VERSION_COLUMN_CURVERSION = "curversion";

	/**
	 * Schema version 1 is passed to SQLiteOpenHelper; onUpgrade runs only when this number is
	 * raised above the stored one.
	 */
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The integer primary key id is filled in by SQLite when an insert leaves it out, which
		// insertContact relies on.
		String strsql = "create table if not exists "
				+ CONTACTS_TABLE_NAME
				+ " ("
				+ CONTACTS_COLUMN_ID
				+ " integer primary key, "
				+ CONTACTS_COLUMN_MAC
				+ " text,"
				+ CONTACTS_COLUMN_SSID
				+ " text,"
				+ CONTACTS_COLUMN_URL
				+ " text,"
				+ CONTACTS_COLUMN_ITEMTYPE
				+ " integer, "
				+ CONTACTS_COLUMN_MACLEN
				+ " integer)";
		db.execSQL(strsql);

		strsql = "create table if not exists "
				+ VERSION_TABLE_NAME
				+ " ("
				+ VERSION_COLUMN_ID
				+ " integer primary key, " 
				+ VERSION_COLUMN_CURVERSION
				+ " text)";
		db.execSQL(strsql);
	}

	/**
	 * Reruns the create statements; because they use if not exists, existing tables and their rows
	 * are kept as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	/**
	 * Empties only the aplist table; the apversion rows stay.
	 */
	public void clear()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "delete from " + CONTACTS_TABLE_NAME;
		db.execSQL(sql);
	}

	public boolean insertVersion(String version) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(VERSION_COLUMN_CURVERSION, version);
		// Each call adds a new row, and getVersion reads the one with the highest id, so the last
		// inserted version wins.
		db.insert(VERSION_TABLE_NAME, null, contentValues);
		db.close();
		return true;
	}


	public String getVersion() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Newest row first and only one returned; an empty table leaves tversion null.
		Cursor res = db.rawQuery("select * from " + VERSION_TABLE_NAME
				+ " order by " + VERSION_COLUMN_ID + " desc limit 1", null);

		String tversion = null;
		if (res.moveToFirst()) {
			tversion = res.getString(res
					.getColumnIndex(VERSION_COLUMN_CURVERSION));
		}
		res.close();
		db.close();
		return tversion;
	}
	public boolean updateVersion(String version) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(VERSION_COLUMN_CURVERSION, version);
		// No where clause, so every version row is overwritten; on an empty table nothing is
		// stored and getVersion still returns null.
		db.update(VERSION_TABLE_NAME, contentValues, null, null);
		db.close();
		return true;
	}
	
	public boolean deleteVersion() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(VERSION_TABLE_NAME, null, null);
		db.close();
		return true;
	}

	public boolean insertContact(ApList aplist) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTACTS_COLUMN_MAC,  aplist.getMac());
		contentValues.put(CONTACTS_COLUMN_SSID, aplist.getSsid());
		contentValues.put(CONTACTS_COLUMN_URL, aplist.getUrl());
		contentValues.put(CONTACTS_COLUMN_ITEMTYPE, aplist.getItemtype());
		contentValues.put(CONTACTS_COLUMN_MACLEN, aplist.getMaclen());
		// The id from the ApList is not written, so the row gets a new id and the passed object
		// keeps its old one.
		db.insert(CONTACTS_TABLE_NAME, null, contentValues);
		db.close();
		return true;
	}

	public ApList getData(int id) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + CONTACTS_TABLE_NAME
				+ " where " + CONTACTS_COLUMN_ID + "=" + id + "", null);
		// The row for id must exist: with an empty result the cursor stays before the first row
		// and the reads below throw.
		res.moveToFirst();

		 ApList aplist = new ApList();
		
		 int tid = res.getInt(res.getColumnIndex(CONTACTS_COLUMN_ID));
		 String tmac =  res.getString(res.getColumnIndex(CONTACTS_COLUMN_MAC));
		 String tssid = res.getString(res.getColumnIndex(CONTACTS_COLUMN_SSID));
		 String turl = res.getString(res.getColumnIndex(CONTACTS_COLUMN_URL));
		 int titemtype = res.getInt(res.getColumnIndex(CONTACTS_COLUMN_ITEMTYPE));
		 int tmaclen = res.getInt(res.getColumnIndex(CONTACTS_COLUMN_MACLEN));
		 aplist.setId(tid);
		 aplist.setMac(tmac);
		 aplist.setSsid(tssid);
		 aplist.setUrl(turl);
	 	 aplist.setItemtype(titemtype);
		 aplist.setMaclen(tmaclen);
		 
		res.close();
		db.close();
		return aplist;
	}
	
		public ApList getElement(String mac,String ssid,String url) {
		
		ApList aplist = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// At least one of the three values must be non-empty; otherwise no query runs and null is
		// returned.
		if((mac!=null&&!"".equalsIgnoreCase(mac))||(ssid!=null&&!"".equalsIgnoreCase(ssid))||(url!=null&&!"".equalsIgnoreCase(url)))
		{
			// Null arguments become "" so the bind array holds no nulls; a column stored as NULL
			// never equals "", so such rows cannot match.
			if(mac==null)
			{
				mac="";
			}
			else{
				mac=mac.trim();
			}
			if(ssid==null)
			{
				ssid="";
			}
			else{
				ssid=ssid.trim();
			}
			if(url==null)
			{
				url="";
			}
			else{
				url=url.trim();
			}
			// All three columns must match exactly; for example mac " 00:11 " is trimmed to
			// "00:11" and matches only a row whose mac is "00:11" with the same ssid and url.
			StringBuffer sb =new  StringBuffer(" where ");
			sb.append(CONTACTS_COLUMN_MAC);
			sb.append("=? and ");
			sb.append(CONTACTS_COLUMN_SSID);
			sb.append("=? and ");
			sb.append(CONTACTS_COLUMN_URL);
			sb.append("=?");
			String where = sb.toString();
		
			Cursor res = db.rawQuery("select * from " + CONTACTS_TABLE_NAME+where,
					new String[] { mac, ssid, url });
			res.moveToFirst();

			 // Only the first matching row is returned when several rows are equal.
			 if(!res.isAfterLast())
			 {
				  aplist = new ApList();
				
				 int tid = res.getInt(res.getColumnIndex(CONTACTS_COLUMN_ID));
				 String tmac =  res.getString(res.getColumnIndex(CONTACTS_COLUMN_MAC));
				 String tssid = res.getString(res.getColumnIndex(CONTACTS_COLUMN_SSID));
				 String turl = res.getString(res.getColumnIndex(CONTACTS_COLUMN_URL));
				 int titemtype = res.getInt(res.getColumnIndex(CONTACTS_COLUMN_ITEMTYPE));
				 int tmaclen = res.getInt(res.getColumnIndex(CONTACTS_COLUMN_MACLEN));
				 aplist.setId(tid);
				 aplist.setMac(tmac);
				 aplist.setSsid(tssid);
				 aplist.setUrl(turl);
			 	 aplist.setItemtype(titemtype);
				 aplist.setMaclen(tmaclen);
				 
				 res.close();
				 db.close();
				 return aplist;
			 }
			 else{
			res.close();
			}
		}
		db.close();
		return aplist;
	}

	public int numberOfRows() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Counts every row of the aplist table.
		return (int) DatabaseUtils.queryNumEntries(db, CONTACTS_TABLE_NAME);
	}

	public boolean updateContact(ApList aplist) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTACTS_COLUMN_MAC, aplist.getMac());
		contentValues.put(CONTACTS_COLUMN_SSID, aplist.getSsid());
		contentValues.put(CONTACTS_COLUMN_URL, aplist.getUrl());
		contentValues.put(CONTACTS_COLUMN_ITEMTYPE, aplist.getItemtype());
		contentValues.put(CONTACTS_COLUMN_MACLEN, aplist.getMaclen());
		int id = aplist.getId();
		// Matches the row by the object's id; true is returned whether or not a row was changed.
		db.update(CONTACTS_TABLE_NAME, contentValues, CONTACTS_COLUMN_ID + " = ? ",
				new String[] { Integer.toString(id) });
		db.close();
		return true;
	}

	public Integer deleteContact(Integer id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns how many rows were deleted: 1 when the id exists, 0 when it does not.
		Integer rt = db.delete(CONTACTS_TABLE_NAME, CONTACTS_COLUMN_ID + " = ? ",
				new String[] { Integer.toString(id) });
		db.close();
		return rt;
	}

	/**
	 * Synchronized on this helper, so two calls of this method do not run at once; the other
	 * methods are not synchronized.
	 */
	public synchronized ArrayList<ApList> getAllCotacts() {
		
		ArrayList<ApList> array_list = new ArrayList<ApList>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + CONTACTS_TABLE_NAME, null);
		res.moveToFirst();

		// moveToFirst on an empty table leaves isAfterLast true, so the loop is skipped and an
		// empty list is returned.
		while (!res.isAfterLast()) {
			 ApList aplist = new ApList();
			
			 int tid = res.getInt(res.getColumnIndex(CONTACTS_COLUMN_ID));
			 String tmac =  res.getString(res.getColumnIndex(CONTACTS_COLUMN_MAC));
			 String tssid = res.getString(res.getColumnIndex(CONTACTS_COLUMN_SSID));
			 String turl = res.getString(res.getColumnIndex(CONTACTS_COLUMN_URL));
			 int titemtype = res.getInt(res.getColumnIndex(CONTACTS_COLUMN_ITEMTYPE));
			 int tmaclen = res.getInt(res.getColumnIndex(CONTACTS_COLUMN_MACLEN));
			 aplist.setId(tid);
			 aplist.setMac(tmac);
			 aplist.setSsid(tssid);
			 aplist.setUrl(turl);
		 	 aplist.setItemtype(titemtype);
			 aplist.setMaclen(tmaclen);
			array_list.add(aplist);
			res.moveToNext();
		}
		res.close();
		db.close();
		return array_list;
	}
}
