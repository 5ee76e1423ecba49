/*
 * Wraps the application context's WifiManager so callers can ask for a scan and read the results
 * the system holds.
 */
package com.cyrevo.ewifi.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The device's WifiManager, asked to scan and read the access points it sees.
 */
public class WifiConn {
	private WifiManager wifiManager;

	public WifiConn(Context context) {
		// The service comes from the application context, so the manager is not tied to the
		// lifetime of whatever context is passed in.
		this.wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	public void startScan() {
		wifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		// This returns the results the system last stored, which may predate a scan requested
		// through startScan.
		return wifiManager.getScanResults();
	}
}
