/*
 * Each test writes XML into DATA through valid, which validates it too, and clear deletes the file
 * after each test.
 */
package com.symbol.cu;

import static com.symbol.cu.ConfigUpdateServiceTest.DATA;
import static com.symbol.cu.ConfigUpdateServiceTest.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/* the parser's public calls, on the data folder's key-config.xml that validation reads */
@RunWith(RobolectricTestRunner.class)
public class KeyConfigXMLParserTest {
	private final KeyConfigXMLParser parser = new KeyConfigXMLParser();

	/**
	 * Some tests call this only to write the file and ignore the result.
	 */
	private boolean valid(String xml) throws Exception {
		new File(DATA).getParentFile().mkdirs();
		Files.writeString(new File(DATA).toPath(), xml);
		return parser.isValidKeyConfig(DATA);
	}

	@After
	public void clear() {
		new File(DATA).delete();
	}

	@Test
	public void validationAcceptsAliasesOfDriverKeys() throws Exception {
		assertTrue(valid(config("BUTTON_PTT", "BUTTON_SCAN")));
	}

	@Test
	public void firstBootAcceptsConfigWithoutFifthTriggerMode() throws Exception {
		// mRebootCnt is static on the service and 0 marks a first boot. It is restored in finally
		// so later tests see the old value.
		int rebootCount = ConfigUpdateService.mRebootCnt;
		ConfigUpdateService.mRebootCnt = 0;
		try {
			assertTrue(valid(config("CAMERA", "NONE").replace("<app_switch mode=\"Remap Button\">", "<app_switch>")));
		} finally {
			ConfigUpdateService.mRebootCnt = rebootCount;
		}
	}

	@Test
	public void validationRejectsEachFault() throws Exception {
		String good = config("CAMERA", "NONE");
		// Each line breaks one rule: the wrong root, an unknown mode, an unknown key code,
		// trigger_2 reusing MPA3_TRIGGER_1, a missing headset, and a trigger_4 with no mode.
		assertFalse(valid(good.replace("Button_Remap", "Key_Remap")));
		assertFalse(valid(good.replace("<trigger_2 mode=\"Remap Button\">", "<trigger_2 mode=\"Toggle\">")));
		assertFalse(valid(config("NO_SUCH_KEY", "NONE")));
		assertFalse(valid(good.replace("MPA3_TRIGGER_2", "MPA3_TRIGGER_1")));
		assertFalse(valid(good.replaceAll("<headset.*</headset>", "")));
		assertFalse(valid(good.replace("<trigger_4 mode=\"Remap Button\">", "<trigger_4>")));
	}

	@Test
	public void keyCodeIsReadFromTheChildThatTheModeNames() throws Exception {
		// trigger_1 is in Shortcut mode, so its code comes from EXTRA_SHORTCUT. trigger_2 appears
		// twice and the later element's VOLUME_DOWN is expected. headset is absent, giving null.
		valid("<Button_Remap><trigger_1 mode=\"Shortcut\"><REMAP_CODE>CAMERA</REMAP_CODE>"
				+ "<EXTRA_SHORTCUT>MPA3_TRIGGER_1</EXTRA_SHORTCUT></trigger_1>"
				+ "<trigger_2 mode=\"Remap Button\"><EXTRA_SHORTCUT>MPA3_TRIGGER_2</EXTRA_SHORTCUT>"
				+ "<REMAP_CODE>VOLUME_UP</REMAP_CODE></trigger_2>"
				+ "<trigger_2 mode=\"Remap Button\"><REMAP_CODE>VOLUME_DOWN</REMAP_CODE></trigger_2></Button_Remap>");
		assertEquals("MPA3_TRIGGER_1", parser.getKeyCode(DATA, "trigger_1"));
		assertEquals("VOLUME_DOWN", parser.getKeyCode(DATA, "trigger_2"));
		assertNull(parser.getKeyCode(DATA, "headset"));
	}

	@Test
	public void truncatedTriggerGivesNoKeyCode() throws Exception {
		// The XML stops before any closing tag. No REMAP_CODE was read, but the EXTRA_SHORTCUT
		// seen before the end is still returned.
		valid("<Button_Remap><trigger_1 mode=\"Remap Button\"><EXTRA_SHORTCUT>MPA3_TRIGGER_1</EXTRA_SHORTCUT>");
		assertNull(parser.getKeyCode(DATA, "trigger_1"));
		assertEquals("MPA3_TRIGGER_1", parser.getExtraShortcut(DATA, "trigger_1"));
	}
}
