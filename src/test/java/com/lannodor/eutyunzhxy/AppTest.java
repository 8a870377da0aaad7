/*
 * Runs the app's plugin actions end to end against the gateway program in stubs/gateway, which is
 * started once for the class as a child JVM. The gateway's first output line gives its port; later
 * lines land in gatewaySaid, which the logout test polls. Each test resets the static VPN flag and
 * Log's init, then starts a fresh MainActivity through AppExample and sends JSON arguments for
 * localhost and that port.
 */
package com.lannodor.eutyunzhxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garsadex.ssl.service.utils.logger.Log;
import com.garsadex.ssl.service.utils.logger.LogTest;
import com.lannodor.sangforvpn.GarsadexVpn;
import com.lannodor.sangforvpn.GarsadexVpnControl;

import org.apache.cordova.CordovaPlugin;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's jobs, through MainActivity and the plugin as Cordova creates it, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private static Process gateway;
	private static final List<String> gatewaySaid = new CopyOnWriteArrayList<>();
	private static int port;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Launched as a single-file source program by a path relative to the working directory, so
		// the tests must run from the project folder. Port 0 lets the gateway take a free port,
		// and the redirected error stream puts its usage message in the same output.
		gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/gateway/VpnGateway.java", "0", "alice", "secret").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		String first = out.readLine();
		port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1, first.indexOf(" for ")));
		// Drains the rest of the output so the gateway never blocks on a full pipe. The thread is
		// a daemon so it does not hold the JVM open, and the list is copy-on-write because the
		// test thread reads it while this thread adds.
		Thread reader = new Thread(() -> out.lines().forEach(gatewaySaid::add));
		reader.setDaemon(true);
		reader.start();
	}

	@AfterClass
	public static void stopGateway() {
		gateway.destroy();
	}

	/** Each test is a new start of the app: no VPN up, the SDK's log opened anew. */
	@Before
	public void newProcess() throws Exception {
		// The flag is static and would otherwise carry over from the previous test in the same
		// JVM.
		GarsadexVpnControl.vpnState = false;
		LogTest.forgetInit();
	}

	private static String args(String password) {
		// One JSON object in an array, as the bridge passes it; only the password varies between
		// tests.
		return "[{\"IP\":\"localhost\",\"port\":" + port + ",\"user\":\"alice\",\"password\":\"" + password + "\"}]";
	}

	@Test
	public void startCreatesThePluginFromConfigXml() {
		assertTrue(AppExample.startPlugin() instanceof GarsadexVpn);
	}

	@Test
	public void manifestDeclaresThePushPermission() throws Exception {
		PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.lannodor.eutyunzhxy", PackageManager.GET_PERMISSIONS);
		// Manifest is the app's own generated class in this package; the push permission must be
		// the first one declared.
		assertEquals(Manifest.permission.JPUSH_MESSAGE, info.permissions[0].name);
	}

	@Test
	public void initVpnLogsInAtTheGatewayAndAnswersOk() throws Exception {
		assertEquals("OK ok", AppExample.Answer.call(AppExample.startPlugin(), "initVpn", args("secret")));
		assertTrue(GarsadexVpnControl.vpnState);
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "AndroidClient.log");
		// Log holds entries back, so flush before reading the file.
		Log.flush();
		String entries = new String(Files.readAllBytes(log.toPath()));
		// Entries written by the SDK's auth class carry its tag with the SFSDK_ prefix.
		assertTrue(entries.contains("[SFSDK_GarsadexAuth]"));
		// the host name lookup and vpnInit run off the UI thread
		String uiThread = "[tid=" + Looper.getMainLooper().getThread().getId() + "]";
		assertFalse(entries.contains(uiThread + " vpnInit "));
	}

	@Test
	public void initVpnWithAWrongPasswordAnswersFail() throws Exception {
		// The gateway refuses the password, so the plugin must report the failure and leave the
		// flag false.
		assertEquals("ERROR VPN_INIT_FAIL", AppExample.Answer.call(AppExample.startPlugin(), "initVpn", args("guess")));
		assertFalse(GarsadexVpnControl.vpnState);
	}

	@Test
	public void breakVpnConnLogsOutAndClearsTheState() throws Exception {
		CordovaPlugin plugin = AppExample.startPlugin();
		assertEquals("OK ok", AppExample.Answer.call(plugin, "initVpn", args("secret")));
		AppExample.Answer answer = new AppExample.Answer();
		// Called directly rather than through Answer.call, since logout sends no result and call
		// would wait out its full 45 seconds.
		assertTrue(plugin.execute("breakVpnConn", args("secret"), answer));
		// Polls up to 50 times at 100 ms, five seconds in all, until the flag is cleared and the
		// gateway has printed its goodbye, since logout finishes on another thread.
		for (int i = 0; i < 50 && (GarsadexVpnControl.vpnState || !gatewaySaid.toString().contains("LOGOUT -> BYE")); i++)
			Thread.sleep(100);
		assertFalse(GarsadexVpnControl.vpnState);
		assertTrue(gatewaySaid.toString(), gatewaySaid.toString().contains("LOGOUT -> BYE"));
		assertNull(answer.result);
	}

	@Test
	public void anyOtherActionReturnsFalse() throws Exception {
		// An action the plugin does not know must make execute return false.
		assertEquals("returned false", AppExample.Answer.call(AppExample.startPlugin(), "connect", args("secret")));
	}
}
