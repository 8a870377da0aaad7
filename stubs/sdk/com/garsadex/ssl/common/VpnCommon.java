/*
 * Stand-in for the VPN client SDK's helpers, which can't be had here; only what
 * GarsadexVpnControl calls.
 */
package com.garsadex.ssl.common;

public class VpnCommon {

	/** The dotted IPv4 address as a long, its first part in the highest byte. */
	public static long ipToLong(String ip) {
		long value = 0;
		for (String part : ip.split("\\.")) {
			value = (value << 8) | Integer.parseInt(part);
		}
		return value;
	}
}
