/*
 * Stand-in for the VPN client SDK's delegate interface, which can't be had here; written from its
 * implementation in GarsadexVpnControl. GarsadexAuth calls it from the SDK's own thread.
 */
package com.garsadex.ssl;

public interface IVpnDelegate {

	/** An SDK step ended: 1 init done, -1 init failed, 2 login done, -2 login refused, 3 logged out. */
	void vpnCallback(int vpnResultType, int loginType);

	void vpnRndCodeCallback(byte[] rndCodeContent);

	void reloginCallback(int result, int index);
}
