/*
 * Stand-in for the VPN client SDK's exception, which can't be had here: GarsadexAuth.init throws
 * it where the SDK can't start.
 */
package com.garsadex.ssl;

public class SFException extends Exception {

	public SFException(String message, Throwable cause) {
		super(message, cause);
	}
}
