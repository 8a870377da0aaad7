/*
 * Stand-in for the VPN client SDK's entry point, which can't be had here. Written from its callers
 * in GarsadexVpnControl: it holds one session with the gateway stand-in
 * (stubs/gateway/VpnGateway.java) over that stand-in's line protocol, and reports each step to the
 * delegate from its own thread.
 */
package com.garsadex.ssl;

import android.content.Context;

import com.garsadex.ssl.service.utils.logger.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GarsadexAuth {

	private static final String TAG = "GarsadexAuth";
	private static final GarsadexAuth INSTANCE = new GarsadexAuth();

	/** Every gateway exchange and every callback runs here, never on the caller's thread. */
	private final ExecutorService sdkThread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "SFSDK");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, String> loginParams = new ConcurrentHashMap<>();
	private volatile IVpnDelegate delegate;
	private volatile String lastError = "";
	private volatile Socket session;
	private volatile boolean loggedIn;
	private BufferedReader in;
	private PrintWriter out;

	public static GarsadexAuth getInstance() {
		return INSTANCE;
	}

	public void init(Context context, IVpnDelegate delegate, int mode) throws SFException {
		try {
			Log.init(context.getApplicationContext());
		} catch (Exception e) {
			throw new SFException("SDK init failed: " + e.getMessage(), e);
		}
		this.delegate = delegate;
		Log.info(TAG, "init, mode " + mode);
	}

	public void setLoginParam(String key, String value) {
		loginParams.put(key, value);
		Log.debug(TAG, "login param " + key + " set");
	}

	/** Connects to the gateway at ip (as VpnCommon.ipToLong gives it) and port; reports 1 or -1. */
	public boolean vpnInit(long ip, int port) {
		final String host = ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
		Log.info(TAG, "vpnInit " + host + ":" + port);
		sdkThread.execute(() -> {
			closeSession();
			int timeout = 1000 * Integer.parseInt(loginParams.getOrDefault("Auth.Connect.timeout", "10"));
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(host, port), timeout);
				socket.setSoTimeout(timeout);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				out = new PrintWriter(socket.getOutputStream(), true);
				String greeting = in.readLine();
				if (greeting == null || !greeting.startsWith("HELLO"))
					throw new IOException("not a VPN gateway: " + greeting);
				session = socket;
				Log.info(TAG, "gateway reached: " + greeting);
				report(1, 0);
			} catch (IOException e) {
				close(socket);
				fail(-1, 0, "connect to " + host + ":" + port + " failed: " + e.getMessage());
			}
		});
		return true;
	}

	/** Name/password login (type 1), the only one the gateway asks for; reports 2 or -2. */
	public boolean vpnLogin(final int loginType) {
		if (loginType != 1) {
			lastError = "login type " + loginType + " is not supported";
			Log.warn(TAG, lastError);
			return false;
		}
		if (session == null) {
			lastError = "no gateway session: call vpnInit first";
			Log.warn(TAG, lastError);
			return false;
		}
		final String name = loginParams.getOrDefault("NamePasswordAuth.name", "");
		final String password = loginParams.getOrDefault("NamePasswordAuth.password", "");
		Log.info(TAG, "vpnLogin as " + name);
		sdkThread.execute(() -> {
			String answer = exchange("LOGIN " + name + " " + password);
			if (answer != null && answer.startsWith("OK")) {
				loggedIn = true;
				Log.info(TAG, "login accepted: " + answer);
				report(2, 17);
			} else {
				fail(-2, loginType, "login refused: " + (answer == null ? lastError : answer));
			}
		});
		return true;
	}

	/** Ends the session at the gateway; reports 3 once the gateway has said goodbye. */
	public boolean vpnLogout() {
		if (session == null) {
			lastError = "no gateway session to log out of";
			Log.warn(TAG, lastError);
			return false;
		}
		Log.info(TAG, "vpnLogout");
		sdkThread.execute(() -> {
			String answer = exchange("LOGOUT");
			closeSession();
			if (answer != null && answer.startsWith("BYE")) {
				Log.info(TAG, "logged out: " + answer);
				report(3, 0);
			} else {
				lastError = "logout failed: " + (answer == null ? lastError : answer);
				Log.warn(TAG, lastError);
			}
		});
		return true;
	}

	public String vpnGeterr() {
		return lastError;
	}

	/** 1 while a login holds at the gateway, else 0. */
	public int getModuleUsed() {
		int modules = loggedIn ? 1 : 0;
		Log.info(TAG, "modules used: " + modules);
		return modules;
	}

	/** Sends one request line and reads the gateway's answer; null when the session broke. */
	private String exchange(String request) {
		try {
			out.println(request);
			String answer = in.readLine();
			if (answer == null)
				lastError = "the gateway closed the session";
			return answer;
		} catch (IOException e) {
			lastError = "gateway session broke: " + e.getMessage();
			return null;
		}
	}

	private void fail(int result, int loginType, String error) {
		lastError = error;
		Log.error(TAG, error);
		report(result, loginType);
	}

	private void report(int result, int loginType) {
		Log.info(TAG, "vpnCallback(" + result + ", " + loginType + ")");
		IVpnDelegate d = delegate;
		if (d != null)
			d.vpnCallback(result, loginType);
	}

	private void closeSession() {
		loggedIn = false;
		close(session);
		session = null;
	}

	private static void close(Socket socket) {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
