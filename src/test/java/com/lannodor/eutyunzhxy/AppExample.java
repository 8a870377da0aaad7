/*
 * Boots MainActivity in Robolectric, takes the plugin out of its Cordova web view and drives it
 * through Answer, which catches the one result the plugin sends. run reads the comma-separated
 * actions, one JSON argument string used for all of them, and an optional zip path. It then prints
 * each outcome, the static vpnState and the zip's entry names. AppTest reuses startPlugin and
 * Answer.call.
 */
package com.lannodor.eutyunzhxy;

import android.view.ViewGroup;

import com.garsadex.ssl.service.utils.logger.Log;
import com.lannodor.sangforvpn.GarsadexVpnControl;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

/**
 * Starts the app and calls the GarsadexVpn plugin the way Cordova's JS bridge does, for each
 * action in -Dvpn.actions with the JSON array in -Dvpn.args; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

	/** The plugin's longest answer: the monitor gives up after 40-odd seconds. */
	static final long ANSWER_SECONDS = 45;

	/** Starts MainActivity and takes the plugin from its PluginManager, as Cordova does. */
	static CordovaPlugin startPlugin() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The content view's first child is taken to be the Cordova engine's view; any other
		// layout makes this cast throw ClassCastException.
		CordovaWebView webView = ((CordovaWebViewEngine.EngineView) content.getChildAt(0)).getCordovaWebView();
		return webView.getPluginManager().getPlugin("GarsadexVpn");
	}

	/** What the bridge hands the plugin: it keeps the one answer the plugin sends. */
	static class Answer extends CallbackContext {
		/**
		 * Opens on the first result; a later result would replace result, but the latch is already
		 * at zero.
		 */
		final CountDownLatch sent = new CountDownLatch(1);
		/**
		 * Volatile because the plugin may send from its own thread while the test thread reads
		 * after await.
		 */
		volatile PluginResult result;

		Answer() {
			// No web view is given; the override below keeps every result here instead of passing
			// it on.
			super("GarsadexVpn1", null);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			result = pluginResult;
			sent.countDown();
		}

		/** "returned false", the status and message, or "no answer" once the plugin's time is up. */
		static String call(CordovaPlugin plugin, String action, String rawArgs) throws Exception {
			Answer answer = new Answer();
			// False means the plugin does not take the action, so no answer will come.
			if (!plugin.execute(action, rawArgs, answer))
				return "returned false";
			if (!answer.sent.await(ANSWER_SECONDS, TimeUnit.SECONDS))
				return "no answer";
			// getStatus gives the enum's ordinal, which is mapped back here so the line reads as,
			// say, OK ok or ERROR VPN_INIT_FAIL.
			PluginResult.Status status = PluginResult.Status.values()[answer.result.getStatus()];
			return status + " " + answer.result.getStrMessage();
		}
	}

	@Test
	public void run() throws Exception {
		CordovaPlugin plugin = startPlugin();
		String args = System.getProperty("vpn.args", "[{}]");
		for (String action : System.getProperty("vpn.actions", "initVpn").split(",")) {
			System.out.println(action + ": " + Answer.call(plugin, action, args));
		}
		System.out.println("vpnState=" + GarsadexVpnControl.vpnState);
		String logs = System.getProperty("vpn.logs");
		if (logs != null) {
			File zip = new File(logs);
			// Packed after the actions, so the zip holds the log they produced.
			Log.packLogs(zip);
			try (ZipFile entries = new ZipFile(zip)) {
				for (Object entry : Collections.list(entries.entries()))
					System.out.println(logs + ": " + entry);
			}
		}
	}
}
