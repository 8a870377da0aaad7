/*
 * Holds the gateway address and credentials and is the IVpnDelegate given to the GarsadexAuth
 * singleton. The calls run in order: construct (init, connect timeout), then initVpn (host lookup,
 * then vpnInit). After that, vpnCallback drives login: result 1 starts a name/password login,
 * result 2 with login type 17 sets the static vpnState that GarsadexVpn polls, and result 3 clears
 * it.
 */
package com.lannodor.sangforvpn;

import android.content.Context;
import android.util.Log;

import com.garsadex.ssl.IVpnDelegate;
import com.garsadex.ssl.SFException;
import com.garsadex.ssl.GarsadexAuth;
import com.garsadex.ssl.common.VpnCommon;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GarsadexVpnControl implements IVpnDelegate {

	private static final String TAG = "GarsadexVpnControl";

	/**
	 * Each constructor call overwrites these four fields.
	 */
	private String VPN_IP = "203.0.113.10";
	private int VPN_PORT = 443;
	private String USER = "demo_user";
	private String PASSWD = "PASSWORD_PLACEHOLDER";
	/**
	 * Static, so all instances share it. GarsadexVpn.MonitoringThread polls it; it becomes true on
	 * login success and false on logout (3).
	 */
	public static boolean vpnState = false;
	private InetAddress m_iAddr = null;

	public GarsadexVpnControl(Context context, String ip, int port, String user, String password){
		VPN_IP = ip;
		VPN_PORT = port;
		USER = user;
		PASSWD = password;
		GarsadexAuth saInst = GarsadexAuth.getInstance();
		try {
			// An SFException here is only printed, so the object is still built even if init
			// failed.
			saInst.init(context, this, 1);
			saInst.setLoginParam("Auth.Connect.timeout", String.valueOf(5));
		} catch (SFException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result of initSslVpn is dropped; a failure shows only as vpnState staying false.
	 */
	public void initVpn() {
		initSslVpn();
	}

	public void breakVpn() {
		GarsadexAuth saInst = GarsadexAuth.getInstance();
		saInst.vpnLogout();
	}

	private boolean initSslVpn() {

		GarsadexAuth saInst = GarsadexAuth.getInstance();
		// Reset so a failed lookup leaves null instead of an earlier address.
		m_iAddr = null;
		final String ip = VPN_IP;
		// 域名解析不能在主线程中进行
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					m_iAddr = InetAddress.getByName(ip);
					Log.i(TAG, "ip Addr is : " + m_iAddr.getHostAddress());
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		});
		// join blocks until the lookup ends, so the caller still waits, and it makes the worker's
		// write to m_iAddr visible here.
		t.start();
		try {
			t.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (m_iAddr == null || m_iAddr.getHostAddress() == null)
			return false;
		// vpnInit gets the resolved dotted address as a long via VpnCommon.ipToLong; a false
		// return or failed lookup ends with false.
		if (!saInst.vpnInit(VpnCommon.ipToLong(m_iAddr.getHostAddress()),
				VPN_PORT))
			return false;
		return true;
	}

	/**
	 * Returns false without a login for a loginType outside 0 to 3; no caller uses the return
	 * value.
	 */
	private boolean doVpnLogin(int loginType) {
		GarsadexAuth saInst = GarsadexAuth.getInstance();
		boolean bLoginRet = false;

		switch (loginType) {
		case 0: // 证书认证
			saInst.setLoginParam("CertAuth.Certs.PassWord", "");
			saInst.setLoginParam("CertAuth.Certs.P12File", "");
			bLoginRet = saInst.vpnLogin(0);
			break;
		case 1: // 用户名和密码
			saInst.setLoginParam("NamePasswordAuth.name", USER);
			saInst.setLoginParam("NamePasswordAuth.password", PASSWD);
			bLoginRet = saInst.vpnLogin(1);
			break;
		case 2: // 短信认证
			saInst.setLoginParam("Message.Auth.Code", "");
			bLoginRet = saInst.vpnLogin(2);
			break;
		case 3: // 二维码认证方式。
			bLoginRet = saInst.vpnLogin(3);
			break;
		}
		return bLoginRet;
	}

	@Override
	public void vpnCallback(int vpnResultType, int loginType) {
		GarsadexAuth saInst = GarsadexAuth.getInstance();
		switch (vpnResultType) {
		case -3:
			Log.i(TAG,
					"RESULT_VPN_L3VPN_FAIL, error is " + saInst.vpnGeterr());
			break;
		case -2:
			break;
		case -1:
			saInst.vpnGeterr();
			break;
		case 1: // ssl vpn 初始化成功，使用用户名和密码登录
			doVpnLogin(1);
			break;
		case 2:
			// Login type 17 marks the connection as up; any other type except 2 goes back to
			// doVpnLogin, which acts only on 0 to 3.
			if (loginType == 17) {
				// 连接成功，标记 VPN 已连通
				vpnState = true;
				saInst.getModuleUsed();
			} else if (loginType == 2) {
				// 不做处理
			} else
				doVpnLogin(loginType);
			break;
		case 3:
			Log.i(TAG, "RESULT_VPN_AUTH_LOGOUT");
			vpnState = false;
			break;
		case 4:
			Log.i(TAG, "RESULT_VPN_AUTH_CANCEL");
			break;
		case 5:
			Log.i(TAG, "RESULT_VPN_L3VPN_SUCCESS");
			break;
		case 12:
			Log.i(TAG, "online");
			break;
		case 13:
		    Log.i(TAG, "offline");
			break;
		default:
			Log.i(TAG, "default result, vpn result is "
					+ String.valueOf(vpnResultType));
		}
	}

	@Override
	public void vpnRndCodeCallback(byte[] rndCodeContent) {

	}

	@Override
	public void reloginCallback(int result, int index) {

	}

}
