/*
 * Tests send broadcasts for boot, import, export, restore and the capacitive-key toggle, then
 * check the resulting files, properties, ButtonRemap state and toasts; they also call
 * ConfigUpdate.fileCompare directly. Most files live in a JUnit temporary folder. The boot and
 * restore tests use the fixed paths from ConfigUpdateServiceTest and delete what they create.
 */
package com.symbol.cu;

import static com.symbol.cu.ConfigUpdateServiceTest.DATA;
import static com.symbol.cu.ConfigUpdateServiceTest.DEFAULT;
import static com.symbol.cu.ConfigUpdateServiceTest.ENTERPRISE;
import static com.symbol.cu.ConfigUpdateServiceTest.othersMayWrite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.symbol.ButtonRemap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Extras are read as key and value pairs: ("srcPath", a, "destPath", b) puts two string
	 * extras.
	 */
	private void send(String action, String... extras) {
		Intent intent = new Intent(action);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// Idling lets the receiver run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File file(String name, String text) throws Exception {
		// The TemporaryFolder rule deletes these files after each test.
		File file = new File(folder.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	public void bootCopiesEnterpriseConfigAndStartsService() throws Exception {
		File enterprise = new File(ENTERPRISE);
		File data = new File(DATA);
		enterprise.getParentFile().mkdirs();
		data.getParentFile().mkdirs();
		// DATA is deleted so the copy from ENTERPRISE can be observed.
		data.delete();
		Files.writeString(enterprise.toPath(), "<Button_Remap/>\n");

		send(Intent.ACTION_BOOT_COMPLETED);

		assertEquals("<Button_Remap/>\n", Files.readString(data.toPath()));
		assertFalse(othersMayWrite(data));
		// Boot is expected to set this property to "true".
		assertEquals("true", SystemProperties.get("sys.touch.capacitive_key_state"));
		// Robolectric only records the service start, so the test checks which class was named.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ConfigUpdateService.class.getName(), started.getComponent().getClassName());
		enterprise.delete();
		data.delete();
	}

	@Test
	public void importCopiesConfigIn() throws Exception {
		File src = file("new.xml", "<Button_Remap/>\n");
		File dest = file("key-config.xml", "old\n");

		send("com.symbol.cu.ImportConfigFile", "srcPath", src.getPath(), "destPath", dest.getPath());

		assertEquals("<Button_Remap/>\n", Files.readString(dest.toPath()));
		assertFalse(othersMayWrite(dest));
		// The import toast names the source path.
		assertEquals("Import file - " + src + " - successful", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportCopiesConfigOut() throws Exception {
		File src = file("key-config.xml", "<Button_Remap/>\n");
		// exportPath must be an existing folder for export to succeed.
		File exportFolder = folder.newFolder("export");
		File dest = new File(exportFolder, "key-config.xml");

		send("com.symbol.cu.ExportConfigFile", "srcPath", src.getPath(), "destPath", dest.getPath(),
				"exportPath", exportFolder.getPath());

		assertEquals("<Button_Remap/>\n", Files.readString(dest.toPath()));
		// The export toast names the destination path, unlike import.
		assertEquals("Export file - " + dest + " - successful", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreFallsBackToDefaultFolderCopy() throws Exception {
		File defaultCopy = new File(DEFAULT);
		defaultCopy.getParentFile().mkdirs();
		Files.writeString(defaultCopy.toPath(), "<Button_Remap/>\n");
		File dest = file("key-config.xml", "changed\n");

		// The srcPath file is missing, so restore falls back to DEFAULT, and the toast names
		// DEFAULT.
		send("com.symbol.cu.RestoreDefaultConfigFile", "srcPath", folder.getRoot() + "/missing.xml",
				"destPath", dest.getPath());

		assertEquals("<Button_Remap/>\n", Files.readString(dest.toPath()));
		assertEquals("Restore from - " + defaultCopy + " - successful", ShadowToast.getTextOfLatestToast());
		defaultCopy.delete();
	}

	@Test
	public void harmlessMistakesAreToasted() throws Exception {
		File src = file("key-config.xml", "<Button_Remap/>\n");
		String missing = folder.getRoot() + "/missing.xml";

		// A destination equal to the source is rejected as an invalid path. Note the capital F in
		// "Export File" here, unlike the success toast.
		send("com.symbol.cu.ExportConfigFile", "srcPath", src.getPath(), "destPath", src.getPath());
		assertEquals("Export File - " + src + " - Invalid Path.", ShadowToast.getTextOfLatestToast());
		send("com.symbol.cu.ImportConfigFile", "srcPath", missing, "destPath", src.getPath());
		assertEquals("Import File - " + missing + " - Not Present.", ShadowToast.getTextOfLatestToast());
		// An exportPath that does not exist gives the directory toast, naming destPath, and no
		// file is created.
		send("com.symbol.cu.ExportConfigFile", "srcPath", src.getPath(), "destPath", "/no/folder/key-config.xml",
				"exportPath", "/no/folder");
		assertEquals("Invalid Directory Path - /no/folder/key-config.xml", ShadowToast.getTextOfLatestToast());
		// When the source and current contents match, restore reports the default state instead of
		// copying.
		send("com.symbol.cu.RestoreDefaultConfigFile", "srcPath", src.getPath(),
				"destPath", file("current.xml", "<Button_Remap/>\n").getPath());
		assertEquals("Already in Default State", ShadowToast.getTextOfLatestToast());
		assertFalse(new File("/no/folder/key-config.xml").exists());
	}

	@Test
	public void toggleSwitchesCapacitiveKeys() {
		// Starting from "true", the first toggle gives "false" with touch state 1, and the second
		// gives "true" with state 0.
		SystemProperties.set("sys.touch.capacitive_key_state", "true");

		send("android.intent.action.TOGGLE_CAP_KEY_PAD_STATE");
		assertEquals(1, ButtonRemap.getTouchKeyState());
		assertEquals("false", SystemProperties.get("sys.touch.capacitive_key_state"));
		send("android.intent.action.TOGGLE_CAP_KEY_PAD_STATE");
		assertEquals(0, ButtonRemap.getTouchKeyState());
		assertEquals("true", SystemProperties.get("sys.touch.capacitive_key_state"));
	}

	@Test
	public void fileCompareTellsEqualFilesApart() throws Exception {
		// Files with the same lines are equal. A changed line, a shorter file on either side, or a
		// missing file each give false rather than an exception.
		String same = file("a.xml", "one\ntwo\n").getPath();
		assertTrue(ConfigUpdate.fileCompare(same, file("b.xml", "one\ntwo\n").getPath()));
		assertFalse(ConfigUpdate.fileCompare(same, file("c.xml", "one\nthree\n").getPath()));
		assertFalse(ConfigUpdate.fileCompare(same, file("d.xml", "one\n").getPath()));
		assertFalse(ConfigUpdate.fileCompare(file("e.xml", "one\n").getPath(), same));
		assertFalse(ConfigUpdate.fileCompare(same, folder.getRoot() + "/missing.xml"));
	}
}
