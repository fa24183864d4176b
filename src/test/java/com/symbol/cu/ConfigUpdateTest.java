package com.symbol.cu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootCopiesEnterpriseConfigAndStartsService() throws Exception {
		File enterprise = new File("/enterprise/device/settings/keypad/key-config.xml");
		File data = new File("/data/device/settings/keypad/key-config.xml");
		enterprise.getParentFile().mkdirs();
		data.getParentFile().mkdirs();
		data.delete();
		Files.writeString(enterprise.toPath(), "<Button_Remap/>\n");

		send(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertEquals("<Button_Remap/>\n", Files.readString(data.toPath()));
		assertEquals("true", SystemProperties.get("sys.touch.capacitive_key_state"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ConfigUpdateService.class.getName(), started.getComponent().getClassName());
		enterprise.delete();
		data.delete();
	}
}
