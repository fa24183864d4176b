/*
 * Tests drive ConfigUpdateService under Robolectric against fixed key-config.xml paths on the host
 * file system, then check ButtonRemap's keys, broadcasts, toasts, bookmark inserts and file
 * permissions. Before each test, makeFolders creates the folders and resets all six keys. After
 * each test, stopWatchers closes every file watcher and then deletes the files, so a watcher left
 * from one test cannot react to the next test's writes. start sets the reboot count before the
 * service is created, because the tests expect "0" to take a first-boot path. Tests that write
 * files after start poll with waitFor, because watcher threads report changes on their own
 * schedule.
 */
package com.symbol.cu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemProperties;

import com.symbol.ButtonRemap;
import com.symbol.ShadowFileObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateServiceTest {
	/**
	 * These absolute paths resolve on the host under Robolectric, so their parents must be created
	 * first. The other test classes import these paths and the helpers below.
	 */
	static final String DATA = "/data/device/settings/keypad/key-config.xml";
	static final String ENTERPRISE = "/enterprise/device/settings/keypad/key-config.xml";
	static final String DEFAULT = "/enterprise/device/settings/default/key-config.xml";
	private final Application app = RuntimeEnvironment.getApplication();
	private ConfigUpdateService service;

	/* a valid key-config.xml: trigger_1 and the headset remapped as given, the rest NONE */
	static String config(String trigger1, String headset) {
		StringBuilder xml = new StringBuilder("<Button_Remap>");
		String[] triggers = {"trigger_1", "trigger_2", "trigger_3", "trigger_4", "app_switch"};
		// Index i gets shortcut MPA3_TRIGGER_(i+1), so app_switch at i=4 gets MPA3_TRIGGER_5.
		// Tests edit the output with replace on these exact substrings, so a change in spacing or
		// order here breaks them.
		for (int i = 0; i < 5; i++) {
			xml.append("<").append(triggers[i]).append(" mode=\"Remap Button\"><REMAP_CODE>")
					.append(i == 0 ? trigger1 : "NONE").append("</REMAP_CODE><EXTRA_SHORTCUT>MPA3_TRIGGER_")
					.append(i + 1).append("</EXTRA_SHORTCUT></").append(triggers[i]).append(">");
		}
		// The headset has a REMAP_CODE but no EXTRA_SHORTCUT. The trailing newline matters because
		// enterpriseConfigIsImportedAndApplied compares the copied file byte for byte.
		return xml.append("<headset mode=\"Remap Button\"><REMAP_CODE>").append(headset)
				.append("</REMAP_CODE></headset></Button_Remap>\n").toString();
	}

	/**
	 * Only the others-write bit is checked. Files.getPosixFilePermissions throws on a file system
	 * without POSIX attributes.
	 */
	static boolean othersMayWrite(File file) throws Exception {
		return Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_WRITE);
	}

	/* runs the main looper until the condition holds, five seconds at most */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// This runs up to 50 rounds of a 100 ms sleep followed by an idle. The condition is read
		// once more on return, so a change made during the last idle still counts.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	private static boolean toastStartsWith(String text) {
		// This is null until any toast has been shown, hence the null check.
		String latest = ShadowToast.getTextOfLatestToast();
		return latest != null && latest.startsWith(text);
	}

	private boolean broadcastSent(String action) {
		// Every broadcast sent during the test is searched, so the order of sends and other
		// broadcasts does not affect the result.
		return shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(intent -> action.equals(intent.getAction()));
	}

	@Before
	public void makeFolders() {
		new File(ENTERPRISE).getParentFile().mkdirs();
		new File(DATA).getParentFile().mkdirs();
		// ButtonRemap keeps its keys in static fields that outlive a single test in the same JVM,
		// so keys 1 to 6 must be reset here.
		for (int key = 1; key <= 6; key++) {
			ButtonRemap.setKey(key, "NONE");
		}
	}

	private void start(String rebootCount) {
		// The property is set before create so the service sees it. These tests pass "0" for a
		// first boot, which installs persist APKs, and "1" otherwise.
		SystemProperties.set("persist.sys.reboot_count", rebootCount);
		// The service is started with flags 0 and start id 1. get keeps the instance so a test can
		// read its content resolver.
		service = Robolectric.buildService(ConfigUpdateService.class).create().startCommand(0, 1).get();
		// Idling runs the work the service posted to the main looper during start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopWatchers() throws InterruptedException {
		// Closing the watchers first keeps their threads from reporting the deletes below as
		// DELETE events. The sleep lets each thread leave take() once its WatchService is closed.
		ShadowFileObserver.stopAll();
		Thread.sleep(500); // the watchers' threads end
		new File(ENTERPRISE).delete();
		new File(DATA).delete();
		new File(DEFAULT).delete();
		// A first-boot start sends the default system settings broadcast, which can leave this
		// backup behind.
		new File("/enterprise/usr/system-settings-backup.xml").delete();
	}

	@Test
	public void startMakesConfigFromDeviceTableAndAppliesIt() throws Exception {
		// The device name picks a built-in table. For TC75 the file is expected to hold BUTTON_PTT
		// and BUTTON_SCAN, while ButtonRemap gets BUTTON_L2 and BUTTON_R1, so names are translated
		// before they are applied.
		SystemProperties.set("ro.product.device", "TC75");
		// Removing DATA makes the service build it from the table rather than keep an older file.
		new File(DATA).delete();
		start("1");

		// The start is counted: "1" becomes "2".
		assertEquals("2", SystemProperties.get("persist.sys.reboot_count"));
		KeyConfigXMLParser parser = new KeyConfigXMLParser();
		assertEquals("BUTTON_PTT", parser.getKeyCode(DATA, "trigger_1"));
		assertEquals("BUTTON_SCAN", parser.getKeyCode(DATA, "trigger_2"));
		assertTrue(ConfigUpdate.fileCompare(DATA, DEFAULT));
		assertFalse(othersMayWrite(new File(DATA)));
		assertEquals("BUTTON_L2", ButtonRemap.getKeyString(1));
		assertEquals("BUTTON_R1", ButtonRemap.getKeyString(2));
		assertTrue(broadcastSent("com.symbol.cu.KeyRemap"));
	}

	@Test
	public void shortcutModeAddsBookmarkForLauncherApp() throws Exception {
		// This registers a launcher activity the package manager will return, so the Shortcut
		// title "Scanner" can be matched to a component.
		ResolveInfo scanner = new ResolveInfo();
		scanner.nonLocalizedLabel = "Scanner";
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.example.scanner";
		scanner.activityInfo.name = "com.example.scanner.Main";
		scanner.activityInfo.applicationInfo = new ApplicationInfo();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), scanner);
		// Only trigger_3 switches to Shortcut mode, and it gains an EXTRA_TITLE naming the app.
		Files.writeString(new File(DATA).toPath(), config("NONE", "NONE").replace(
				"<trigger_3 mode=\"Remap Button\">", "<trigger_3 mode=\"Shortcut\"><EXTRA_TITLE>Scanner</EXTRA_TITLE>"));
		start("1");

		// In Shortcut mode, key 3 takes the EXTRA_SHORTCUT value, not REMAP_CODE.
		assertEquals("MPA3_TRIGGER_3", ButtonRemap.getKeyString(3));
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(service.getContentResolver()).getInsertStatements();
		// Exactly one insert is expected, because the other triggers stay in Remap Button mode and
		// add no bookmark.
		assertEquals(1, inserts.size());
		assertEquals("content://settings/bookmarks", inserts.get(0).getUri().toString());
		ContentValues bookmark = inserts.get(0).getContentValues();
		assertEquals("Scanner", bookmark.getAsString("title"));
		assertEquals(Integer.valueOf(225), bookmark.getAsInteger("shortcut"));
		// The intent is stored as a URI string, so it is parsed back here to compare the
		// component.
		assertEquals("com.example.scanner/.Main",
				Intent.parseUri(bookmark.getAsString("intent"), 0).getComponent().flattenToShortString());
	}

	@Test
	public void firstBootInstallsPersistApksInTurnAndAppliesPersistConfig() throws Exception {
		File persist = new File("/enterprise/usr/persist");
		persist.mkdirs();
		// The files are created out of name order. The expected order below comes from listFiles,
		// not from sorting.
		for (String name : new String[] {"b.apk", "a.apk", "c.apk"}) {
			new File(persist, name).createNewFile();
		}
		Files.writeString(new File(persist, "key-config.xml").toPath(), config("CALCULATOR", "NONE"));
		List<String> apks = new ArrayList<>();
		for (File file : persist.listFiles()) {
			if (file.getName().endsWith(".apk")) {
				apks.add(file.getPath());
			}
		}
		try {
			start("0");

			// Each round expects one install activity for the next APK, with pendingApkCount
			// counting down (for three APKs: "2", "1", "0"). No second activity may start until
			// the success broadcast is sent.
			for (int i = 0; i < apks.size(); i++) {
				Intent install = shadowOf(app).getNextStartedActivity();
				assertEquals(apks.get(i), install.getData().getPath());
				assertEquals("" + (apks.size() - 1 - i), install.getStringExtra("pendingApkCount"));
				assertNull(shadowOf(app).getNextStartedActivity());
				app.sendBroadcast(new Intent("com.motosln.persist_apk_install_succeeded"));
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNull(shadowOf(app).getNextStartedActivity());
			assertTrue(broadcastSent("com.symbol.cu.create_default_system_settings"));
			assertEquals("CALCULATOR", ButtonRemap.getKeyString(1));
			assertEquals("1", SystemProperties.get("persist.sys.reboot_count"));
		} finally {
			// The persist folder is not cleaned by stopWatchers, so it is emptied here even when
			// an assertion fails.
			for (File file : persist.listFiles()) {
				file.delete();
			}
		}
	}

	@Test
	public void keysWithoutCodeAreSkipped() throws Exception {
		File persist = new File("/enterprise/usr/persist/key-config.xml");
		persist.getParentFile().mkdirs();
		// The match includes MPA3_TRIGGER_2, so only trigger_2 loses its REMAP_CODE. trigger_1
		// keeps CAMERA.
		String noTrigger2Code = config("CAMERA", "NONE").replace("<REMAP_CODE>NONE</REMAP_CODE><EXTRA_SHORTCUT>MPA3_TRIGGER_2", "<EXTRA_SHORTCUT>MPA3_TRIGGER_2");
		// The persist copy also drops the whole headset element.
		Files.writeString(persist.toPath(), noTrigger2Code.replaceAll("<headset.*</headset>", ""));
		// The data copy keeps the headset element but without a code.
		Files.writeString(new File(DATA).toPath(), noTrigger2Code.replace("<REMAP_CODE>NONE</REMAP_CODE></headset>", "</headset>"));
		try {
			start("0");
		} finally {
			persist.delete();
		}

		// The missing codes do not stop the rest from applying, so key 1 still gets CAMERA.
		assertEquals("CAMERA", ButtonRemap.getKeyString(1));
		assertTrue(broadcastSent("com.symbol.cu.KeyRemap"));
		// The default copy must be complete up to the closing root tag.
		assertTrue(Files.readString(new File(DEFAULT).toPath()).endsWith("</Button_Remap>"));
	}

	@Test
	public void enterpriseConfigIsImportedAndApplied() throws Exception {
		String xml = config("CAMERA", "MEDIA_PLAY");
		start("1");
		// The file is written after start, so only the watcher on the enterprise folder can pick
		// it up.
		Files.writeString(new File(ENTERPRISE).toPath(), xml);

		// The wait is on key 6, the headset, and only then are DATA and key 1 checked.
		assertTrue(waitFor(() -> "MEDIA_PLAY".equals(ButtonRemap.getKeyString(6))));
		assertEquals(xml, Files.readString(new File(DATA).toPath()));
		assertEquals("CAMERA", ButtonRemap.getKeyString(1));
	}

	@Test
	public void invalidConfigIsReplaced() throws Exception {
		start("1");
		Files.writeString(new File(DATA).toPath(), "<Wrong/>\n");

		assertTrue(waitFor(() -> toastStartsWith("Detected invalid key config XML!")));
		// A second wait is needed because the file may be replaced after the toast appears.
		assertTrue(waitFor(() -> new KeyConfigXMLParser().isValidKeyConfig(DATA)));
	}

	@Test
	public void deletedConfigComesBack() throws Exception {
		start("1");
		new File(DATA).delete();

		assertTrue(waitFor(() -> toastStartsWith("Key Config XML has been deleted!")));
		assertTrue(new KeyConfigXMLParser().isValidKeyConfig(DATA));
	}
}
