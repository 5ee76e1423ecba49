/*
 * A Comparator for sorting scan results by level. Its arguments are swapped in Integer.compare, so
 * -35 sorts ahead of -70.
 */
package com.cyrevo.ewifi.util;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * Orders access points strongest signal first (highest level).
 */
public class ScanResultComparator implements Comparator<ScanResult> {
	@Override
	public int compare(ScanResult lhs, ScanResult rhs) {
		return Integer.compare(rhs.level, lhs.level);
	}
}
