package com.symbol.cu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/* jobs 4 and 5: the service's folder watchers */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	static final String DATA = "/data/device/settings/keypad/key-config.xml";
	static final String ENTERPRISE = "/enterprise/device/settings/keypad/key-config.xml";

	/* a valid key-config.xml: trigger_1 and the headset remapped as given, the rest NONE */
	static String config(String trigger1, String headset) {
		StringBuilder xml = new StringBuilder("<Button_Remap>");
		String[] triggers = {"trigger_1", "trigger_2", "trigger_3", "trigger_4", "app_switch"};
		for (int i = 0; i < 5; i++) {
			xml.append("<").append(triggers[i]).append(" mode=\"Remap Button\"><REMAP_CODE>")
					.append(i == 0 ? trigger1 : "NONE").append("</REMAP_CODE><EXTRA_SHORTCUT>MPA3_TRIGGER_")
					.append(i + 1).append("</EXTRA_SHORTCUT></").append(triggers[i]).append(">");
		}
		return xml.append("<headset mode=\"Remap Button\"><REMAP_CODE>").append(headset)
				.append("</REMAP_CODE></headset></Button_Remap>\n").toString();
	}

	/* runs the main looper until the condition holds, five seconds at most */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	static boolean toastStartsWith(String text) {
		String latest = ShadowToast.getTextOfLatestToast();
		return latest != null && latest.startsWith(text);
	}

	@Before
	public void startService() {
		new File(ENTERPRISE).getParentFile().mkdirs();
		new File(DATA).getParentFile().mkdirs();
		SystemProperties.set("persist.sys.reboot_count", "1");
		Robolectric.buildService(ConfigUpdateService.class).create().startCommand(0, 1);
	}

	@After
	public void stopWatchers() {
		ShadowFileObserver.stopAll();
		new File(ENTERPRISE).delete();
		new File(DATA).delete();
	}

	@Test
	public void enterpriseConfigIsImportedAndApplied() throws Exception {
		String xml = config("CAMERA", "MEDIA_PLAY");
		Files.writeString(new File(ENTERPRISE).toPath(), xml);

		assertTrue(waitFor(() -> "MEDIA_PLAY".equals(ButtonRemap.getKeyString(6))));
		assertEquals(xml, Files.readString(new File(DATA).toPath()));
		assertEquals("CAMERA", ButtonRemap.getKeyString(1));
	}

	@Test
	public void invalidConfigIsReplaced() throws Exception {
		Files.writeString(new File(DATA).toPath(), "<Wrong/>\n");

		assertTrue(waitFor(() -> toastStartsWith("Detected invalid key config XML!")));
		assertTrue(waitFor(() -> new KeyConfigXMLParser().isValidKeyConfig(DATA)));
	}

	@Test
	public void deletedConfigComesBack() throws Exception {
		new File(DATA).delete();

		assertTrue(waitFor(() -> toastStartsWith("Key Config XML has been deleted!")));
		assertTrue(new KeyConfigXMLParser().isValidKeyConfig(DATA));
	}
}
