/*
 * Checks the SDK's file logger under Robolectric: which levels reach the file, when buffered
 * entries are written, rotation into AndroidClient.old.log, and packing into a zip. Before each
 * test, Log is reset and initialised again with the fresh application, so every test starts with a
 * new AndroidClient.log in that app's files directory. After each test the level goes back to
 * INFO, so a raised level cannot leak into the next test.
 */
package com.garsadex.ssl.service.utils.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	private Application app;

	/**
	 * Log keeps the first context it is given for the life of the process, and Robolectric runs
	 * every test as a new app in the same process: this lets the next init take.
	 */
	public static void forgetInit() throws Exception {
		// Both static fields are cleared by reflection. If either is renamed in Log,
		// getDeclaredField throws NoSuchFieldException, which fails every test here and in
		// AppTest, since AppTest calls this too.
		for (String name : new String[] { "mContext", "mLogFile" }) {
			Field field = Log.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Before
	public void init() throws Exception {
		forgetInit();
		app = RuntimeEnvironment.getApplication();
		Log.init(app);
	}

	@After
	public void defaultLevel() {
		Log.LEVEL = Log.INFO;
	}

	private String file(String name) throws IOException {
		// Reads a whole log file as UTF-8; a file that does not exist throws an IOException and
		// fails the test.
		return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesEntriesAtAndAboveLevelAndDropsTheRest() throws Exception {
		Log.LEVEL = Log.WARN;
		Exception ex = new Exception("cause-text");
		// Each level is called with and without a throwable, so both overloads are checked against
		// the filter.
		Log.debug("T", "debug-entry");
		Log.debug("T", "debug-entry", ex);
		Log.info("T", "info-entry");
		Log.info("T", "info-entry", ex);
		Log.warn("T", "warn-entry");
		Log.warn("T", "warn-entry", ex);
		Log.error("T", "error-entry");
		Log.error("T", "error-entry", ex);
		// Entries are held back, so flush is needed before the file is read.
		Log.flush();
		String log = file("AndroidClient.log");
		assertFalse(log.contains("debug-entry"));
		assertFalse(log.contains("info-entry"));
		assertTrue(log.contains("[ WARN] [SFSDK_T]"));
		assertTrue(log.contains("[ERROR] [SFSDK_T]"));
		assertTrue(log.contains("warn-entry {LogTest.java:"));
		// The throwable's message must end a line, after a colon.
		assertTrue(log.contains(":cause-text\n"));
		// Five lines: the INFO entry that init wrote before the level was raised, plus the two
		// WARN and two ERROR entries, one line each.
		assertEquals(5, log.split("\n").length);
	}

	@Test
	public void entriesReachTheFileEveryTwentyAndAtShutdown() throws Exception {
		// init wrote the first entry
		for (int i = 2; i < 20; i++)
			Log.info("T", "entry " + i);
		// Nineteen entries, counting the one init wrote, are still held back, so the file is still
		// empty.
		assertEquals("", file("AndroidClient.log"));
		Log.info("T", "entry 20");
		// The twentieth entry writes all twenty at once.
		assertEquals(20, file("AndroidClient.log").split("\n").length);
		Log.info("T", "entry 21");
		Log.shutdown();
		Log.info("T", "after shutdown");
		// Shutdown wrote entry 21 and the entry logged after it was dropped, so the count stays at
		// 21.
		assertEquals(21, file("AndroidClient.log").split("\n").length);
	}

	@Test
	public void rotatesTheFileAt128KB() throws Exception {
		// 140 entries of 1000 characters come to over 140,000 bytes, above the 131,072 bytes of
		// 128 KB, so the file must rotate once; the old file then holds at least 128 KB and the
		// current one holds the rest.
		char[] text = new char[1000];
		Arrays.fill(text, 'x');
		for (int i = 0; i < 140; i++)
			Log.info("T", new String(text));
		Log.flush();
		assertTrue(file("AndroidClient.old.log").length() >= 128 * 1024);
		int current = file("AndroidClient.log").length();
		assertTrue(current > 0 && current < 128 * 1024);
	}

	@Test
	public void packLogsPacksBothFilesAndDeviceInfo() throws Exception {
		// Written by hand, so the zip must carry an already existing old file unchanged.
		Files.write(new File(app.getFilesDir(), "AndroidClient.old.log").toPath(), "old-entry\n".getBytes());
		Log.info("T", "packed-entry");
		File zip = new File(app.getCacheDir(), "logs.zip");
		Log.packLogs(zip);
		try (ZipFile packed = new ZipFile(zip)) {
			assertTrue(new String(packed.getInputStream(packed.getEntry("AndroidClient.log")).readAllBytes()).contains("packed-entry"));
			assertEquals("old-entry\n", new String(packed.getInputStream(packed.getEntry("AndroidClient.old.log")).readAllBytes()));
			// The device info entry must report API level 35, as this Robolectric device sees it.
			assertTrue(new String(packed.getInputStream(packed.getEntry("DeviceInfo.log")).readAllBytes()).contains("API: 35"));
		}
		// Logging must still reach the file after a pack, so packing may not leave the log closed.
		Log.info("T", "after pack");
		Log.flush();
		assertTrue(file("AndroidClient.log").contains("after pack"));
		try {
			// A missing parent directory must make packLogs throw IOException, and the log must
			// keep working afterwards.
			Log.packLogs(new File(app.getCacheDir(), "missing/logs.zip"));
			fail();
		} catch (IOException expected) {
		}
		Log.info("T", "after failed pack");
		Log.flush();
		assertTrue(file("AndroidClient.log").contains("after failed pack"));
	}
}
